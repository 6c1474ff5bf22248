/*
 * Holds one process-wide user agent: init sets it once, setUserAgent replaces it, and both also
 * write it to the http.agent property and the debug log.
 */
package com.jalvatia.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Keeps the user agent the SDK's HTTP requests send. It is set as the "http.agent" system
 * property, which HttpURLConnection (and so Volley) reads.
 */
public final class UserAgentUtil {
    private static final String TAG = UserAgentUtil.class.getName();
    /**
     * Guarded by the class lock; null until the first set.
     */
    private static String sUserAgent = null;

    /**
     * Sets the user agent unless one is already kept. An empty ua stands for the WebView default,
     * which needs the calling thread to be the main thread.
     */
    public static synchronized void init(Context context, String ua) {
        // An empty kept agent counts as unset, so init sets it again.
        if (!TextUtils.isEmpty(sUserAgent)) {
            return;
        }
        setUserAgent(context, ua);
    }

    /**
     * Replaces the kept user agent. An empty ua stands for the WebView default, as in init.
     */
    public static synchronized void setUserAgent(Context context, String ua) {
        if (TextUtils.isEmpty(ua)) {
            ua = new WebView(context).getSettings().getUserAgentString();
        }
        sUserAgent = ua;
        // Set on every call, so every later connection in the process that reads http.agent uses
        // it, not only the SDK's own.
        System.setProperty("http.agent", ua);
        PBLog.d(TAG, "user agent:" + ua);
    }
}
