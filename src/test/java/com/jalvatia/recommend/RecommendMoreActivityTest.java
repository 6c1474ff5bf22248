package com.jalvatia.recommend;

import static com.jalvatia.recommend.Wall.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.jalvatia.StandIn;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.HorizontalGridItemView;
import com.jalvatia.recommend.view.HorizontalGridView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: a column's "更多" opens its paged grid, 4 a row on this 1080 px screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RecommendMoreActivityTest {

    @Test
    public void moreOpensTheColumnsPagedGrid() throws Exception {
        RecommendActivity home = home();
        HorizontalGridView column = all(home.findViewById(android.R.id.content), HorizontalGridView.class).get(1);
        texts(column, "更多").get(0).performClick();
        // Robolectric records the started intent without launching anything, so the test builds
        // the more activity from that intent itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RecommendMoreActivity.class.getName(), intent.getComponent().getClassName());

        RecommendMoreActivity more = Robolectric.buildActivity(RecommendMoreActivity.class, intent).setup().get();
        View content = more.findViewById(android.R.id.content);
        assertEquals("the column's name as title", 1, texts(content, "Most downloaded").size());
        CustomAppListView list = all(content, CustomAppListView.class).get(0);
        StandIn.await("the first page", () -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        assertEquals(4, all(list.getChildAt(0), HorizontalGridItemView.class).size());
        List<HorizontalGridItemView> row = all(list.getChildAt(1), HorizontalGridItemView.class);
        assertEquals(1, texts(row.get(1), "Zeta Puzzle").size());
        // The second row keeps its four cells but hides the ones past its last app, so the cell
        // after "Zeta Puzzle" is INVISIBLE rather than removed.
        assertEquals(View.INVISIBLE, row.get(2).getVisibility());

        // The list comes to rest at its end: the next page fills the second row.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Moves the main looper's clock forward so that posted and delayed work runs before the
        // test waits for the new page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        StandIn.await("the next page", () -> texts(list, "Theta Cards").size() == 1);
        // The count stays at 3, so the new apps went into the existing rows rather than into new
        // ones.
        assertEquals(3, list.getAdapter().getCount());
        row = all(list.getChildAt(1), HorizontalGridItemView.class);
        assertEquals(1, texts(row.get(2), "Eta Racing").size());
        assertEquals(1, texts(row.get(3), "Theta Cards").size());
        assertEquals(View.VISIBLE, row.get(3).getVisibility());
        // "下载" is the label for an app that is neither installed nor downloaded, following the
        // order checked in RecommendRulesTest.
        assertEquals("下载", row.get(3).getDownloadText().getText());
    }
}
