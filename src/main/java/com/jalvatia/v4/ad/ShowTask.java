/*
 * A Runnable that calls showDefault on its MoreGameAd with the ad's activity as read when it runs;
 * a PBException from the show is only logged.
 */
package com.jalvatia.v4.ad;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.PBLog;

/**
 * Shows the more-games ad again through showDefault on its current activity.
 */
class ShowTask implements Runnable {
    private final MoreGameAd ad;

    ShowTask(MoreGameAd ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        try {
            ad.showDefault(ad.mActivity);
        } catch (PBException e) {
            PBLog.e(MoreGameAd.TAG, "show failed: " + e.getErrorMsg());
        }
    }
}
