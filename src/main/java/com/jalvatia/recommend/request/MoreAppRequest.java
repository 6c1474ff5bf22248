/*
 * Supplies the query parameters for one page: the page number given to the constructor is sent as
 * the single "p" parameter.
 */
package com.jalvatia.recommend.request;

import java.util.HashMap;
import java.util.Map;

public class MoreAppRequest extends VolleyRequestBase {
	private int mPage = 0;

	public MoreAppRequest(int page) {
		super();
		mPage = page;
	}

	@Override
	public Map<String, Object> genParametersMap() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("p", mPage);
		return params;
	}

}
