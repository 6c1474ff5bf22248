package com.jalvatia.v4.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jalvatia.StandIn;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the ads: a host activity, an AdListener that records its calls, and the ad
 * view's WebView, whose page the tests finish or navigate as the browser would.
 */
class AdTestSupport {
    static Activity hostActivity() throws Exception {
        StandIn.up();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static WebView webView(BaseAd ad) {
        return (WebView) ad.mView.getChildAt(0);
    }

    /** The page the ad view loaded finishes loading. */
    static void finishPage(BaseAd ad) {
        WebView web = webView(ad);
        // Robolectric keeps the last url passed to loadUrl; the finish event is reported for that
        // same url.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** The page navigates to a link, as a tap on it would. */
    static boolean navigate(BaseAd ad, String url) {
        WebView web = webView(ad);
        // Returns the client's answer: true means the ad handled the link itself instead of
        // letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static String lastScript(BaseAd ad) {
        String url = shadowOf(webView(ad)).getLastLoadedUrl();
        // A WebView that has loaded nothing yields "" instead of null, so callers can use contains
        // on the result.
        return url == null ? "" : url;
    }

    static View closeButton(BaseAd ad) {
        return ad.mView.getChildAt(3);
    }

    /**
     * Order matters: the listener is set before the load, the page can only be finished once the
     * view exists and has loaded a url, and onReceiveAd arrives only after that finish.
     */
    static void loadAndFinish(BaseAd ad, Recorder listener) {
        ad.setAdListener(listener);
        ad.loadAd(new com.jalvatia.ads.AdRequest());
        StandIn.await("the ad page", () -> ad.mView != null && shadowOf(webView(ad)).getLastLoadedUrl() != null);
        finishPage(ad);
        StandIn.await("onReceiveAd", () -> listener.calls.contains("received"));
    }

    static boolean loadingShown(AdView view) {
        return view.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    static boolean errorShown(AdView view) {
        return view.getChildAt(2).getVisibility() == View.VISIBLE;
    }

    /** The last activity intent started since the previous call, or null. */
    static Intent lastStarted() {
        Intent last = null;
        // Each getNextStartedActivity call takes one intent off the queue, so this drains it and a
        // later call sees only activities started after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** Points the proxy at a port that takes connections and never answers, until it is closed. */
    static ServerSocket stall() throws Exception {
        // Port 0 lets the system choose a free port. The socket queues incoming connections even
        // though nothing here reads or replies to them.
        ServerSocket socket = new ServerSocket(0);
        // Clients that read the standard http proxy properties now send requests to this socket
        // and wait on it.
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        return socket;
    }

    /**
     * Records each callback by name in arrival order; error keeps the exception from the latest
     * failure.
     */
    static class Recorder implements AdListener {
        final List<String> calls = new ArrayList<String>();
        PBException error = null;

        public void onReceiveAd() {
            calls.add("received");
        }

        public void onFailedToReceiveAd(PBException e) {
            calls.add("failed");
            error = e;
        }

        public void onPresentScreen() {
            calls.add("present");
        }

        public void onDismissScreen() {
            calls.add("dismiss");
        }
    }
}
