/*
 * A Runnable that calls dismiss on the MoreGameAd it was built with.
 */
package com.jalvatia.v4.ad;

/**
 * Dismisses the more-games ad.
 */
class HideTask implements Runnable {
    private final MoreGameAd ad;

    HideTask(MoreGameAd ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        ad.dismiss();
    }
}
