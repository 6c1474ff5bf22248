/*
 * Ignores the intent's content and asks its MoreGameAd to push fresh button state on every
 * broadcast it is registered for.
 */
package com.jalvatia.v4.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the more-games page's buttons when a download starts or finishes or an app is
 * installed.
 */
class MoreGameReceiver extends BroadcastReceiver {
    private final MoreGameAd ad;

    MoreGameReceiver(MoreGameAd ad) {
        this.ad = ad;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ad.pushButtonState();
    }
}
