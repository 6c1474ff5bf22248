/*
 * Checks JalvaTiaService's messenger protocol. A client registered with what 0 receives what -2
 * messages carrying "package" and "progress" while DownloadClient fetches an APK. After it
 * unregisters with what -1, a second download sends it nothing.
 */
package com.jalvatia.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jalvatia.StandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JalvaTiaServiceTest {
    /**
     * The base path under which StandIn serves APKs.
     */
    static final String APK = "http://m.recommend.example/apk/";

    static Message message(int what, Messenger replyTo) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        return msg;
    }

    @Test
    public void aRegisteredClientGetsProgressUntilItUnregisters() throws Exception {
        StandIn.up();
        // Storage is marked mounted because downloaded files go under the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Messenger service = new Messenger(Robolectric.setupService(JalvaTiaService.class).onBind(null));
        List<String> progress = new ArrayList<String>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message the service sends this client must be a progress report.
                assertEquals(-2, msg.what);
                progress.add(msg.getData().getString("package") + ":" + msg.getData().getInt("progress"));
            }
        });
        service.send(message(0, client));

        // The engine is a shared instance, and the service relays its progress.
        DownloadClient engine = DownloadClient.getInstance(app, null);
        engine.download(APK + "com.example.alpha.apk", "http://m.recommend.example/stat/click?id=1");
        StandIn.await("progress 100", () -> progress.contains("com.example.alpha:100"));
        // The first report is always 0, sent as the download starts.
        assertEquals("com.example.alpha:0", progress.get(0));
        // Reports must rise strictly and stay at or below 100. Repeated or falling values fail.
        int last = -1;
        for (String p : progress) {
            int value = Integer.parseInt(p.substring(p.indexOf(':') + 1));
            assertTrue(progress.toString(), value > last && value <= 100);
            last = value;
        }

        Message unregister = message(-1, client);
        Bundle data = new Bundle();
        // client_version goes along with the unregister request.
        data.putInt("client_version", EngineConfig.clientVersion);
        unregister.setData(data);
        service.send(unregister);
        int before = progress.size();
        engine.download(APK + "com.example.beta.apk", "http://m.recommend.example/stat/click?id=2");
        File beta = new File(Environment.getExternalStorageDirectory(), EngineConfig.downloadDir + "/com.example.beta.apk");
        // The loop stops when the file exists and the engine lists no app as downloading.
        StandIn.await("the second download", () -> beta.isFile() && engine.getDownloadingApps().isEmpty());
        // The click stat reaching the server shows that the second download ran to its end.
        StandIn.await("its log", () -> StandIn.stats().contains("/stat/click?id=2"));
        // One last drain delivers any message the service might still have posted before the count
        // is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, progress.size());
    }
}
