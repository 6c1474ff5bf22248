/*
 * Holds one column of a recommend page: id, name, link, template id, a count and its app items,
 * all filled from JSON.
 */
package com.jalvatia.recommend.gsonobjects;

import java.util.List;

public class RecommendSubColumn {
	private int id, num, tplid;
	private String catename, url;
	private List<RecommendAppItem> apps;

	public RecommendSubColumn() {
		super();
	}

	public int getId() {
		return id;
	}

	public String getCatename() {
		return catename;
	}

	public int getNum() {
		return num;
	}

	public String getUrl() {
		return url;
	}

	public int getTplid() {
		return tplid;
	}

	public List<RecommendAppItem> getApps() {
		return apps;
	}

}
