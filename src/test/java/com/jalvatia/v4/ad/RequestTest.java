package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.StringListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void genericRequestReturnsBodyOrError() throws Exception {
        InterstitialAd ad = new InterstitialAd(new AdContext(), hostActivity());
        AdRequest params = new AdRequest();
        params.setAdType(3);
        for (String method : new String[] {"GET", "POST"}) {
            Result result = new Result();
            ad.request(params, result, method);
            StandIn.await(method + " body", () -> result.body != null);
            assertTrue(method, result.body.contains("\"url\":\"http://m.recommend.example/page/3\""));
        }

        StandIn.down();
        Result failed = new Result();
        ad.request(params, failed, "GET");
        StandIn.await("the error", () -> failed.error != null);
        assertEquals(PBException.NETWORK_ERROR, failed.error.getErrorCode());
        assertNull(failed.body);
    }

    static class Result implements StringListener {
        volatile String body = null;
        volatile PBException error = null;

        public void onSuccess(String result) {
            body = result;
        }

        public void onError(PBException e) {
            error = e;
        }
    }
}
