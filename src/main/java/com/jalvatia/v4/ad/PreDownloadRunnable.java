/*
 * Builds the list URL from the ad's publisher id and app version on the calling thread, then
 * fetches and parses it on a new thread. Each entry becomes a PreDownloadData, the whole list
 * replaces BaseAd.mPreDownAds, and each entry's url is handed to the ad's client to pre-download.
 */
package com.jalvatia.v4.ad;

import android.content.Context;
import android.net.Uri;

import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.http.HttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the pre-download list on a background thread, keeps it in BaseAd.mPreDownAds and starts
 * pre-downloading every entry. A failure keeps the previous list.
 */
class PreDownloadRunnable implements Runnable {
    static final String PRE_DOWN_URL = "http://m.recommend.example/api/predown/";
    private final BaseAd ad;

    PreDownloadRunnable(BaseAd ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        final Context context = ad.mActivity;
        // Both values are Uri-encoded, so an id holding & or spaces cannot break the query.
        final String url = PRE_DOWN_URL + "?pid=" + Uri.encode(ad.getPublisherID())
                + "&appv=" + Uri.encode(ad.getAppVersion());
        new Thread(new Runnable() {
            public void run() {
                fetch(context, url);
            }
        }, "predownload").start();
    }

    private void fetch(Context context, String url) {
        try {
            String body = HttpClient.getInstance(context).execute(String.class, url, "GET", null);
            // A body without an ads array, or any entry missing adtype, id, url or logurl, throws,
            // and then no entry of the new list is kept.
            JSONArray ads = new JSONObject(body).getJSONArray("ads");
            ArrayList<PreDownloadData> list = new ArrayList<PreDownloadData>();
            for (int i = 0; i < ads.length(); i++) {
                JSONObject item = ads.getJSONObject(i);
                list.add(new PreDownloadData(item.getInt("adtype"), item.getString("id"),
                        item.getString("url"), item.getString("logurl")));
            }
            // Replaced only after every entry parsed; an empty ads array leaves an empty list and
            // starts no downloads.
            BaseAd.mPreDownAds = list;
            PBLog.d(BaseAd.TAG, "predown list: " + list.size());
            for (PreDownloadData data : list) {
                ad.getClient().preDownload(data.getUrl());
            }
        } catch (Exception e) {
            PBLog.e(BaseAd.TAG, "get predown list failed: " + e);
        }
    }
}
