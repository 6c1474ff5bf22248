/*
 * Request listener for one ad: a successful answer is loaded into the WebView and reported to the
 * ad, and an error is reported both to the ad and, as AD_ON_FAILED_TO_RECEIVE, to the ad's
 * listener.
 */
package com.jalvatia.v4.ad;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;
import com.jalvatia.response.AdResponse;

/**
 * Hands the ad request's result, which arrives on the request thread, to the ad on the UI thread.
 */
class ResponseHandler implements ResponseListener {
    private final BaseAd ad;

    ResponseHandler(BaseAd ad) {
        this.ad = ad;
    }

    @Override
    public void onResponse(final AdResponse response) {
        ad.mHandler.post(new Runnable() {
            public void run() {
                // The page starts loading before onRequestReturnSuccess runs.
                ad.loadAdWithWebview(response);
                ad.onRequestReturnSuccess();
            }
        });
    }

    @Override
    public void onError(final PBException e) {
        ad.mHandler.post(new Runnable() {
            public void run() {
                ad.onRequestReturnError(e);
            }
        });
        ad.setRefresh(false);
        ad.mHandler.obtainMessage(BaseAd.AD_ON_FAILED_TO_RECEIVE, e).sendToTarget();
    }
}
