/*
 * Tests the short-drama browse page inside the main screen, the short-drama list and search
 * screens, and failure handling. browse() starts the main activity with the fragment extra
 * "duanju", so that page is the one shown. waitForGrid waits until the grid's leading rows show
 * the given titles in order. The tests tap type tabs, genre tags, sort buttons and results, and
 * check the grid, the highlight colour and the player intent. Some taps are made while an earlier
 * page is still loading. The last tests check that screens closed before their answers arrive do
 * not crash, and that with no server they show empty lists and the network failure toast.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ShortDramaBrowseTest extends AppTestBase {
    private static MainActivity browse() {
        return launchMain(new Intent().putExtra("fragment", "duanju").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Only as many leading rows as titles are given are compared, and the grid may hold more. The
     * child-count check keeps subList within range.
     */
    private static void waitForGrid(RecyclerView rv, String... firstTitles) {
        waitUntil(() -> rv.getChildCount() >= firstTitles.length
                && childTexts(rv, R.id.tv_title).subList(0, firstTitles.length).equals(Arrays.asList(firstTitles)));
    }

    @Test
    public void browseFiltersByTypeTabAndGenreTag() {
        MainActivity a = browse();
        ViewGroup tabs = a.findViewById(R.id.ll_nav_container);
        ViewGroup tags = a.findViewById(R.id.ll_class_container);
        RecyclerView rv = a.findViewById(R.id.rv_videos);
        waitUntil(() -> tabs.getChildCount() == 4);
        assertEquals(Arrays.asList("推荐", "甜宠", "逆袭", "古装"), childTexts(tabs));
        // The tag row has 38 entries, and its first is the default tag.
        assertEquals(38, tags.getChildCount());
        assertEquals("精选", ((TextView) tags.getChildAt(0)).getText().toString());
        waitForGrid(rv, "宫墙柳", "重生之我是大小姐", "总裁的契约甜妻", "逆袭之路", "闪婚老公是首富", "战神归来");
        assertEquals(11, rv.getAdapter().getItemCount());

        tabs.getChildAt(2).performClick();
        waitForGrid(rv, "重生之我是大小姐", "逆袭之路", "战神归来", "神医下山", "末世求生");
        assertEquals(5, rv.getAdapter().getItemCount());

        // Tag 16 filters the current tab to 3 titles and turns orange. A second tap deselects it,
        // restores the 5 titles and marks tag 0 again.
        TextView shuang = (TextView) tags.getChildAt(16);
        assertEquals("爽剧", shuang.getText().toString());
        shuang.performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        waitForGrid(rv, "逆袭之路", "战神归来", "神医下山");
        assertEquals(ContextCompat.getColor(a, R.color.orange_500), shuang.getCurrentTextColor());
        shuang.performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 5);
        assertEquals(ContextCompat.getColor(a, R.color.orange_500), ((TextView) tags.getChildAt(0)).getCurrentTextColor());

        rv.getChildAt(0).performClick();
        assertEquals(2003, next(a, ShortDramaPlayerActivity.class).getIntExtra("video_id", 0));

        // A genre tapped while the new tab's first page is still loading: only the genre's (empty) page shows.
        tabs.getChildAt(3).performClick();
        shuang.performClick();
        settle();
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void browseContinueWatchingBannerResumesLatestHistory() {
        // One history record is stored before launch, with zero-based episodeIndex 1 of 4 and
        // progress 42000 ms. The banner therefore shows 42 seconds and episode 2/4.
        storeWatchHistoryJson("[{\"videoId\":2005,\"title\":\"宫墙柳\",\"coverUrl\":\"\",\"episodeIndex\":1,"
                + "\"totalEpisodes\":4,\"progress\":42000,\"timestamp\":2}]");
        MainActivity a = browse();
        View banner = a.findViewById(R.id.fl_continue_watch);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("宫墙柳", text(a, R.id.tv_cw_title));
        assertEquals("已观看 42秒 · 第2/4集", text(a, R.id.tv_cw_progress));

        // Tapping resume hides the banner and passes the stored episode index and progress
        // unchanged to the player.
        a.findViewById(R.id.tv_cw_btn).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        Intent i = next(a, ShortDramaPlayerActivity.class);
        assertEquals(2005, i.getIntExtra("video_id", 0));
        assertEquals(1, i.getIntExtra("resume_episode", -1));
        assertEquals(42000L, i.getLongExtra("resume_progress", -1));
    }

    @Test
    public void listFromHomeSortsByNewestHottestAndScore() {
        MainActivity main = launchMain();
        // The home page's short-drama link opens the list screen in its default newest order.
        main.findViewById(R.id.tv_short_drama_more).performClick();
        ShortDramaListActivity a = launchNext(main, ShortDramaListActivity.class);
        assertEquals("短剧", text(a, R.id.tv_title));
        RecyclerView rv = a.findViewById(R.id.rv_videos);
        waitForGrid(rv, "总裁的契约甜妻", "末世求生", "逆袭之路", "闪婚老公是首富", "重生之我是大小姐", "替嫁千金");
        assertEquals(11, rv.getAdapter().getItemCount());

        TextView hot = a.findViewById(R.id.tv_sort_hot);
        hot.performClick();
        waitForGrid(rv, "宫墙柳", "重生之我是大小姐", "总裁的契约甜妻", "逆袭之路", "闪婚老公是首富", "战神归来");
        assertEquals(ContextCompat.getColor(a, R.color.orange_500), hot.getCurrentTextColor());
        // Score tapped while the newest sort's first page is still loading: only the score page shows.
        a.findViewById(R.id.tv_sort_new).performClick();
        a.findViewById(R.id.tv_sort_score).performClick();
        waitForGrid(rv, "宫墙柳", "重生之我是大小姐", "总裁的契约甜妻", "女帝重生", "逆袭之路", "闪婚老公是首富");
        settle();
        assertEquals(11, rv.getAdapter().getItemCount());

        // Child 3 in the score order is expected to open video 2011.
        rv.getChildAt(3).performClick();
        assertEquals(2011, next(a, ShortDramaPlayerActivity.class).getIntExtra("video_id", 0));
    }

    @Test
    public void searchFromBrowseShowsMatchesAndFallsBackToRecommendations() {
        MainActivity main = browse();
        ((TextView) main.findViewById(R.id.et_search)).setText("林晓");
        main.findViewById(R.id.tv_search_button).performClick();
        Intent open = next(main, ShortDramaSearchActivity.class);
        assertEquals("林晓", open.getStringExtra("keyword"));
        ShortDramaSearchActivity a = Robolectric.buildActivity(ShortDramaSearchActivity.class, open).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_search_result);
        TextView title = a.findViewById(R.id.tv_result_title);
        waitUntil(() -> rv.getAdapter().getItemCount() == 3 && rv.getChildCount() > 0);
        assertEquals("检索结果如下：", title.getText().toString());
        View row = rv.getChildAt(0);
        assertEquals("总裁的契约甜妻", text(row, R.id.tv_title));
        // The info line joins the type, the genres and the year with " · ".
        assertEquals("甜宠 · 甜宠,都市,爱情 · 2025", text(row, R.id.tv_info));
        assertEquals("全4集", text(row, R.id.tv_remarks));
        assertEquals("一纸契约，让平凡女孩与冷面总裁绑在了一起。", text(row, R.id.tv_blurb));
        assertEquals("重生之我是大小姐", text(rv.getChildAt(1), R.id.tv_title));
        row.performClick();
        assertEquals(2001, next(a, ShortDramaPlayerActivity.class).getIntExtra("video_id", 0));

        ((TextView) a.findViewById(R.id.et_search)).setText("无此短剧");
        a.findViewById(R.id.iv_search).performClick();
        waitUntil(() -> title.getText().toString().equals("为你推荐"));
        assertEquals(6, rv.getAdapter().getItemCount());
        waitForGrid(rv, "宫墙柳", "重生之我是大小姐");
    }

    @Test
    public void leavingBrowseBeforeItsAnswersArriveDoesNotCrash() throws Exception {
        Intent duanju = new Intent().putExtra("fragment", "duanju");
        // The screen is never resumed and is destroyed before settle runs.
        Robolectric.buildActivity(MainActivity.class, duanju).create().start().stop().destroy();
        settle(); // the tab list arrives after the screen is gone

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, duanju).setup();
        ViewGroup tabs = c.get().findViewById(R.id.ll_nav_container);
        waitUntil(() -> tabs.getChildCount() == 4);
        settle();
        // After the tabs load, the server is closed before the tab tap, so that tab's page request
        // fails.
        pointAppAt(closedUrl());
        tabs.getChildAt(1).performClick();
        c.pause().stop().destroy();
        settle(); // the page request fails after the screen is gone

        // The closed URL set above is still in effect for this third launch.
        Robolectric.buildActivity(MainActivity.class, duanju).create().start().stop().destroy();
        settle(); // the tab list fails after the screen is gone
    }

    @Test
    public void unreachableServerShowsErrorsAndEmptyScreens() throws Exception {
        pointAppAt(closedUrl());

        // With the closed URL, the list load fails with the network toast and the grid stays
        // empty.
        ShortDramaListActivity list = Robolectric.buildActivity(ShortDramaListActivity.class,
                new Intent().putExtra("typeId", 102).putExtra("title", "逆袭")).setup().get();
        waitUntil(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.rv_videos)).getAdapter().getItemCount());

        // The toast is reset so the next wait sees the search screen's own toast, not the one left
        // by the list.
        ShadowToast.reset();
        ShortDramaSearchActivity search = Robolectric.buildActivity(ShortDramaSearchActivity.class,
                new Intent().putExtra("keyword", "林晓")).setup().get();
        waitUntil(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("为你推荐", text(search, R.id.tv_result_title));
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.rv_search_result)).getAdapter().getItemCount());
    }
}
