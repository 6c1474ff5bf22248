/*
 * Builds and fires stat log requests. One process-wide instance from getInstance holds the
 * application context and the pid, appv and placeid given to init; each log method passes name,
 * value pairs to send, which builds the query, adds those three values and starts one thread per
 * log for a single GET through HttpClient. Logs sent before init carry empty pid, appv and
 * placeid.
 */
package com.jalvatia.util;

import android.content.Context;
import android.net.Uri;

import com.jalvatia.exception.PBException;
import com.jalvatia.v4.http.HttpClient;
import com.jalvatia.v4.stat.StatUrls;

/**
 * Sends the SDK's stat logs. Each log is a GET of a StatUrls endpoint whose query holds the log's
 * arguments, URL-encoded, and the pid, appv and placeid given to init; it is sent on a background
 * thread and dropped when it fails.
 */
public final class LogUtil {
    private static final String TAG = LogUtil.class.getName();
    /**
     * Guarded by the class lock, which getInstance and release both hold.
     */
    private static LogUtil sInstance = null;

    /**
     * The application context, so the singleton does not keep an activity alive.
     */
    private final Context mContext;
    /**
     * These three are guarded by this instance's lock, taken by init and by send.
     */
    private String mPublisherID = "";
    private String mAppVersion = "";
    private String mPlacementID = "";

    private LogUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later contexts are ignored until release clears the
     * instance.
     */
    public static synchronized LogUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogUtil(context);
        }
        return sInstance;
    }

    /**
     * Later calls overwrite the values; a log already built keeps the query it was built with.
     */
    public synchronized void init(String pid, String appv, String placementId) {
        mPublisherID = pid;
        mAppVersion = appv;
        mPlacementID = placementId;
    }

    /**
     * Lets go of the shared instance, so the next getInstance makes a new one. Holders of this
     * one can still send logs.
     */
    public void release() {
        synchronized (LogUtil.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public void logClickTime(long time, String adUrl, String targetUrl) {
        send(StatUrls.clickUrl, "time", String.valueOf(time), "adurl", adUrl, "target", targetUrl);
    }

    public void logEvent(String url, int evt) {
        send(StatUrls.eventUrl, "evt", String.valueOf(evt), "url", url);
    }

    /**
     * placementId is sent as placeid instead of the one given to init.
     */
    public void logShow(int adType, String pageUrl, String placementId) {
        send(StatUrls.showUrl, "adtype", String.valueOf(adType), "url", pageUrl, "placeid", placementId);
    }

    public void logError(int code, String msg, String reason) {
        send(StatUrls.errorUrl, "code", String.valueOf(code), "msg", msg, "reason", reason);
    }

    /**
     * Goes to the counter endpoint with type fixed to notready.
     */
    public void logNotReady(int adType) {
        send(StatUrls.counterUrl, "adtype", String.valueOf(adType), "type", "notready");
    }

    public void logLoadTime(String url, long time, int adType) {
        send(StatUrls.loadUrl, "url", url, "time", String.valueOf(time), "adtype", String.valueOf(adType));
    }

    public void logDisplayList(int adType, int type, String id, String listName) {
        send(StatUrls.displayUrl, "adtype", String.valueOf(adType), "type", String.valueOf(type),
                "id", id, "list", listName);
    }

    public void logFloatingDisplay(int adType, int type, int mode, int rate, String listName) {
        send(StatUrls.displayUrl, "adtype", String.valueOf(adType), "type", String.valueOf(type),
                "mode", String.valueOf(mode), "rate", String.valueOf(rate), "list", listName);
    }

    public void addLog(int adType, int type, String info, String listName) {
        send(StatUrls.logUrl, "adtype", String.valueOf(adType), "type", String.valueOf(type),
                "info", info, "list", listName);
    }

    public void sendLog(int type, String info, String extra) {
        send(StatUrls.logUrl, "type", String.valueOf(type), "info", info, "extra", extra);
    }

    public void sendErrorLog(int type, String msg, String info) {
        send(StatUrls.errorUrl, "type", String.valueOf(type), "msg", msg, "info", info);
    }

    /**
     * params are name, value pairs. pid, appv and placeid from init are added unless params name
     * them.
     */
    private void send(String statUrl, String... params) {
        // Pairs are read two at a time, so params must have an even length: an odd count makes
        // params[i + 1] throw ArrayIndexOutOfBoundsException.
        StringBuilder query = new StringBuilder();
        boolean hasPlaceId = false;
        for (int i = 0; i < params.length; i += 2) {
            append(query, params[i], params[i + 1]);
            // logShow passes its own placeid; this flag keeps init's placeid from being added a
            // second time.
            hasPlaceId |= "placeid".equals(params[i]);
        }
        // Read under the lock so the three values all come from one init call, not a mix of two.
        synchronized (this) {
            append(query, "pid", mPublisherID);
            append(query, "appv", mAppVersion);
            if (!hasPlaceId) {
                append(query, "placeid", mPlacementID);
            }
        }
        // Example: after init("p1", "1.0", "s"), logNotReady(2) gives counterUrl +
        // "?adtype=2&type=notready&pid=p1&appv=1.0&placeid=s".
        final String url = statUrl + "?" + query;
        // One new thread per log; nothing orders or limits them, so logs may reach the server in
        // any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.getInstance(mContext).execute(String.class, url, "GET", null);
                    PBLog.d(TAG, "log sent:" + url);
                } catch (PBException e) {
                    // A failed log is only written to logcat and is never retried.
                    PBLog.e(TAG, "log failed:" + url + " " + e.getErrorMsg());
                }
            }
        }, "log").start();
    }

    /**
     * A null value becomes an empty value, as in "name=", rather than the text null; names are
     * appended as given, without encoding.
     */
    private static void append(StringBuilder query, String name, String value) {
        if (query.length() > 0) {
            query.append("&");
        }
        query.append(name).append("=").append(value == null ? "" : Uri.encode(value));
    }
}
