/*
 * Starts the wall while the proxy points at a closed port. The first load fails, the loading
 * dialog closes, a refresh view appears and no tabs are built. The test then turns the servers on
 * and taps "重试" (retry). The dialog returns, the home page loads, and the test checks the three
 * tabs, the single-app column and the two titled grids.
 */
package com.jalvatia.recommend;

import static com.jalvatia.recommend.Wall.*;
import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.StandIn;
import com.jalvatia.recommend.view.HorizontalGridView;
import com.jalvatia.recommend.view.MainRecommendView;
import com.jalvatia.recommend.view.SingleHotView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the wall loads its home page into tabs and columns, and retries after a failure. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

    @Test
    public void loadsTheHomePageAndRetriesWhenTheServersWereDown() throws Exception {
        prepare();
        // The servers are turned off before the activity starts, so its first fetch fails.
        StandIn.down();
        RecommendActivity activity = start();
        // The latest dialog at this point is the loading dialog that the start opened.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        MainRecommendView main = (MainRecommendView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        StandIn.await("the refresh view", () -> main.getRefreshView() != null
                && main.getRefreshView().getVisibility() == View.VISIBLE);
        assertFalse(loading.isShowing());
        // No tabs are built after a failed load.
        assertEquals(0, tabs(activity).getChildCount());

        StandIn.up();
        texts(main.getRefreshView(), "重试").get(0).performClick();
        // The tap hides the refresh view at once and opens a new loading dialog.
        assertEquals(View.GONE, main.getRefreshView().getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StandIn.await("the home page", () -> !all(main, HorizontalGridView.class).isEmpty());
        // The dialog closes once the page has been built.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ViewGroup tabs = tabs(activity);
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Home", "Top", "Games"}[i], ((TextView) tabs.getChildAt(i)).getText());
        }
        // The first tab starts out selected.
        assertTrue(tabs.getChildAt(0).isSelected());

        // The home tab shows the page's own columns: num 1 as one app, the others as titled grids.
        List<SingleHotView> singles = all(main, SingleHotView.class);
        assertEquals(1, singles.size());
        // A single-app column's first child is its title.
        assertEquals("Editor's pick", ((TextView) singles.get(0).getChildAt(0)).getText());
        assertEquals(1, texts(singles.get(0), "Alpha Run").size());
        List<HorizontalGridView> grids = all(main, HorizontalGridView.class);
        assertEquals(2, grids.size());
        assertEquals(1, texts(grids.get(0), "New this week").size());
        // "更多" is the "more" link on the first grid.
        assertEquals(1, texts(grids.get(0), "更多").size());
        assertEquals(1, texts(grids.get(1), "Most downloaded").size());
        // 3 a row on this 320 px screen: 4 apps make a full row and a row of one.
        assertEquals(3, ((LinearLayout) grids.get(0).getChildAt(1)).getChildCount());
        assertEquals(1, ((LinearLayout) grids.get(0).getChildAt(2)).getChildCount());
        // The lone fourth app, Epsilon Chess, is the one left over in the second row.
        assertEquals(1, texts(grids.get(0).getChildAt(2), "Epsilon Chess").size());
    }
}
