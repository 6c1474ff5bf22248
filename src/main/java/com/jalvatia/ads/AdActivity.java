/*
 * Hosts an AdView that fills the activity's content area. onCreate reads the serialized response
 * from the launching intent, logs a few other extras, and then either loads the response or shows
 * the error view. The view reports back through a main-looper handler, which closes the activity
 * on dismiss and ends the loading state when the page finishes. onDestroy releases the view.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.jalvatia.response.AdResponse;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.ad.AdView;
import com.jalvatia.v4.ad.BaseAd;

/**
 * Full-screen more-games page. It shows the response handed in the intent, or the error view when
 * there is none, and finishes when the page is closed.
 */
public class AdActivity extends Activity {
    static final String TAG = AdActivity.class.getName();
    private AdView mView = null;

    /**
     * Bound to the main looper so the view's messages arrive on the UI thread, where finish and
     * mView.finishLoading have to run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BaseAd.AD_DISMISS) {
                finish();
            } else if (msg.what == BaseAd.AD_ON_PAGE_FINISH) {
                mView.finishLoading();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        AdResponse response = (AdResponse) extras.getSerializable("response");
        PBLog.d(TAG, "adtype=" + extras.getInt("adtype") + " placementid=" + extras.getString("placementid")
                + " pubid=" + extras.getString("pubid") + " appv=" + extras.getString("appv")
                + " err=" + extras.getBoolean("err"));

        mView = new AdView(this, 8, mHandler);
        // The second argument is true only when a response was handed in, matching the branch that
        // follows.
        mView.showInGroup((ViewGroup) findViewById(android.R.id.content), response != null);
        if (response != null) {
            mView.loadResponse(response);
        } else {
            mView.showError();
        }
    }

    @Override
    protected void onDestroy() {
        // The view is released before the superclass tears the activity down.
        mView.release();
        super.onDestroy();
    }
}
