/*
 * Holds one app entry listed inside a sub-column, filled from JSON in the same way as the app
 * detail. Unlike the detail, it has a page link and a progress value that callers can change.
 */
package com.jalvatia.recommend.gsonobjects;

import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.v4.json.JsonKey;

public class RecommendAppItem {
	private int appid;
	private int sortid;
	private int size;
	/**
	 * The only field with a setter; it keeps whatever was last stored and is 0 until the JSON or
	 * setProgress supplies a value.
	 */
	private int progress;
	/**
	 * Mapped from the "version_code" key.
	 */
	@JsonKey(name = "version_code")
	private int versionCode;
	private String campaignid;
	private String adgroupid;
	private String stuffid;
	private String trackid;
	private String adowner;
	private String downurl;
	private String name;
	private String num;
	private String icon;
	private String packname;
	private String intro;
	private String url;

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
	 * Passes the stored link through RecommendUtils.encodeUrl on each call.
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

	public String getUrl() {
		return url;
	}

	public String getTrackid() {
		return trackid;
	}

	public String getAdowner() {
		return adowner;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

}
