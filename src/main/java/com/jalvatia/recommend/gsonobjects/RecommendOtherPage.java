/*
 * Holds one further page read from JSON: its sub-columns, an error code, a time string and the
 * page number.
 */
package com.jalvatia.recommend.gsonobjects;

import com.jalvatia.v4.json.JsonKey;

import java.util.List;

public class RecommendOtherPage {

	private int error;
	private List<RecommendSubColumn> cate;
	private String time;
	/**
	 * Filled from the JSON key "p".
	 */
	@JsonKey(name = "p")
	private int page;

	public List<RecommendSubColumn> getCate() {
		return cate;
	}

	public int getError() {
		return error;
	}

	public String getTime() {
		return time;
	}

	public int getPage() {
		return page;
	}

}
