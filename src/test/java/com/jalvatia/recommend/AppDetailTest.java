/*
 * Taps the first grid cell on the home page and opens the detail activity from the intent that tap
 * started. It then checks the name, the version line and the description, and taps the second of
 * three screenshots. That opens a full-screen pager at index 1 with a highlighted dot. Finally it
 * taps the download bar, follows its label through 0% to the install label, and checks that the
 * APK file exists and that the installer intent names it.
 */
package com.jalvatia.recommend;

import static com.jalvatia.recommend.Wall.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalvatia.StandIn;
import com.jalvatia.recommend.view.AppDetailFullScreenImageView;
import com.jalvatia.recommend.view.AppDetailView;
import com.jalvatia.recommend.view.CustomHSView;
import com.jalvatia.recommend.view.HorizontalGridItemView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: an app's detail page, a screenshot full screen, and the download bar. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    @Test
    public void showsTheDetailAScreenshotAndDownloads() throws Exception {
        RecommendActivity home = home();
        // Beta is the first cell of the first grid.
        all(home.findViewById(android.R.id.content), HorizontalGridItemView.class).get(0).performClick();
        // A grid cell tap starts the detail activity instead of changing the home page.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RecommendAppDetailActivity.class.getName(), intent.getComponent().getClassName());

        // The intent the tap produced is passed to the detail activity, so it gets the same app.
        RecommendAppDetailActivity detail = Robolectric.buildActivity(RecommendAppDetailActivity.class, intent).setup().get();
        AppDetailView page = all(detail.findViewById(android.R.id.content), AppDetailView.class).get(0);
        // The detail arrives over the network, so the test waits for the name to appear before
        // checking the text.
        StandIn.await("the detail", () -> texts(page, "Beta Blocks").size() == 1);
        // "版本：" is the version label put in front of the version number.
        assertEquals(1, texts(page, "版本：1.2").size());
        assertEquals(1, texts(page, "Drop the blocks and clear the lines.").size());
        assertEquals(View.VISIBLE, page.getBottomView().getVisibility());

        // The three screenshots sit in the page's first CustomHSView.
        List<NetworkImageView> shots = all(all(page, CustomHSView.class).get(0), NetworkImageView.class);
        assertEquals(3, shots.size());
        shots.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The full-screen view is added as the page's last child.
        AppDetailFullScreenImageView full = (AppDetailFullScreenImageView) page.getChildAt(page.getChildCount() - 1);
        assertEquals(View.VISIBLE, full.getVisibility());
        ViewPager pager = all(full, ViewPager.class).get(0);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens at the tapped screenshot, index 1, not at the first one.
        assertEquals(1, pager.getCurrentItem());
        // The dot row is the full-screen view's second child, with one dot per screenshot.
        LinearLayout dots = (LinearLayout) full.getChildAt(1);
        assertEquals(3, dots.getChildCount());
        assertNotEquals("the tapped one's dot stands out", colour(dots, 0), colour(dots, 1));
        // Every other dot keeps the same colour, so only the current one differs.
        assertEquals(colour(dots, 0), colour(dots, 2));

        TextView download = page.getBottomView().getDownloadText();
        assertEquals("极速下载", download.getText());
        download.performClick();
        // The label changes to 0% as soon as the tap happens, before any data arrives.
        assertEquals("0%", download.getText());
        // When the download finishes, the label becomes "安装", the install label.
        StandIn.await("the download", () -> "安装".equals(download.getText().toString()));
        File apk = new File(Environment.getExternalStorageDirectory(), "jalvatia/download/com.example.beta.apk");
        assertTrue(apk.isFile());
        // A finished download launches the package installer. The intent's type is the APK MIME
        // type and its data path is the file just written.
        Intent installer = shadowOf(detail.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());
    }

    /**
     * Samples the centre pixel of a dot's bitmap, so two dots compare by colour alone.
     */
    private static int colour(LinearLayout dots, int i) {
        Bitmap dot = ((BitmapDrawable) ((ImageView) dots.getChildAt(i)).getDrawable()).getBitmap();
        return dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2);
    }
}
