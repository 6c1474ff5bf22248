/*
 * Holds the fields of one ad request and turns them into form parameters for a POST to getUrl.
 * getParams writes every field into a Bundle as strings, and getEntity copies that Bundle into
 * URL-encoded UTF-8 form pairs, so a new field only needs to be added to getParams. Setters can be
 * called in any order before getEntity.
 */
package com.jalvatia.ads;

import android.os.Bundle;

import com.jalvatia.v4.request.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * An ad request's parameters. A host app passes one to loadAd; the ad fills in its type, publisher
 * and version before sending it.
 */
public class AdRequest extends RequestParams {
    /**
     * Only mEventType treats zero as unset; mAdType is always sent, so an unset type goes out as
     * "0".
     */
    private int mAdType = 0;
    private String mPublisherID = null;
    private String mAppVersion = null;
    private int mEventType = 0;
    private String mPlacementID = null;

    public void setAdType(int adType) {
        mAdType = adType;
    }

    public void setPublisherID(String publisherID) {
        mPublisherID = publisherID;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public void setEventType(int eventType) {
        mEventType = eventType;
    }

    public void setPlacementID(String placementID) {
        mPlacementID = placementID;
    }

    /**
     * 0: portrait.
     */
    public int getOrientation() {
        return 0;
    }

    @Override
    public String getUrl() {
        return "http://m.recommend.example/api/ad/";
    }

    /**
     * Puts adtype, pid, appv and orient, and evt and placeid when they are set.
     */
    @Override
    public void getParams(Bundle bundle) {
        bundle.putString("adtype", String.valueOf(mAdType));
        // A null publisher or version is sent as an empty string rather than dropped, so pid and
        // appv are always present. Example: with nothing set the bundle holds adtype=0, pid=,
        // appv=, orient=0 and no evt or placeid.
        bundle.putString("pid", mPublisherID == null ? "" : mPublisherID);
        bundle.putString("appv", mAppVersion == null ? "" : mAppVersion);
        bundle.putString("orient", String.valueOf(getOrientation()));
        if (mEventType != 0) {
            bundle.putString("evt", String.valueOf(mEventType));
        }
        if (mPlacementID != null) {
            bundle.putString("placeid", mPlacementID);
        }
    }

    @Override
    public HttpEntity getEntity() throws UnsupportedEncodingException {
        Bundle bundle = new Bundle();
        getParams(bundle);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Every value was put with putString, so getString returns it. Pair order follows the
        // Bundle's key set, not the order of the puts.
        for (String key : bundle.keySet()) {
            pairs.add(new BasicNameValuePair(key, bundle.getString(key)));
        }
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }
}
