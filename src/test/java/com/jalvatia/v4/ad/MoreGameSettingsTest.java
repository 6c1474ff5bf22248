package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Own class: the settings are read once per JVM, by the first ad made. */
@RunWith(RobolectricTestRunner.class)
public class MoreGameSettingsTest {

    static void assertMarketOpened() {
        Intent intent = lastStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.anzhuoshangdian.market", intent.getDataString());
    }

    @Test
    public void moreGameSettingsZeroOpenTheMarketInsteadOfThePage() throws Exception {
        StandIn.up();
        StandIn.setConfig("YOUR_CONFIG_APP_KEY", "{\"adconfig.button_moregame\":\"0\",\"adconfig.banner_moregame\":\"0\"}");
        Activity activity = hostActivity();
        MoreGameAd ad = new MoreGameAd(new AdContext(), activity);
        StandIn.await("the online settings", () -> "0".equals(BaseAd.mbButton_MoreGameType)
                && "0".equals(BaseAd.mbBanner_MoreGameType));
        ad.loadAd(new AdRequest());

        FrameLayout container = new FrameLayout(activity);
        ad.showInView(container, "menu");
        assertMarketOpened();
        assertEquals(0, container.getChildCount());
        ad.showScaledAd(activity, 0.8, "half");
        assertMarketOpened();
        ad.showDefault(activity);
        assertMarketOpened();
        assertNull("nothing is shown", ad.mView);
    }
}
