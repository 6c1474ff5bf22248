/*
 * Immutable description of one ad whose APK may be fetched ahead of time: its ad type, id, APK URL
 * and the stat URL to send afterwards. It only carries these values.
 */
package com.jalvatia.engine;

/**
 * One entry of the pre-download list: an ad whose APK is fetched ahead of a show.
 */
public class PreDownloadData {
    private final int mAdType;
    private final String mId;
    private final String mUrl;
    private final String mLogUrl;

    public PreDownloadData(int adType, String id, String url, String logUrl) {
        mAdType = adType;
        mId = id;
        mUrl = url;
        mLogUrl = logUrl;
    }

    public int getAdType() {
        return mAdType;
    }

    public String getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLogUrl() {
        return mLogUrl;
    }
}
