/*
 * The first test opens the second tab and checks the board list. Apps are paired two to a row, a
 * footer comes last, and rank badges appear only on the first row. It then brings the list to rest
 * at its end and waits for the next page to be appended. The second test drives BoardFragmentView
 * by hand. It adds 5 apps and updates, then adds 3 more and updates, and checks that the lone last
 * row gains its partner.
 */
package com.jalvatia.recommend;

import static com.jalvatia.recommend.Wall.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalvatia.StandIn;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.view.BoardFragmentView;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.DoubleBoardItemView;
import com.jalvatia.v4.json.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the template-2 tab shows the board two a row and appends the next page at the end. */
@RunWith(RobolectricTestRunner.class)
public class BoardTabTest {

    @Test
    public void showsTheBoardAndAppendsTheNextPage() throws Exception {
        RecommendActivity activity = home();
        // Child 1 of the tab strip is the second tab.
        tabs(activity).getChildAt(1).performClick();
        assertTrue(tabs(activity).getChildAt(1).isSelected());
        StandIn.await("the board", () -> !all(activity.findViewById(android.R.id.content), DoubleBoardItemView.class).isEmpty());
        CustomAppListView list = all(activity.findViewById(android.R.id.content), CustomAppListView.class).get(0);
        // 6 apps make 3 rows of two, and the footer makes 4 adapter items.
        assertEquals("6 apps two a row, and the footer", 4, list.getAdapter().getCount());
        assertEquals(3, list.getLastVisiblePosition());

        List<DoubleBoardItemView> first = all(list.getChildAt(0), DoubleBoardItemView.class);
        assertEquals("Alpha Run", first.get(0).getName().getText());
        assertEquals("Beta Blocks", first.get(1).getName().getText());
        for (int row = 0; row < 2; row++) {
            for (DoubleBoardItemView item : all(list.getChildAt(row), DoubleBoardItemView.class)) {
                // Only first-row items carry a left compound drawable, which is the rank badge.
                // Rows 0 and 1 are checked either way.
                assertEquals("rank badges on the first row", row == 0, item.getName().getCompoundDrawables()[0] != null);
            }
        }

        // The list comes to rest at its end: the footer shows, and the next page loads.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The clock moves 1.5 seconds ahead so main-looper tasks delayed within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 5 items means 4 rows plus the footer. The new page filled a fourth row, so 8 apps are
        // now listed.
        StandIn.await("the next page", () -> list.getAdapter().getCount() == 5 && list.getChildCount() >= 4);
        List<DoubleBoardItemView> last = all(list.getChildAt(3), DoubleBoardItemView.class);
        assertEquals("Eta Racing", last.get(0).getName().getText());
        assertEquals("Theta Cards", last.get(1).getName().getText());
        // The download view's second child holds the label, and "下载" means download.
        assertEquals("下载", ((TextView) last.get(1).getDownloadView().getChildAt(1)).getText());
    }

    /** A page of 5 ends on a lone app; once 3 more are appended, that row shows two apps. */
    @Test
    public void theLoneLastRowTakesItsPartnerFromTheNextPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BoardFragmentView board = new BoardFragmentView(activity);
        activity.setContentView(board);
        // init starts from an empty list, and apps are then added straight to getList().
        board.init(new ArrayList<RecommendAppItem>());
        for (int app = 0; app < 8; app++) {
            board.getList().add(new JsonParser().parse("{\"name\":\"App " + app + "\",\"packname\":\"com.example.app" + app
                    + "\",\"downurl\":\"http://m.recommend.example/apk/app" + app + ".apk\"}", RecommendAppItem.class));
            // Updates happen after app 4 and app 7, when 5 and then 8 apps are listed. 5 apps give
            // rows (0,1), (2,3) and (4) alone. 8 apps give (0,1), (2,3), (4,5), (6,7).
            if (app == 4 || app == 7) {
                board.updateView();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Row 2 is the row that was lone at 5 apps.
        List<DoubleBoardItemView> row = all(board.getListView().getChildAt(2), DoubleBoardItemView.class);
        assertEquals("App 5", row.get(1).getName().getText());
        // The partner cell must be visible, not just filled with text.
        assertTrue(row.get(1).isShown());
        assertEquals("下载", ((TextView) row.get(1).getDownloadView().getChildAt(1)).getText());
    }
}
