/*
 * Exercises the Mine page and the help, about and web screens reached from it. openMine starts the
 * main activity with the showMine extra, so the Mine page is the one shown. The tests wait for
 * server-backed lists or config to arrive, then click rows. They check which activity each click
 * starts, or which toast appears for rows that only show a message. The about screen's name and
 * version follow the AppConfigManager singleton, so that test checks both the built-in values and
 * the fetched ones.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.model.NavItem;
import com.example.videoplayer.network.RetrofitClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MineHelpTest extends AppTestBase {

    private static Activity openMine() {
        return launchMain(new Intent().putExtra("showMine", true));
    }

    @Test
    public void mineShowsGuessGridAndRowsOpenTheirScreens() {
        Activity main = openMine();
        RecyclerView rv = main.findViewById(R.id.rv_guess);
        waitUntil(() -> rv.getAdapter().getItemCount() == 4);
        List<String> names = shownItemTexts(rv, R.id.tv_title);
        // Titles are compared as sets, so only which titles appear is checked, not their order.
        assertEquals(new HashSet<>(Arrays.asList("铁拳行动", "星际归途", "长河之上", "欢乐大本营")), new HashSet<>(names));

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = next(main, VideoDetailActivity.class);
        // ids and byId are parallel arrays that map each title to its video id, so the click on
        // whichever title comes first can be checked. For example, if names.get(0) is the third
        // title, index 2 picks 1006.
        int[] ids = {1001, 1004, 1006, 1012};
        String[] byId = {"铁拳行动", "星际归途", "长河之上", "欢乐大本营"};
        assertEquals(ids[Arrays.asList(byId).indexOf(names.get(0))], detail.getIntExtra("video_id", 0));

        main.findViewById(R.id.ll_history).performClick();
        next(main, HistoryActivity.class);
        main.findViewById(R.id.ll_help).performClick();
        next(main, HelpCenterActivity.class);
        main.findViewById(R.id.ll_about).performClick();
        next(main, AboutActivity.class);
        main.findViewById(R.id.ll_favorite).performClick();
        // These two rows start no screen, so the latest toast text is checked instead.
        assertEquals("收藏功能开发中", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.ll_setting).performClick();
        assertEquals("设置功能开发中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpCenterListsTitlesAndDetailShowsArticle() {
        Activity main = openMine();
        main.findViewById(R.id.ll_help).performClick();
        Activity help = launchNext(main, HelpCenterActivity.class);
        RecyclerView rv = help.findViewById(R.id.rv_help_list);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("视频无法播放怎么办？", "如何查看观看记录？", "如何反馈问题？"), shownItemTexts(rv, R.id.tv_article_title));

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity detail = launchNext(help, HelpDetailActivity.class);
        assertEquals("如何查看观看记录？", text(detail, R.id.tv_title));
        // The title is set at once from the intent extra, while the content arrives later from the
        // server, so only the content is waited for.
        waitUntil(() -> text(detail, R.id.tv_content).length() > 0);
        assertEquals("进入我的 → 观看记录即可查看和继续观看短剧。", text(detail, R.id.tv_content).trim());
    }

    @Test
    public void helpArticleMissingOnServerLeavesContentEmpty() {
        // Article 99 is expected not to exist on the test server. The title still shows from the
        // extra, while the content stays empty.
        Activity missing = Robolectric.buildActivity(HelpDetailActivity.class, new Intent()
                .putExtra("articleId", 99).putExtra("title", "旧文章")).setup().get();
        settle();
        assertEquals("旧文章", text(missing, R.id.tv_title));
        assertEquals("", text(missing, R.id.tv_content));
    }

    @Test
    public void aboutShowsNameAndVersionFromConfig() {
        // Launched before any config has been fetched, the screen shows the built-in name and
        // version.
        Activity before = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("视频APP", text(before, R.id.tv_title));
        assertEquals("版本 1.0.0", text(before, R.id.tv_version));

        Activity main = openMine();
        // Waiting on the singleton's app name makes sure the fetched config is in place before the
        // about screen reads it.
        waitUntil(() -> "影视大全".equals(AppConfigManager.getInstance().getAppName()));
        main.findViewById(R.id.ll_about).performClick();
        Activity about = launchNext(main, AboutActivity.class);
        assertEquals("影视大全", text(about, R.id.tv_title));
        assertEquals("版本 1.2.0", text(about, R.id.tv_version));
    }

    @Test
    public void webviewRouteLoadsUrlAndShowsTitle() throws Exception {
        Activity main = openMine();
        // The menu is fetched synchronously with execute(), so one of its items can be passed
        // straight to routeByType.
        List<NavItem> menu = RetrofitClient.getApiService()
                .getBottomNavigationList(1).execute().body().getData();
        // Index 7 is expected to be the web entry, and routeByType returns true when it handles an
        // item.
        NavItem site = menu.get(7);
        assertTrue(BottomNavHelper.routeByType((MainActivity) main, site));
        Activity web = launchNext(main, WebViewActivity.class);
        assertEquals("官网", text(web, R.id.tv_web_title));
        assertEquals("https://www.example.com/", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
