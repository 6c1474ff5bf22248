/*
 * Holds the fields of one ad server answer: parse fills them from the JSON text and the getters
 * read them afterwards. Fields missing from the JSON fall back to false, 0, -1 and null.
 */
package com.jalvatia.response;

import com.jalvatia.exception.PBException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer: {"result":true,"err":0,"ver":1,"cache":3600,"url":"..."}, where url is
 * the ad page and cache its cache time in seconds. A refusal has result false and the code in err.
 */
public class AdResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean mSuccess = false;
    private int mErrorCode = 0;
    /**
     * -1 means no cache time, both before parse and when the answer has no cache field.
     */
    private long mCacheTime = -1;
    private String mUrl = null;

    /**
     * Text that is not JSON reads as a failure with code PBException.RETURN_NULL.
     */
    public void parse(String response) {
        // On text that is not JSON only success and error code change; cache time and url keep
        // what they held, which for a new object is -1 and null.
        try {
            JSONObject json = new JSONObject(response);
            mSuccess = json.optBoolean("result", false);
            mErrorCode = json.optInt("err", 0);
            mCacheTime = json.optLong("cache", -1);
            mUrl = json.optString("url", null);
        } catch (JSONException e) {
            mSuccess = false;
            mErrorCode = PBException.RETURN_NULL;
        }
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public long getCacheTime() {
        return mCacheTime;
    }

    public String getUrl() {
        return mUrl;
    }
}
