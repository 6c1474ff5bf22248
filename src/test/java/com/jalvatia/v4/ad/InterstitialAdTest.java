/*
 * Takes one InterstitialAd through its whole life: load and page finish, a show in a container
 * with its log, a rejected scale of 0.5, and dismissal by the close button, which reloads into a
 * new view and destroys the old WebView. The second ad then shows scaled over the activity. close
 * stops any later reload, a floating show reuses the page already loaded, and destroy clears mView
 * and takes the view off screen.
 */
package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdContext;
import com.jalvatia.exception.PBException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Test
    public void loadsShowsDismissesAndReloads() throws Exception {
        Activity activity = hostActivity();
        InterstitialAd ad = new InterstitialAd(new AdContext(), activity);
        Recorder listener = new Recorder();
        loadAndFinish(ad, listener);
        assertEquals("http://m.recommend.example/page/2", shadowOf(webView(ad)).getLastLoadedUrl());
        assertTrue(ad.isReady());

        FrameLayout container = new FrameLayout(activity);
        ad.showInView(container, "level-end");
        StandIn.await("onPresentScreen", () -> listener.calls.contains("present"));
        assertSame(ad.mView, container.getChildAt(0));
        StandIn.await("the show log", () -> StandIn.stats().contains("/stat/show?") && StandIn.stats().contains("level-end"));

        try {
            // 0.5 is rejected with code 2007 while 0.8 is accepted later, so the lower bound lies
            // between them.
            ad.showScaled(activity, 0.5, "scaled");
            fail("0.5 is out of bounds");
        } catch (PBException e) {
            assertEquals(2007, e.getErrorCode());
        }

        AdView first = ad.mView;
        // Child 3 of the ad view is the close button, so clicking it dismisses the ad the way the
        // user would.
        closeButton(ad).performClick();
        StandIn.await("onDismissScreen", () -> listener.calls.contains("dismiss"));
        assertEquals(0, container.getChildCount());
        // Dismissal starts the next load right away, and the next ad arrives in a new AdView.
        assertTrue("dismiss loads the next ad", ad.mIsRefreshing);
        StandIn.await("the next ad's view", () -> ad.mView != first);
        // The old view's WebView is destroyed once the new view replaces it.
        assertTrue("the first view is released", shadowOf((WebView) first.getChildAt(0)).wasDestroyCalled());

        finishPage(ad);
        StandIn.await("the next ad", () -> ad.isReady());
        ad.showScaled(activity, 0.8, "scaled");
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertSame(ad.mView, content.getChildAt(content.getChildCount() - 1));

        // After close, dismiss still reports onDismissScreen but starts no new load.
        ad.close();
        listener.calls.clear();
        ad.dismiss();
        StandIn.await("onDismissScreen", () -> listener.calls.contains("dismiss"));
        assertFalse("a closed ad does not load again", ad.mIsRefreshing);

        String page = shadowOf(webView(ad)).getLastLoadedUrl();
        ad.showFloatingAd(activity, 40);
        // The floating show reuses the current view without loading its page again.
        assertEquals("the floating view shows the loaded page", page, shadowOf(webView(ad)).getLastLoadedUrl());

        AdView shown = ad.mView;
        ad.destroy();
        assertNull(ad.mView);
        // Holds the view before destroy because destroy nulls mView; a null parent shows it was
        // removed.
        assertNull("destroy takes the ad off the screen", shown.getParent());
    }
}
