/*
 * Checks how InterstitialAd handles failures. A refused request reaches the listener with code
 * 1006, and a later show then presents the ad from the pre-download list and logs its display.
 * With no active network, a show presents nothing and logs error 2000. A second show only counts
 * the failure in mNoNetWorkTimes, and its reload fails to the listener with 2000. destroy sends
 * that count to the stats.
 */
package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.engine.PreDownloadData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdErrorTest {

    @Test
    public void refusalReachesListenerAndNextShowFallsBackToPreDownloadedAd() throws Exception {
        Activity activity = hostActivity();
        InterstitialAd ad = new InterstitialAd(new AdContext(), activity);
        Recorder listener = new Recorder();
        ad.setAdListener(listener);
        ad.setPublisherID("refused");
        ad.loadAd(new AdRequest());
        StandIn.await("onFailedToReceiveAd", () -> listener.error != null);
        assertEquals(1006, listener.error.getErrorCode());

        // Puts the shared static list in place by hand with a single pre-downloaded ad whose id is
        // "7".
        BaseAd.mPreDownAds = new ArrayList<PreDownloadData>();
        BaseAd.mPreDownAds.add(new PreDownloadData(2, "7",
                "http://m.recommend.example/apk/com.example.pre.apk", "http://m.recommend.example/stat/click?id=7"));
        // The show comes only after the failed load has ended, so it takes the pre-download path
        // instead of waiting on the load.
        StandIn.await("the load to end", () -> !ad.mIsRefreshing);
        FrameLayout container = new FrameLayout(activity);
        ad.showInView(container, "fallback");
        StandIn.await("onPresentScreen", () -> listener.calls.contains("present"));
        assertSame(ad.mView, container.getChildAt(0));
        // type=4 in the display log marks a show served from the pre-downloaded ad.
        StandIn.await("the display log", () -> StandIn.stats().contains("/stat/display?adtype=2&type=4"));
    }

    @Test
    public void missingNetworkIsStoredCountedAndSentOnDestroy() throws Exception {
        Activity activity = hostActivity();
        InterstitialAd ad = new InterstitialAd(new AdContext(), activity);
        Recorder listener = new Recorder();
        ad.setPublisherID("offline-pub");
        loadAndFinish(ad, listener);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is what the ad sees as offline, even though its page was already
        // loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        FrameLayout container = new FrameLayout(activity);
        ad.showInView(container, "offline");
        // The missing network also makes isReady false, so the show adds nothing to the container.
        assertFalse(ad.isReady());
        assertEquals("nothing is shown without a network", 0, container.getChildCount());
        StandIn.await("the 2000 error log", () -> StandIn.stats().contains("/stat/error?code=2000"));

        ad.showInView(container, "offline");
        assertEquals("the stored 2000 is counted, not retried", 0, container.getChildCount());
        // The second offline show adds one to the counter; the first show's 2000 was logged
        // instead of counted.
        assertEquals(1, ad.mNoNetWorkTimes);
        StandIn.await("the failure of the reload", () -> listener.error != null);
        assertEquals(2000, listener.error.getErrorCode());

        ad.showFloatingAd(activity, 40);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The floating show still puts the loaded view on top of the activity's content despite
        // the failed reload.
        assertSame(ad.mView, content.getChildAt(content.getChildCount() - 1));

        ad.destroy();
        // tt=1 matches mNoNetWorkTimes; the counter is sent only when the ad is destroyed.
        StandIn.await("the no-network counter", () -> StandIn.stats().contains("tt=1&evt=111&adtype=2&pid=offline-pub"));
    }
}
