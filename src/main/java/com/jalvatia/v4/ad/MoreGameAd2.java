/*
 * Abstract BaseAd that adds one hook, setMoreVisible, which subclasses implement to show or hide
 * their more-games entry; construction passes straight to BaseAd.
 */
package com.jalvatia.v4.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalvatia.ads.AdContext;

/**
 * An ad of type 1 whose more-games entry the page can show or hide (BaseAd.setMoreGameVisible).
 */
public abstract class MoreGameAd2 extends BaseAd {

    public MoreGameAd2(AdContext ad, Activity activity, String placeId, ViewGroup viewGroup) {
        super(ad, activity, placeId, viewGroup);
    }

    public abstract void setMoreVisible(boolean flag);
}
