package com.jalvatia.recommend.gsonobjects;

/**
 * Do not modify the name of the member, because GSON use them to parse the
 * json, for translate it into this class object correctly.
 * 
 */
public class RecommendMenu {
	/**
	 * Values come only from parsing, because the class has no setters; isindex stays an int as
	 * received.
	 */
	private int id, tplid, sortid, isindex;
	private String catename, url;

	public String getCatename() {
		return catename;
	}

	public int getId() {
		return id;
	}

	public int getTplid() {
		return tplid;
	}

	public int getSortid() {
		return sortid;
	}

	public String getUrl() {
		return url;
	}

	public int getIsindex() {
		return isindex;
	}

}
