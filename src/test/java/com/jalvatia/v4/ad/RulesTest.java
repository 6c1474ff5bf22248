package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.FrameLayout;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void interstitialCacheWindowShowsWithinAndReloadsAfter() throws Exception {
        Activity activity = hostActivity();
        InterstitialAd ad = new InterstitialAd(new AdContext(), activity);
        loadAndFinish(ad, new Recorder());
        FrameLayout container = new FrameLayout(activity);

        setLoadedAgo(ad, 61 * 60 * 1000L);
        AdView old = ad.mView;
        ad.showInView(container, "late");
        assertEquals("an hour-old page is not shown", 0, container.getChildCount());
        StandIn.await("the reload", () -> ad.mView != old);

        AdResponse shortCache = new AdResponse();
        shortCache.parse("{\"result\":true,\"err\":0,\"cache\":600,\"url\":\"http://m.recommend.example/page/2\"}");
        ad.loadAdWithWebview(shortCache);
        finishPage(ad);
        StandIn.await("the page", () -> ad.isReady());
        setLoadedAgo(ad, 30 * 60 * 1000L);
        ad.showInView(container, "within");
        assertEquals("a cache time under 3600 s counts as 3600 s", 1, container.getChildCount());
    }

    @Test
    public void onlyRefusalsAndNetworkErrorsFallBackToPreDownloadedAd() throws Exception {
        Activity activity = hostActivity();
        BaseAd.mPreDownAds = new ArrayList<PreDownloadData>();
        BaseAd.mPreDownAds.add(new PreDownloadData(2, "7", "http://m.recommend.example/apk/com.example.pre.apk", ""));
        int[] codes = {1006, 1009, 2001, 2000, 2002, 1005};
        boolean[] fallsBack = {true, true, true, false, false, false};
        for (int i = 0; i < codes.length; i++) {
            InterstitialAd ad = new InterstitialAd(new AdContext(), activity);
            ad.mAdRequest = new AdRequest();
            ad.onRequestReturnError(new PBException(codes[i], ""));
            FrameLayout container = new FrameLayout(activity);
            ad.showInView(container, "retry");
            assertEquals("code " + codes[i], fallsBack[i], container.getChildCount() == 1);
        }
    }

    @Test
    public void requestQueryAndResponseParsing() {
        AdRequest request = new AdRequest();
        request.setAdType(2);
        request.setPublisherID("p 1&x");
        request.setAppVersion("1.0");
        String query = request.getGetMethodUrl();
        assertTrue(query, query.startsWith("?"));
        assertTrue(query, query.contains("adtype=2"));
        assertTrue(query, query.contains("pid=p%201%26x"));
        assertFalse("no event or placement until set", query.contains("evt=") || query.contains("placeid="));
        request.setEventType(9);
        request.setPlacementID("menu");
        assertTrue(request.getGetMethodUrl().contains("evt=9"));
        assertTrue(request.getGetMethodUrl().contains("placeid=menu"));

        AdResponse refusal = new AdResponse();
        refusal.parse("{\"result\":false,\"err\":1006,\"ver\":1}");
        assertFalse(refusal.isSuccess());
        assertEquals(1006, refusal.getErrorCode());
        AdResponse garbage = new AdResponse();
        garbage.parse("<html>");
        assertFalse(garbage.isSuccess());
        assertEquals(PBException.RETURN_NULL, garbage.getErrorCode());
    }

    private static void setLoadedAgo(InterstitialAd ad, long ms) throws Exception {
        Field field = InterstitialAd.class.getDeclaredField("mLastLoadTime");
        field.setAccessible(true);
        field.set(ad, System.currentTimeMillis() - ms);
    }
}
