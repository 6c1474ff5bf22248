/*
 * Checks the small rules the wall's screens rely on. Request urls take exactly one "?" however
 * they are built. A paged request carries the p that the last response returned. Pager titles past
 * the end of the title array come back empty. The request queue singleton can be rebuilt after it
 * has been destroyed. Each app's button reads open, then install, then download, in that order of
 * precedence, and a recycled row is redrawn from its new app. The tests build adapters and
 * fragments directly and use Wall's helpers to find views.
 */
package com.jalvatia.recommend;

import static com.jalvatia.recommend.Wall.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.jalvatia.StandIn;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.request.MoreAppRequest;
import com.jalvatia.recommend.request.VolleyRequestBase;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.DoubleBoardItemView;
import com.jalvatia.recommend.view.HorizontalGridItemView;
import com.jalvatia.recommend.widget.BoardListAdapter;
import com.jalvatia.recommend.widget.MoreListAdapter;
import com.jalvatia.recommend.widget.RecommendPagerAdapter;
import com.jalvatia.v4.json.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: request urls, paging, page titles, the download-state order. */
@RunWith(RobolectricTestRunner.class)
public class RecommendRulesTest {
    private static final String HOST = "http://m.recommend.example/api/";
    /**
     * The query starts with "?"; the cases below show it joined with "&" whenever the url before
     * it already carries a query or a page number.
     */
    private static final String QUERY = "?adtype=8&pid=pub-1";

    @Test
    public void requestUrlsStartTheirQueryOnce() {
        // An empty anonymous subclass exposes the base class's genRequestUrl with nothing
        // overridden.
        VolleyRequestBase plain = new VolleyRequestBase() {
        };
        assertEquals(HOST + "index/?adtype=8&pid=pub-1", plain.genRequestUrl(HOST + "index/", QUERY));
        MoreAppRequest paged = new MoreAppRequest(3);
        // MoreAppRequest(3) adds p=3 after the url's own query "?id=2" using "&", then the query's
        // "?" turns into "&": menu/?id=2&p=3&adtype=8&pid=pub-1.
        assertEquals(HOST + "menu/?id=2&p=3&adtype=8&pid=pub-1", paged.genRequestUrl(HOST + "menu/?id=2", QUERY));
        // When the url has no query, p=3 opens it with "?", so the query still follows with "&".
        assertEquals(HOST + "top/?p=3&adtype=8&pid=pub-1", paged.genRequestUrl(HOST + "top/", QUERY));
    }

    /** The next page asks for the p of the last response, in the more page and in the board. */
    @Test
    public void theNextPageIsThePOfTheLastResponse() throws Exception {
        prepare();
        List<String> asked = new ArrayList<String>();
        // Records every queued request's url in order, so asked.get(0) is the first page's request
        // and last(asked) is the newest one.
        VolleyRequestQueue.getInstance(RuntimeEnvironment.getApplication()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                asked.add(request.getUrl());
            }
        });
        // A response with p=7 and a single app, fed straight to both screens so the next request
        // should ask for page 7.
        JSONObject page7 = new JSONObject("{\"error\":0,\"p\":7,\"cate\":[{\"apps\":[" + app("com.example.zeta") + "]}]}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendMoreActivity.class)
                .putExtra("url", HOST + "column/?id=13");
        RecommendMoreActivity more = Robolectric.buildActivity(RecommendMoreActivity.class, intent).setup().get();
        CustomAppListView list = all(more.findViewById(android.R.id.content), CustomAppListView.class).get(0);
        StandIn.await("the first page", () -> list.getAdapter().getCount() == 3);
        // Before any response has arrived, the first page asks for p=0.
        assertTrue(asked.get(0), asked.get(0).contains("?id=13&p=0&"));
        more.onResponse(page7);
        // LOADING_MORE_INFO is the refresh the list fires when it reaches its end; here it is
        // triggered directly.
        more.onRefresh(CustomAppListView.LOADING_MORE_INFO);
        assertTrue(last(asked), last(asked).contains("?id=13&p=7&"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomFragment board = new CustomFragment(HOST + "menu/?id=2", 2, 2);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, board).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        StandIn.await("the board", () -> board.getList().size() == 6);
        board.onResponse(page7);
        // The response is appended rather than replacing the list: six plus page7's one app gives
        // 7.
        assertEquals(7, board.getList().size());
        all(board.getView(), CustomAppListView.class).get(0).refreshListView(CustomAppListView.LOADING_MORE_INFO);
        assertTrue(last(asked), last(asked).contains("?id=2&p=7&"));
    }

    @Test
    public void pagesPastTheTitlesHaveAnEmptyTitle() {
        // Three pages but only two titles, so page 2 has no title in the array.
        ArrayList<Fragment> pages = new ArrayList<Fragment>(List.of(new Fragment(), new Fragment(), new Fragment()));
        // The first argument is the fragment manager; the title lookup never touches it.
        RecommendPagerAdapter adapter = new RecommendPagerAdapter(null, pages, new String[] {"Home", "Top"});
        assertEquals("Home", adapter.getPageTitle(0));
        assertEquals("Top", adapter.getPageTitle(1));
        assertEquals("", adapter.getPageTitle(2));
    }

    /** The wall opened again after its request queue was destroyed loads with a new queue. */
    @Test
    public void theWallLoadsAfterTheQueueWasDestroyed() throws Exception {
        // Creates the singleton and then destroys it, so home() must load through a queue created
        // after the destroy.
        VolleyRequestQueue.getInstance(RuntimeEnvironment.getApplication());
        VolleyRequestQueue.destroyInstance();
        home();
    }

    /** Open (installed) before install (APK downloaded) before download, in both adapters. */
    @Test
    public void adaptersShowOpenBeforeInstallBeforeDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Downloaded APKs are looked for here; alpha and beta get a stub APK, and alpha is also
        // installed.
        File dir = new File(Environment.getExternalStorageDirectory(), "jalvatia/download");
        dir.mkdirs();
        List<RecommendAppItem> apps = new ArrayList<RecommendAppItem>();
        for (String pkg : List.of("com.example.alpha", "com.example.beta", "com.example.gamma", "com.example.delta")) {
            apps.add(new JsonParser().parse(app(pkg), RecommendAppItem.class));
            if (pkg.endsWith("alpha") || pkg.endsWith("beta")) {
                Files.copy(Path.of("stubs/apk", pkg + ".apk"), new File(dir, pkg + ".apk").toPath());
            }
        }
        // After this, alpha is installed and downloaded (open), beta is only downloaded (install),
        // and gamma and delta have neither (download).
        install(context, "com.example.alpha");

        BoardListAdapter board = new BoardListAdapter(context, apps);
        // A null convertView makes each adapter inflate a fresh row.
        View boardRow = board.getView(0, null, null);
        List<DoubleBoardItemView> cards = all(boardRow, DoubleBoardItemView.class);
        // Board rows hold two cards each, so row 1's first card is gamma and the three cards are
        // alpha, beta and gamma.
        cards.add(all(board.getView(1, null, null), DoubleBoardItemView.class).get(0));
        List<String> states = new ArrayList<String>();
        for (DoubleBoardItemView card : cards) {
            states.add(((TextView) card.getDownloadView().getChildAt(1)).getText().toString());
        }
        // On this test's default screen the more adapter's first row gives three cells: alpha,
        // beta and gamma.
        MoreListAdapter more = new MoreListAdapter(context, apps);
        View moreRow = more.getView(0, null, null);
        for (HorizontalGridItemView cell : all(moreRow, HorizontalGridItemView.class)) {
            states.add(cell.getDownloadText().getText().toString());
        }
        assertEquals(List.of("打开", "安装", "下载", "打开", "安装", "下载"), states);

        // A row recycled from one that showed a download's progress shows its new app's state.
        TextView boardText = (TextView) cards.get(0).getDownloadView().getChildAt(1);
        // Leaves a progress text in the row before reusing it, so the check proves that getView
        // rewrites the state instead of keeping the old text.
        boardText.setText("42%");
        // Passing the used row as convertView rebinds it to position 1, whose first app has
        // neither an APK nor an install, so it must read "下载".
        board.getView(1, boardRow, null);
        TextView moreText = all(moreRow, HorizontalGridItemView.class).get(0).getDownloadText();
        moreText.setText("42%");
        more.getView(1, moreRow, null);
        assertEquals(List.of("下载", "下载"), List.of(boardText.getText().toString(), moreText.getText().toString()));
    }

    /**
     * Builds the minimal app JSON the parser needs: package name, detail url and the APK download
     * url.
     */
    private static String app(String pkg) {
        return "{\"packname\":\"" + pkg + "\",\"url\":\"" + HOST + "app/?id=1\",\"downurl\":\"http://m.recommend.example/apk/"
                + pkg + ".apk\"}";
    }

    /**
     * Throws on an empty list; the test calls it only after at least one request has been
     * recorded.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
