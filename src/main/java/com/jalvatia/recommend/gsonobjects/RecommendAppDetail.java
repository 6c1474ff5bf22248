/*
 * Holds one recommended app's detail as read from a JSON response: ad and tracking ids, download
 * and icon links, package name, version, size, vote counts and an error code. No setters are
 * shown; fields are filled by the JSON parser matching member names, or a @JsonKey name, to keys.
 */
package com.jalvatia.recommend.gsonobjects;

import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.v4.json.JsonKey;

public class RecommendAppDetail {
	private int appid, sortid;
	private String adowner, campaignid, adgroupid, stuffid, trackid, downurl, name, num, icon, packname, intro, ver,
			thumbs[];
	/**
	 * Read from the "version_code" key rather than from the member name.
	 */
	@JsonKey(name = "version_code")
	private int versionCode;

	private int size;

	private int praise;

	private int unpraise;

	private int error;

	public RecommendAppDetail() {
		super();
	}

	public int getAppid() {
		return appid;
	}

	public int getSortid() {
		return sortid;
	}

	public String getCampaignid() {
		return campaignid;
	}

	public String getAdgroupid() {
		return adgroupid;
	}

	public String getStuffid() {
		return stuffid;
	}

	/**
	 * Returns the stored link passed through RecommendUtils.encodeUrl on every call, not the raw
	 * field value.
	 */
	public String getDownurl() {
		return RecommendUtils.encodeUrl(downurl);
	}

	public String getName() {
		return name;
	}

	public String getNum() {
		return num;
	}

	public int getSize() {
		return size;
	}

	public String getIcon() {
		return icon;
	}

	public String getPackname() {
		return packname;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getIntro() {
		return intro;
	}

	public int getError() {
		return error;
	}

	public int getPraise() {
		return praise;
	}

	public int getUnpraise() {
		return unpraise;
	}

	/**
	 * Returns the array itself, so changes made by a caller show in this object.
	 */
	public String[] getThumbs() {
		return thumbs;
	}

	public String getVer() {
		return ver;
	}

	public String getTrackid() {
		return trackid;
	}

	public String getAdowner() {
		return adowner;
	}

}
