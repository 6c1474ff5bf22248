package com.jalvatia.v4.ad;

import static com.jalvatia.v4.ad.AdTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jalvatia.StandIn;
import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Own class: the download engine keeps its downloads within the JVM. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamePageActionsTest {
    static final String BASE = "http://m.recommend.example";
    static final String APPS = "com.example.alpha,com.example.beta,com.example.gamma,com.example.delta";

    /** The argument of the page's last script if it calls function, else null. */
    static JSONObject call(BaseAd ad, String function) {
        String script = lastScript(ad);
        String prefix = "javascript:" + function + "('";
        if (!script.startsWith(prefix) || !script.endsWith("')")) {
            return null;
        }
        try {
            return new JSONObject(Uri.decode(script.substring(prefix.length(), script.length() - 2)));
        } catch (JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    static void download(BaseAd ad, String pkg) {
        navigate(ad, "jalvatia://download?url=" + Uri.encode(BASE + "/apk/" + pkg + ".apk")
                + "&logurl=" + Uri.encode(BASE + "/stat/click?id=" + pkg));
    }

    @Test
    public void thePageActionsReachTheSdkAndAnswerThePage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = hostActivity();
        PackageInfo beta = new PackageInfo();
        beta.packageName = "com.example.beta";
        shadowOf(activity.getPackageManager()).installPackage(beta);
        MoreGameAd ad = new MoreGameAd(new AdContext(), activity);
        Recorder listener = new Recorder();
        ad.setAdListener(listener);
        ad.loadAd(new AdRequest());
        ad.showInView(new FrameLayout(activity), "menu");
        StandIn.await("the page", () -> (BASE + "/page/3").equals(shadowOf(webView(ad)).getLastLoadedUrl()));
        finishPage(ad);
        StandIn.await("the show", () -> listener.calls.contains("present"));

        download(ad, "com.example.alpha");
        File apk = new File(Environment.getExternalStorageDirectory(), "jalvatia/download/com.example.alpha.apk");
        StandIn.await("the finished download on the page", () -> call(ad, "setButton") != null
                && "com.example.alpha".equals(call(ad, "setButton").optString("download")));
        assertTrue(apk.isFile());
        StandIn.await("the download log", () -> StandIn.stats().contains("/stat/click?id=com.example.alpha&"));
        lastStarted();
        navigate(ad, "jalvatia://installdownloaded?appid=com.example.alpha");
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = lastStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(apk), installer.getData());

        try (ServerSocket stalled = stall()) {
            download(ad, "com.example.gamma");
            StandIn.await("the started download on the page", () -> call(ad, "setButton") != null
                    && "com.example.gamma".equals(call(ad, "setButton").optString("downing")));
            navigate(ad, "jalvatia://localapps?apps=" + APPS + "&callback=onLocal");
            StandIn.await("the local apps", () -> call(ad, "onLocal") != null);
            JSONObject local = call(ad, "onLocal");
            assertEquals("com.example.beta", local.getString("installed"));
            assertEquals("com.example.alpha", local.getString("download"));
            assertEquals("com.example.gamma", local.getString("downing"));
        }
        StandIn.up();

        navigate(ad, "jalvatia://click?adurl=" + Uri.encode(BASE + "/page/3") + "&target=" + Uri.encode(BASE + "/apk/com.example.beta.apk"));
        StandIn.await("the click logs", () -> StandIn.stats().contains("/stat/click?time=")
                && StandIn.stats().contains("/stat/event?evt=2301&"));

        navigate(ad, "jalvatia://more?callback=onMore&start=1&end=3");
        StandIn.await("more games", () -> call(ad, "onMore") != null);
        assertEquals("[\"com.example.beta\",\"com.example.gamma\",\"com.example.delta\"]",
                call(ad, "onMore").getJSONArray("apps").toString());
        StandIn.down();
        navigate(ad, "jalvatia://more?callback=onMore&start=0&end=9");
        StandIn.await("the fallback", () -> call(ad, "onMore").optInt("err") == 2001);
        assertFalse(call(ad, "onMore").getBoolean("result"));
    }
}
