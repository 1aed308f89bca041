package com.example.videoplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.apiserver.ApiServer;
import com.example.videoplayer.fragment.CategoryFragment;
import com.example.videoplayer.fragment.HomeFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import okhttp3.Dispatcher;

public class CategoryTest extends AppTestBase {
    private static ApiServer bigServer;

    /** The stand-in's data plus 30 older comedies "喜剧01".."喜剧30" (type 7, channel 电影: 36 in all). */
    private static void useBigServer() throws Exception {
        if (bigServer == null) {
            JsonObject data = standInData();
            JsonArray videos = data.getAsJsonArray("videos");
            for (int n = 1; n <= 30; n++) {
                JsonObject v = new JsonObject();
                // Ids 3001 to 3030, times and hits rising with n, so both newest-first and
                // hottest-first order run from 喜剧30 down to 喜剧01 among the comedies.
                v.addProperty("id", 3000 + n);
                v.addProperty("name", String.format("喜剧%02d", n));
                v.addProperty("typeId", 7);
                v.addProperty("time", 1600000000 + n);
                v.addProperty("hits", n);
                videos.add(v);
            }
            bigServer = serverWith(data);
        }
        pointAppAt(bigServer.getBaseUrl());
    }

    /** A front to the stand-in at target that answers each call only after a permit is released. */
    private static HttpServer heldFront(String target, Semaphore pass) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so one request blocked on a permit does
        // not stop the others from arriving and waiting too.
        front.setExecutor(Executors.newCachedThreadPool());
        front.createContext("/", ex -> {
            try {
                // Each request takes one permit, so one release() lets exactly one held request
                // through, oldest waiter or not.
                pass.acquire();
                HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI().toString().substring(1)).openConnection();
                byte[] body = c.getInputStream().readAllBytes();
                // Passes the real status and the exact body length back to the app.
                ex.sendResponseHeaders(c.getResponseCode(), body.length);
                ex.getResponseBody().write(body);
            } catch (InterruptedException e) {
                // Interruption becomes an IOException, the checked type the handler may throw; the
                // finally still closes the exchange.
                throw new IOException(e);
            } finally {
                // Closing ends the exchange on every path, so the app's call never waits on an
                // open connection.
                ex.close();
            }
        });
        front.start();
        return front;
    }

    /**
     * Comedy titles counted down from `from` to `to`, both included and two-digit padded:
     * comedies(30, 13) gives the 18 titles 喜剧30 to 喜剧13.
     */
    private static List<String> comedies(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int n = from; n >= to; n--) out.add(String.format("喜剧%02d", n));
        return out;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    private static final List<String> MOVIES_NEWEST = asList("开心假日", "铁拳行动", "雨夜追凶", "星际归途", "边城风云", "笑林小子");
    private static final List<String> MOVIES_HOT = asList("星际归途", "铁拳行动", "边城风云", "雨夜追凶", "开心假日", "笑林小子");

    /**
     * Starts the filtered list through its whole start-up, passing typeId and title as intent
     * extras.
     */
    private static CategoryListActivity openList(int typeId, String title) {
        return Robolectric.buildActivity(CategoryListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class).putExtra("typeId", typeId).putExtra("title", title)).setup().get();
    }

    /**
     * Keeps polling while the adapter still holds an earlier filter's result or is still loading;
     * the base helper fails the test after ten seconds.
     */
    private static void waitForList(RecyclerView rv, List<String> expected) {
        waitUntil(() -> rv.getAdapter().getItemCount() == expected.size() && itemTexts(rv, R.id.tv_title).equals(expected));
    }

    @Test
    public void channelPageShowsTabsSectionsAndOpensTheList() {
        MainActivity a = launchMain();
        // Index 1 of the default bar opens the 电视剧 channel page.
        a.handleDefaultNavClick(1);
        Fragment f = shownFragment(a);
        assertTrue(f instanceof CategoryFragment);
        View v = f.requireView();
        assertEquals("电视剧", text(v, R.id.tv_channel_name));
        ViewGroup tabs = v.findViewById(R.id.ll_category_tabs);
        ViewGroup content = v.findViewById(R.id.ll_content);
        // Expected titles per section: the recommended section first, then one per sub-type, in
        // tab order.
        List<List<String>> lists = asList(asList("长河之上", "首尔恋曲", "夜色追踪", "青春日记"),
                asList("青春日记", "长河之上"), asList("首尔恋曲"), asList("夜色追踪"));
        // Content alternates header and list, so child 2i is section i's header and child 2i+1 its
        // list; eight children make four sections. The wait also checks item counts because each
        // section's list loads by its own request.
        waitUntil(() -> content.getChildCount() == 8
                && itemTexts((RecyclerView) content.getChildAt(7), R.id.tv_title).size() == 1
                && itemTexts((RecyclerView) content.getChildAt(1), R.id.tv_title).size() == 4
                && itemTexts((RecyclerView) content.getChildAt(3), R.id.tv_title).size() == 2);
        assertEquals(View.VISIBLE, v.findViewById(R.id.hsv_categories).getVisibility());
        assertEquals(asList("推荐", "国产剧", "韩剧", "美剧"), childTexts(tabs));
        String[] headers = {"热播推荐", "国产剧", "韩剧", "美剧"};
        for (int i = 0; i < 4; i++) {
            assertEquals(headers[i], text(content.getChildAt(2 * i), R.id.tv_type_name));
            assertEquals(lists.get(i), itemTexts((RecyclerView) content.getChildAt(2 * i + 1), R.id.tv_title));
        }

        // Choosing the 韩剧 tab leaves only that section's header and list.
        tabs.getChildAt(2).performClick();
        assertEquals(2, content.getChildCount());
        assertEquals("韩剧", text(content.getChildAt(0), R.id.tv_type_name));
        waitForList((RecyclerView) content.getChildAt(1), asList("首尔恋曲"));
        // Opening an item passes its id to the detail screen, here 1008 for 首尔恋曲.
        assertOpens(clickAndNext(a, itemView((RecyclerView) content.getChildAt(1), 0)), VideoDetailActivity.class, "video_id", 1008);
        // The 推荐 tab, index 0, brings all four sections back.
        tabs.getChildAt(0).performClick();
        assertEquals(8, content.getChildCount());

        // Child 2 is the 国产剧 header; clicking it opens the full list for sub-type 12 under that
        // title.
        Intent list = clickAndNext(a, content.getChildAt(2));
        assertOpens(list, CategoryListActivity.class, "typeId", 12);
        assertEquals("国产剧", list.getStringExtra("title"));
        CategoryListActivity l = Robolectric.buildActivity(CategoryListActivity.class, list).setup().get();
        assertEquals("国产剧", text(l, R.id.tv_title));
        waitForList(l.findViewById(R.id.rv_videos), asList("青春日记", "长河之上"));
        // A list opened for a sub-type shows no sub-category row.
        assertEquals(View.GONE, l.findViewById(R.id.ll_sub_category_section).getVisibility());

        ViewGroup bar = a.findViewById(R.id.bottom_nav);
        // Waits until the five-entry bar is built before going back, so the back step finds the
        // home page to return to.
        waitUntil(() -> bar.getChildCount() == 5);
        v.findViewById(R.id.iv_back).performClick();
        assertTrue(shownFragment(a) instanceof HomeFragment);
    }

    @Test
    public void filteredListSwitchesChannelsSortsAndFilters() {
        CategoryListActivity a = openList(2, "电视剧");
        RecyclerView rv = a.findViewById(R.id.rv_videos);
        ViewGroup subTypes = a.findViewById(R.id.ll_sub_categories);
        assertEquals("电视剧", text(a, R.id.tv_title));
        // Default order is newest first; the sort and filter clicks below each reload the list
        // from the server.
        waitForList(rv, asList("青春日记", "长河之上", "首尔恋曲", "夜色追踪"));
        waitUntil(() -> subTypes.getChildCount() == 4);
        assertEquals(asList("类型", "国产剧", "韩剧", "美剧"), childTexts(subTypes));

        a.findViewById(R.id.tv_sort_hot).performClick();
        waitForList(rv, asList("长河之上", "首尔恋曲", "夜色追踪", "青春日记"));
        a.findViewById(R.id.tv_sort_score).performClick();
        waitForList(rv, asList("长河之上", "夜色追踪", "首尔恋曲", "青春日记"));
        // Sub-type index 1 is 国产剧; the score order chosen before it still applies to the narrowed
        // list.
        subTypes.getChildAt(1).performClick();
        waitForList(rv, asList("长河之上", "青春日记"));

        // Switching channel rebuilds the sub-type row for movies, and the list holds all six
        // movies, so the earlier 国产剧 choice does not narrow it.
        a.findViewById(R.id.tv_channel_dianying).performClick();
        assertEquals("电影", text(a, R.id.tv_title));
        waitForList(rv, MOVIES_HOT);
        waitUntil(() -> childTexts(subTypes).equals(asList("类型", "动作片", "喜剧片", "科幻片")));
        a.findViewById(R.id.tv_area_2).performClick();
        waitForList(rv, asList("边城风云", "雨夜追凶"));
        // Year and area filters combine: area 2 plus year 5 leave one movie, and year_all lifts
        // only the year filter.
        a.findViewById(R.id.tv_year_5).performClick();
        waitForList(rv, asList("雨夜追凶"));
        a.findViewById(R.id.tv_year_all).performClick();
        waitForList(rv, asList("边城风云", "雨夜追凶"));
        ((ViewGroup) a.findViewById(R.id.ll_letters)).getChildAt(2).performClick();
        // The letter button at index 2 narrows the area-2 result further, to 边城风云, whose detail id
        // is 1014.
        waitForList(rv, asList("边城风云"));
        assertOpens(clickAndNext(a, itemView(rv, 0)), VideoDetailActivity.class, "video_id", 1014);
    }

    @Test
    public void filtersCombineResetAndCollapseIntoASummary() throws Exception {
        CategoryListActivity a = openList(1, "电影");
        RecyclerView rv = a.findViewById(R.id.rv_videos);
        ViewGroup subTypes = a.findViewById(R.id.ll_sub_categories);
        waitForList(rv, MOVIES_NEWEST);
        waitUntil(() -> subTypes.getChildCount() == 4);
        a.findViewById(R.id.tv_sort_hot).performClick();
        waitForList(rv, MOVIES_HOT);
        a.findViewById(R.id.tv_area_1).performClick();
        waitForList(rv, asList("铁拳行动", "开心假日"));
        // Sub-type index 2 is 喜剧片 in the movie row; with area 1 only 开心假日 matches, and index 0,
        // "类型", lifts the sub-type filter again.
        subTypes.getChildAt(2).performClick();
        waitForList(rv, asList("开心假日"));
        subTypes.getChildAt(0).performClick();
        waitForList(rv, asList("铁拳行动", "开心假日"));
        a.findViewById(R.id.tv_area_all).performClick();
        waitForList(rv, MOVIES_HOT);
        a.findViewById(R.id.tv_year_14).performClick();
        waitForList(rv, asList("笑林小子"));
        // The 精选 channel hides the sub-type row and shows 14 items.
        a.findViewById(R.id.tv_channel_jingxuan).performClick();
        assertEquals("精选", text(a, R.id.tv_title));
        assertEquals(View.GONE, a.findViewById(R.id.ll_sub_category_section).getVisibility());
        waitUntil(() -> rv.getAdapter().getItemCount() == 14);
        assertEquals("长河之上", itemTexts(rv, R.id.tv_title).get(0));

        useBigServer();
        a = openList(1, "电影");
        RecyclerView big = a.findViewById(R.id.rv_videos);
        // The first page holds 24 items: the six movies plus the 18 newest comedies, 喜剧30 to 喜剧13.
        waitForList(big, concat(MOVIES_NEWEST, comedies(30, 13)));
        // Scrolling 3000 px down reaches the end of the list and loads the next page, bringing the
        // total to all 36.
        big.scrollBy(0, 3000);
        waitForList(big, concat(MOVIES_NEWEST, comedies(30, 1)));
        TextView summary = a.findViewById(R.id.tv_filter_summary);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals("按最新", summary.getText().toString());
        // A new sort starts again from a first page of 24, headed by the hottest movie.
        a.findViewById(R.id.tv_sort_hot).performClick();
        waitUntil(() -> big.getAdapter().getItemCount() == 24 && itemTexts(big, R.id.tv_title).get(0).equals("星际归途"));
        assertEquals("按最热", summary.getText().toString());
    }

    @Test
    public void lateAnswersOfAnEarlierFilterAreDropped() throws Exception {
        useBigServer();
        // No permits at the start, so every call through the front waits until a release.
        Semaphore pass = new Semaphore(0);
        HttpServer front = heldFront(bigServer.getBaseUrl(), pass);
        String held = "http://127.0.0.1:" + front.getAddress().getPort() + "/";
        try {
            CategoryListActivity a = openList(1, "电影");
            RecyclerView rv = a.findViewById(R.id.rv_videos);
            waitForList(rv, concat(MOVIES_NEWEST, comedies(30, 13)));
            pointAppAt(held);
            // Taken while the app points at the front, so it is the dispatcher carrying the held
            // call even after the app is pointed back.
            Dispatcher heldCalls = apiCalls();
            a.findViewById(R.id.tv_area_1).performClick();
            pointAppAt(bigServer.getBaseUrl());
            a.findViewById(R.id.tv_area_2).performClick();
            waitForList(rv, asList("雨夜追凶", "边城风云"));
            // Lets the older area-1 answer arrive only after the area-2 list is shown.
            pass.release();
            waitUntil(() -> heldCalls.runningCallsCount() == 0);
            settle();
            // The list still shows the area-2 result, so the late area-1 answer was not applied.
            assertEquals(asList("雨夜追凶", "边城风云"), itemTexts(rv, R.id.tv_title));

            a.findViewById(R.id.tv_area_all).performClick();
            waitForList(rv, concat(MOVIES_NEWEST, comedies(30, 13)));
            pointAppAt(held);
            Dispatcher heldPage = apiCalls();
            // The next-page request goes through the front and is held there, as the single
            // running call confirms.
            rv.scrollBy(0, 3000);
            assertEquals(1, heldPage.runningCallsCount());
            pointAppAt(bigServer.getBaseUrl());
            a.findViewById(R.id.tv_sort_hot).performClick();
            waitUntil(() -> rv.getAdapter().getItemCount() == 24 && itemTexts(rv, R.id.tv_title).get(0).equals("星际归途"));
            pass.release();
            waitUntil(() -> heldPage.runningCallsCount() == 0);
            settle();
            // Still 24 items: the late page of the old newest order was not appended to the hot
            // list.
            assertEquals(24, rv.getAdapter().getItemCount());
        } finally {
            // Frees any handler thread still waiting so stopping the front does not leave it
            // blocked; stop(0) does not wait for exchanges to finish.
            pass.release(10);
            front.stop(0);
        }
    }

    @Test
    public void leavingTheChannelPageBeforeItsColumnsAnswerIsSafe() throws Exception {
        MainActivity a = launchMain();
        // Lets the home page's own start-up calls finish, so only the channel page's calls are
        // pending after it.
        settle();
        a.handleDefaultNavClick(1);
        a.getSupportFragmentManager().executePendingTransactions();
        // Going back right after the page opens leaves its column requests unanswered while the
        // page is gone.
        a.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(shownFragment(a) instanceof HomeFragment);

        // Nothing listens on this port, so the channel page's request fails after the page has
        // been left, covering the failure path as well.
        pointAppAt(closedUrl());
        a.handleDefaultNavClick(2);
        a.getSupportFragmentManager().executePendingTransactions();
        a.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(shownFragment(a) instanceof HomeFragment);
    }

    @Test
    public void categoryGridShowsTheNewestOfOneType() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("typeId", 1).putExtra("title", "电影");
        CategoryActivity a = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        assertEquals("电影", text(a, R.id.tv_title));
        RecyclerView rv = a.findViewById(R.id.rv_videos);
        waitForList(rv, MOVIES_NEWEST);
        Intent detail = clickAndNext(a, itemView(rv, 0));
        assertOpens(detail, VideoDetailActivity.class, "video_id", 1003);
        assertEquals("开心假日", detail.getStringExtra("videoTitle"));
        assertEquals("7.2", detail.getStringExtra("rating"));
        assertEquals("喜剧片", detail.getStringExtra("category"));

        useBigServer();
        CategoryActivity big = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        waitForList(big.findViewById(R.id.rv_videos), concat(MOVIES_NEWEST, comedies(30, 17)));
    }

    @Test
    public void unreachableServerShowsFailuresAndTheFallbackBarStillWorks() {
        // Port 1 on loopback refuses connections, so every API call fails.
        pointAppAt("http://127.0.0.1:1/");
        MainActivity a = launchMain();
        ViewGroup bar = a.findViewById(R.id.bottom_nav);
        waitUntil(() -> bar.getChildCount() == 5);
        // With no answer from the server, the bar falls back to these five fixed entries.
        assertEquals(asList("首页", "电视剧", "电影", "短剧", "明星"), childTexts(bar));
        bar.getChildAt(2).performClick();
        View v = shownFragment(a).requireView();
        assertEquals("电影", text(v, R.id.tv_channel_name));
        waitUntil(() -> "加载栏目失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, v.findViewById(R.id.hsv_categories).getVisibility());
        // After the failure the tab row is hidden and no section is added.
        assertEquals(0, ((ViewGroup) v.findViewById(R.id.ll_content)).getChildCount());

        bar.getChildAt(0).performClick();
        assertTrue(shownFragment(a) instanceof HomeFragment);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("typeId", 1);
        CategoryActivity grid = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        waitUntil(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) grid.findViewById(R.id.rv_videos)).getAdapter().getItemCount());
        // Clears the grid's toast, so the next wait only passes on a toast raised by the list.
        ShadowToast.reset();
        CategoryListActivity list = openList(2, "电视剧");
        waitUntil(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, list.findViewById(R.id.ll_sub_category_section).getVisibility());
    }
}
