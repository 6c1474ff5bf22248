/*
 * An AdRequest whose own URL and HTTP entity are both null and whose bundle parameters are just
 * those of AdRequest; VolleyRequestBase reads its ad settings and query suffix.
 */
package com.jalvatia.recommend.request;

import android.os.Bundle;

import com.jalvatia.ads.AdRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public class RecommendLogRequest extends AdRequest {

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public void getParams(Bundle bundle) {
		super.getParams(bundle);
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		return null;
	}
}
