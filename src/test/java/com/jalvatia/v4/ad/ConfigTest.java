package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.util.NetUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void servedSettingsReachTheAdsAndPreDownloadSwitchFetchesTheList() throws Exception {
        StandIn.up();
        // Each adconfig key is served for this app key; predownload set to "true" turns the
        // pre-download path on.
        StandIn.setConfig("YOUR_CONFIG_APP_KEY", "{\"adconfig.button_moregame\":\"0\","
                + "\"adconfig.banner_moregame\":\"2\",\"adconfig.innerAd\":\"0\",\"adconfig.predownload\":\"true\"}");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = hostActivity();
        InterstitialAd ad = new InterstitialAd(new AdContext(), activity);
        // The settings land in BaseAd's static fields some time after the ad is created, so the
        // first one is awaited before the rest are read.
        StandIn.await("the settings update", () -> "0".equals(BaseAd.mbButton_MoreGameType));
        assertEquals("2", BaseAd.mbBanner_MoreGameType);
        assertEquals("0", BaseAd.mbShowInnerAd);

        ad.loadAd(new AdRequest());
        // Advances the main looper's clock by ten seconds so that delayed work from the load runs.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        StandIn.await("the pre-download list", () -> BaseAd.mPreDownAds != null && !BaseAd.mPreDownAds.isEmpty());
        assertEquals("7", BaseAd.mPreDownAds.get(0).getId());
        File apk = new File(NetUtil.getPreDownloadDir(), "com.example.pre.apk");
        StandIn.await("the pre-downloaded APK", () -> apk.exists());
        // The package name is read from the saved APK itself, which shows the whole file was
        // written.
        assertEquals("com.example.pre", NetUtil.getApkPackageName(apk, activity));
    }
}
