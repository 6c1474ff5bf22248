package com.jalvatia.recommend.gsonobjects;

import java.util.List;

/**
 * Data of the recommend home page: the menus and the sub-columns, each
 * sub-column containing several recommend items.
 * 
 */
public class RecommendHomePage {
	private int error;
	private List<RecommendMenu> menu;
	private List<RecommendSubColumn> cate;
	private String sid;

	public RecommendHomePage() {
		super();
	}

	/**
	 * Returns the parsed error field; the other page classes expose theirs as getError.
	 */
	public int getErr() {
		return error;
	}

	public List<RecommendMenu> getMenu() {
		return menu;
	}

	public List<RecommendSubColumn> getCate() {
		return cate;
	}

	public String getSID() {
		return sid;
	}
}
