package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdActivity;
import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreGameAdTest {
    static final String PAGE = "http://m.recommend.example/page/3";

    /**
     * Lets a show call that throws PBException be passed as a lambda, which Runnable would not
     * allow.
     */
    interface Show {
        void on(MoreGameAd ad) throws PBException;
    }

    /** The page loads into the shown view; its end hides the loading view and reports the show. */
    static void pageFinishesAndShowIsReported(MoreGameAd ad, Recorder listener, String placeId) {
        StandIn.await("the page", () -> PAGE.equals(shadowOf(webView(ad)).getLastLoadedUrl()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no show before the page finishes", listener.calls.contains("present"));
        finishPage(ad);
        StandIn.await("onPresentScreen", () -> listener.calls.contains("present"));
        assertFalse(loadingShown(ad.mView));
        String log = "/stat/show?adtype=3&url=" + Uri.encode(PAGE + "&sf=1") + "&placeid=" + placeId + "&";
        StandIn.await("the show log " + log, () -> StandIn.stats().contains(log));
    }

    /** A host loads the ad and shows it at once, while the load is in flight. */
    static MoreGameAd loadAndShow(Activity activity, Show show, String placeId) throws Exception {
        MoreGameAd ad = new MoreGameAd(new AdContext(), activity);
        Recorder listener = new Recorder();
        ad.setAdListener(listener);
        ad.loadAd(new AdRequest());
        show.on(ad);
        assertNotNull(ad.mView.getParent());
        assertTrue("a load in flight shows loading", loadingShown(ad.mView));
        pageFinishesAndShowIsReported(ad, listener, placeId);
        return ad;
    }

    /**
     * Counts the MoreGameReceiver instances registered on the application; each shown more-game ad
     * holds one until it is dismissed or destroyed.
     */
    static long moreGameReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof MoreGameReceiver).count();
    }

    /**
     * AdActivity puts the ad's AdView as the first child of its content.
     */
    static AdView adActivityView(Intent intent) {
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        AdActivity page = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        return (AdView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsInViewScaledByDefaultAndFullScreen() throws Exception {
        Activity activity = hostActivity();
        FrameLayout container = new FrameLayout(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);

        // Only the ad's view is added to the container, and the other two show paths place their
        // views directly in the activity's content.
        MoreGameAd inView = loadAndShow(activity, ad -> ad.showInView(container, "menu"), "menu");
        assertEquals("the container holds the ad's view only", 1, container.getChildCount());
        assertSame(inView.mView, container.getChildAt(0));
        MoreGameAd scaled = loadAndShow(activity, ad -> ad.showScaledAd(activity, 0.5, "half"), "half");
        assertSame(content, scaled.mView.getParent());
        // showDefault carries no placement id, so its show log has an empty placeid.
        MoreGameAd byDefault = loadAndShow(activity, ad -> ad.showDefault(activity), "");
        assertSame(content, byDefault.mView.getParent());
        try {
            // 1.01 is rejected with code 2007 while 0.5 was accepted, so the limit lies between
            // 0.5 and 1.01.
            scaled.showScaledAd(activity, 1.01, "big");
            fail("1.01 is out of bounds");
        } catch (PBException e) {
            assertEquals(2007, e.getErrorCode());
        }
        // One receiver for each of the three shown ads; each dismiss or destroy below removes one.
        assertEquals(3, moreGameReceivers());

        inView.dismiss();
        assertEquals(0, container.getChildCount());
        assertEquals(2, moreGameReceivers());
        scaled.destroy();
        assertEquals(1, moreGameReceivers());
        byDefault.dismiss();
        assertEquals(0, moreGameReceivers());
        assertNull(byDefault.mView.getParent());

        // inView was dismissed but still holds its answer, so the full-screen page loads PAGE and
        // shows no error view.
        inView.showFullScreen(activity, "full");
        Intent intent = lastStarted();
        assertEquals("full", intent.getStringExtra("placementid"));
        AdView page = adActivityView(intent);
        assertEquals(PAGE, shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        assertFalse(errorShown(page));

        new MoreGameAd(new AdContext(), activity).showFullScreen(activity, "full");
        // A new ad that was never loaded opens AdActivity with its error view showing.
        assertTrue("no response yet: the error view", errorShown(adActivityView(lastStarted())));
    }

    /** Shows in a container and floating while the first load is in flight: each ad is asked for once. */
    @Test
    public void aShowLeavesTheLoadInFlightToFinish() throws Exception {
        Activity activity = hostActivity();
        // Ad requests now go to a socket that never answers, so both loads stay in flight for the
        // rest of the test.
        ServerSocket server = stall();
        AtomicInteger asked = new AtomicInteger();
        // Reads the first line of each connection and counts those asking for /api/ad; it never
        // replies, and closing the socket ends the loop with an IOException.
        Thread answers = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    if (line != null && line.contains("/api/ad")) {
                        asked.incrementAndGet();
                    }
                }
            } catch (IOException closed) {
            }
        });
        // A daemon thread cannot keep the test JVM alive if the socket is never closed.
        answers.setDaemon(true);
        answers.start();

        MoreGameAd inView = new MoreGameAd(new AdContext(), activity);
        inView.loadAd(new AdRequest());
        inView.showInView(new FrameLayout(activity), "menu");
        MoreGameAd scaled = new MoreGameAd(new AdContext(), activity);
        scaled.loadAd(new AdRequest());
        scaled.showScaledAd(activity, 0.5, "half");
        assertTrue(loadingShown(scaled.mView) && scaled.mView.getParent() != null);
        StandIn.await("the two ad requests", () -> asked.get() >= 2);
        // Leaves time for any extra request a show might have sent; exactly two show that neither
        // show asked again.
        Thread.sleep(500);
        assertEquals(2, asked.get());
        server.close();
    }

    @Test
    public void aFailedLoadIsLoadedAgainByTheNextShow() throws Exception {
        Activity activity = hostActivity();
        MoreGameAd ad = new MoreGameAd(new AdContext(), activity);
        Recorder listener = new Recorder();
        ad.setAdListener(listener);
        StandIn.down();
        ad.loadAd(new AdRequest());
        StandIn.await("onFailedToReceiveAd", () -> listener.calls.contains("failed"));
        assertEquals(2001, listener.error.getErrorCode());

        StandIn.up();
        FrameLayout container = new FrameLayout(activity);
        // The show retries the failed load, so the view appears with loading visible and the error
        // view hidden.
        ad.showInView(container, "retry");
        assertSame(ad.mView, container.getChildAt(0));
        assertTrue(loadingShown(ad.mView));
        assertFalse(errorShown(ad.mView));
        pageFinishesAndShowIsReported(ad, listener, "retry");
        // "%3D" is "=" encoded, so the error log's reason carries adtype=3.
        StandIn.await("the error log", () -> StandIn.stats().contains("/stat/error?code=2001&")
                && StandIn.stats().contains("reason=adtype%3D3"));
    }

    @Test
    public void theCacheTimeDecidesBetweenShowingAndReloading() throws Exception {
        Activity activity = hostActivity();
        MoreGameAd ad = new MoreGameAd(new AdContext(), activity);
        Recorder listener = new Recorder();
        ad.setAdListener(listener);
        FrameLayout container = new FrameLayout(activity);
        ad.loadAd(new AdRequest());
        // The answer and page url are in place but the page has not finished, so the show still
        // shows loading until finishPage.
        StandIn.await("the ad's answer", () -> ad.mView != null && PAGE.equals(shadowOf(webView(ad)).getLastLoadedUrl()));
        ad.showInView(container, "answered");
        assertTrue("the page is still loading", loadingShown(ad.mView));
        finishPage(ad);
        StandIn.await("ready", () -> ad.isReady() && listener.calls.contains("present"));
        ad.dismiss();

        listener.calls.clear();
        AdView cached = ad.mView;
        // The earlier answer's cache time still holds, so the same view shows at once with no
        // reload and onPresentScreen fires immediately.
        ad.showInView(container, "cached");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(cached, container.getChildAt(0));
        assertFalse(loadingShown(cached));
        assertFalse(ad.mIsRefreshing);
        assertTrue("the cached page shows at once", listener.calls.contains("present"));
        ad.dismiss();

        AdResponse noCache = new AdResponse();
        // A response with cache 0 is handed to the ad directly, replacing the cached answer.
        noCache.parse("{\"result\":true,\"err\":0,\"ver\":1,\"cache\":0,\"url\":\"" + PAGE + "\"}");
        new ResponseHandler(ad).onResponse(noCache);
        shadowOf(Looper.getMainLooper()).idle();
        finishPage(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isReady());
        listener.calls.clear();
        ad.showInView(container, "nocache");
        // Even though the ad is ready, a cache time of 0 makes the show start a new load, and the
        // view waits for the reloaded page.
        assertTrue("cache time 0 reloads", ad.mIsRefreshing);
        assertTrue(loadingShown(ad.mView));
        assertEquals(1, container.getChildCount());
        pageFinishesAndShowIsReported(ad, listener, "nocache");
    }
}
