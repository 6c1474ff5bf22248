/*
 * Checks that every button tagged with a package name follows that package's state. It reads "下载"
 * (download), shows a percentage while downloading, reads "安装" (install) once the APK is in, reads
 * "打开" (open) when the package is added, and reads "安装" again when it is removed. Progress reaches
 * the page as what -2 messages on the activity's mMessenger, and install changes arrive as package
 * broadcasts.
 */
package com.jalvatia.recommend;

import static com.jalvatia.recommend.Wall.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jalvatia.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: a download button follows the engine's download, then the app's install and removal. */
@RunWith(RobolectricTestRunner.class)
public class DownloadButtonTest {
    private static final String PKG = "com.example.alpha";

    @Test
    public void followsTheDownloadAndTheInstall() throws Exception {
        RecommendActivity activity = home();
        // Alpha is listed in "Editor's pick" and in "Most downloaded"; the second button is tapped.
        List<TextView> buttons = new ArrayList<TextView>();
        // Download buttons carry their package name as a tag, so both buttons for the app are
        // found.
        for (TextView view : all(activity.findViewById(android.R.id.content), TextView.class)) {
            if (PKG.equals(view.getTag())) {
                buttons.add(view);
            }
        }
        assertEquals(2, buttons.size());
        TextView button = buttons.get(1);
        assertEquals("下载", button.getText());
        List<String> shown = new ArrayList<String>();
        // The watcher records every label the tapped button shows, in order.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });

        button.performClick();
        // The click shows 0%; then the service's -2 messages: the engine's 0 as it starts and 100
        // once the APK (one read) is in.
        StandIn.await("the download", () -> shown.contains("安装"));
        // The exact list also proves that no other percentage was shown between the start and the
        // finish.
        assertEquals(List.of("0%", "0%", "安装"), shown);
        // The button that was not tapped changes too, because it carries the same tag.
        assertEquals("安装", buttons.get(0).getText().toString());
        // The finished download opens an ACTION_VIEW intent, which is the install prompt.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        // A download's progress on its way, which the service sends to every page.
        Message progress = Message.obtain(null, -2);
        progress.getData().putInt("progress", 42);
        progress.getData().putString("package", "com.example.beta");
        // The message is sent straight to the page's messenger, so no real download is needed for
        // a second package.
        activity.mMessenger.send(progress);
        TextView beta = (TextView) activity.findViewById(android.R.id.content).findViewWithTag("com.example.beta");
        StandIn.await("42%", () -> "42%".equals(beta.getText().toString()));

        install(activity, PKG);
        // The page learns of the install only from this broadcast. The label then becomes "打开",
        // which means open.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        StandIn.await("open", () -> "打开".equals(button.getText().toString()));
        assertEquals("打开", buttons.get(0).getText().toString());

        // The package is removed from the package manager before the broadcast, so the page sees
        // the app as gone.
        shadowOf(activity.getPackageManager()).removePackage(PKG);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        StandIn.await("install again", () -> "安装".equals(button.getText().toString()));
    }
}
