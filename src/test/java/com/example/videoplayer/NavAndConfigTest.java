/*
 * Covers the bottom navigation bar, the routing of menu items by BottomNavHelper.routeByType, and
 * the config and base-URL handling of AppConfigManager and RetrofitClient. Menu items come either
 * from the test server through the API service or from item(), which builds them from JSON with
 * Gson. item() lets routing be checked for types and actions the server does not send. The config
 * tests load the server config into the singleton, rebuild the singleton to read what was kept,
 * and check the defaults for absent or null fields and how image URLs are resolved. The last two
 * tests check how RetrofitClient picks its base URL: the config host first, else a list of hosts
 * walked in order with wrap-around.
 */
package com.example.videoplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.example.videoplayer.fragment.CategoryFragment;
import com.example.videoplayer.fragment.HomeFragment;
import com.example.videoplayer.fragment.MineFragment;
import com.example.videoplayer.fragment.StarFragment;
import com.example.videoplayer.model.NavItem;
import com.example.videoplayer.network.RetrofitClient;
import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class NavAndConfigTest extends AppTestBase {

    /**
     * Builds a NavItem with any type and action, and name "x". The two strings are placed into the
     * JSON unescaped, so they must not contain quotes.
     */
    private static NavItem item(String type, String action) {
        return new Gson().fromJson("{\"name\":\"x\",\"type\":\"" + type + "\",\"action\":\"" + action + "\"}", NavItem.class);
    }

    /**
     * Reads the client's current base URL; as the expected values show, it ends with a slash.
     */
    private static String base() {
        return RetrofitClient.getClient().baseUrl().toString();
    }

    @Test
    public void bottomBarShowsServerMenuAndRoutesEachItem() {
        MainActivity a = launchMain();
        CustomBottomNavBar bar = a.findViewById(R.id.bottom_nav);
        // Waits until the bar shows the server's five labels rather than whatever it showed first.
        waitUntil(() -> childTexts(bar).equals(asList("首页", "电视剧", "专题", "短剧", "我的")));
        bar.getChildAt(1).performClick();
        Intent tv = next(a, CategoryListActivity.class);
        assertEquals(2, tv.getIntExtra("typeId", 0));
        assertEquals("电视剧", tv.getStringExtra("title"));
        bar.getChildAt(2).performClick();
        // The topic entry opens the special screen without a specialId extra.
        assertFalse(next(a, SpecialActivity.class).hasExtra("specialId"));
        bar.getChildAt(3).performClick();
        next(a, ShortDramaHomeActivity.class);
        bar.getChildAt(4).performClick();
        // The Mine entry switches fragments inside the main screen instead of starting an
        // activity, and the bar marks index 4 as selected.
        assertTrue(shownFragment(a) instanceof MineFragment);
        assertEquals(4, bar.getSelectedIndex());
        bar.getChildAt(0).performClick();
        assertTrue(shownFragment(a) instanceof HomeFragment);
    }

    @Test
    public void routeByTypeHandlesItemsBeyondTheBarAndOtherHosts() throws Exception {
        List<NavItem> menu = RetrofitClient.getApiService().getBottomNavigationList(1).execute().body().getData();
        MainActivity a = launchMain();
        // Menu items 5 to 7 lie beyond the five the bar shows: 5 opens the rank screen, 6 shows
        // the Mine fragment and 7 opens the web view.
        assertTrue(BottomNavHelper.routeByType(a, menu.get(5)));
        Intent rank = next(a, RankActivity.class);
        BottomNavHelper.routeByType(a, menu.get(6));
        assertTrue(shownFragment(a) instanceof MineFragment);
        BottomNavHelper.routeByType(a, menu.get(7));
        Intent web = next(a, WebViewActivity.class);
        assertEquals("https://www.example.com/", web.getStringExtra("url"));
        assertEquals("官网", web.getStringExtra("title"));
        // A non-numeric category action falls back to typeId 1, while a numeric special action
        // such as "302" becomes the specialId extra.
        BottomNavHelper.routeByType(a, item("category", "abc"));
        assertEquals(1, next(a, CategoryListActivity.class).getIntExtra("typeId", 0));
        BottomNavHelper.routeByType(a, item("special", "302"));
        assertEquals(302, next(a, SpecialActivity.class).getIntExtra("specialId", 0));
        // An unknown type is not handled, so routeByType returns false.
        assertFalse(BottomNavHelper.routeByType(a, item("unknown", "")));

        // The rank intent captured above starts a real RankActivity, so routing can be checked
        // from a host other than MainActivity.
        RankActivity r = Robolectric.buildActivity(RankActivity.class, rank).setup().get();
        // From another host, the Mine entry starts MainActivity with showMine and leaves the host
        // running. The home entry, index 0, starts MainActivity and finishes the host.
        BottomNavHelper.routeByType(r, menu.get(4));
        assertTrue(next(r, MainActivity.class).getBooleanExtra("showMine", false));
        assertFalse(r.isFinishing());
        BottomNavHelper.routeByType(r, menu.get(0));
        next(r, MainActivity.class);
        assertTrue(r.isFinishing());
    }

    @Test
    public void failedMenuCallShowsDefaultMenuHandledByHost() throws Exception {
        // With the menu request failing, the bar falls back to a default menu whose five labels
        // differ from the server's.
        pointAppAt(closedUrl());
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity a = ctl.get();
        CustomBottomNavBar bar = a.findViewById(R.id.bottom_nav);
        waitUntil(() -> childTexts(bar).equals(asList("首页", "电视剧", "电影", "短剧", "明星")));
        bar.getChildAt(2).performClick();
        // The default movie entry is handled inside the host, as a CategoryFragment with the type
        // argument "movie".
        assertEquals("movie", shownFragment(a).getArguments().getString("type"));
        assertTrue(shownFragment(a) instanceof CategoryFragment);
        bar.getChildAt(3).performClick();
        next(a, ShortDramaHomeActivity.class);
        bar.getChildAt(4).performClick();
        assertTrue(shownFragment(a) instanceof StarFragment);
        ctl.pause().stop().destroy();
    }

    @Test
    public void configGettersReadFetchedConfigAndItsCache() throws Exception {
        // Fetched synchronously from the test server, so the data is ready before the singleton is
        // touched.
        JsonObject data = RetrofitClient.getApiService().getAppConfig().execute().body().getData();
        Context app = RuntimeEnvironment.getApplication();
        // The singleton is cleared before and after setConfigData, so the second getInstance
        // builds a new manager. The getters below then read what the first manager kept, not that
        // manager's fields.
        clearSingleton(AppConfigManager.class);
        AppConfigManager.getInstance(app).setConfigData(data);
        clearSingleton(AppConfigManager.class);
        AppConfigManager m = AppConfigManager.getInstance(app);
        assertEquals("影视大全", m.getAppName());
        assertEquals("1.2.0", m.getAppVersion());
        assertEquals(6, m.getHomeRecommendCount());
        assertFalse(m.isDownloadEnabled());
        assertEquals(9, m.getZtWz());
        assertEquals("电影专题,剧集专题", m.getHomeZtTj());
        // The statistics URL and the logo path are expected to resolve against the test server's
        // base URL.
        assertEquals(server.getBaseUrl(), m.getApiTongjiUrl());
        assertEquals(server.getBaseUrl() + "upload/logo.png", AppConfigManager.getImageUrl(m.getAppLogo()));

        // A JSON null app_name reads as the default name, and keys left out, such as the index
        // count and the share flag, read their defaults. Only play_auto_next comes from this
        // object.
        JsonObject partial = new JsonObject();
        partial.add("app_name", JsonNull.INSTANCE);
        partial.addProperty("play_auto_next", false);
        m.setConfigData(partial);
        assertEquals("视频APP", m.getAppName());
        assertEquals(8, m.getIndexPd());
        assertFalse(m.isPlayAutoNext());
        assertTrue(m.isShareEnabled());
    }

    @Test
    public void imageUrlsResolveRelativeAbsoluteAndSchemeLessPaths() {
        // Relative paths are joined to api_img_url with one slash between them. Absolute URLs are
        // trimmed and kept, "//" URLs get https, and null gives an empty string.
        JsonObject c = new JsonObject();
        c.addProperty("api_img_url", "http://img.example/pics");
        c.addProperty("api_duanjuimg_url", "http://dj.example/");
        AppConfigManager m = AppConfigManager.getInstance();
        m.setConfigData(c);
        assertEquals("http://img.example/pics/upload/vod/1001.jpg", AppConfigManager.getImageUrl("upload/vod/1001.jpg"));
        assertEquals("http://cdn.example/a.jpg", AppConfigManager.getImageUrl("http://cdn.example/a.jpg "));
        assertEquals("https://cdn.example/a.jpg", AppConfigManager.getImageUrl("//cdn.example/a.jpg"));
        assertEquals("", AppConfigManager.getImageUrl(null));
        assertEquals("http://dj.example/upload/duanju/2001.jpg", AppConfigManager.getDuanjuImageUrl("upload/duanju/2001.jpg"));
        assertEquals("https://cdn.example/b.jpg", AppConfigManager.getDuanjuImageUrl("//cdn.example/b.jpg"));
        // An empty short-drama base falls back to api_img_url. With both bases empty, the relative
        // path is returned unchanged.
        c.addProperty("api_duanjuimg_url", "");
        m.setConfigData(c);
        assertEquals("http://img.example/pics/upload/duanju/2001.jpg", AppConfigManager.getDuanjuImageUrl("upload/duanju/2001.jpg"));
        c.addProperty("api_img_url", "");
        m.setConfigData(c);
        assertEquals("upload/duanju/2001.jpg", AppConfigManager.getDuanjuImageUrl("upload/duanju/2001.jpg"));
    }

    @Test
    public void apiHostIsConfigHostElseListInOrderWithWrap() {
        // While the config names a host, switching does not move away from it: switchToNextUrl
        // still returns true, but the base stays the same.
        pointAppAt("http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9/", base());
        assertTrue(RetrofitClient.switchToNextUrl());
        assertEquals("http://127.0.0.1:9/", base());
        // With an empty config and a reset client, the first listed host is used. Each switch
        // moves one host on and returns true. The switch past the last host wraps to the first and
        // returns false.
        AppConfigManager.getInstance().setConfigData(new JsonObject());
        RetrofitClient.resetClient();
        assertEquals("http://api.example:15280/", base());
        assertTrue(RetrofitClient.switchToNextUrl());
        assertEquals("http://backup1.example:15280/", base());
        assertTrue(RetrofitClient.switchToNextUrl());
        assertEquals("http://backup2.example:15280/", base());
        assertFalse(RetrofitClient.switchToNextUrl());
        assertEquals("http://api.example:15280/", base());
        // resetClient after a switch goes back to the first host.
        RetrofitClient.switchToNextUrl();
        RetrofitClient.resetClient();
        assertEquals("http://api.example:15280/", base());
    }

    @Test
    public void updateDefaultUrlPutsHostFirstWithoutDuplicates() throws Exception {
        // updateDefaultUrl makes the given host the current base and puts it at the front of the
        // list. A host already in the list is moved rather than added twice, so four hosts remain.
        AppConfigManager.getInstance().setConfigData(new JsonObject());
        RetrofitClient.switchToNextUrl();
        RetrofitClient.updateDefaultUrl("http://backup2.example:15280");
        assertEquals("http://backup2.example:15280/", base());
        RetrofitClient.updateDefaultUrl("http://mirror.example/");
        List<String> order = new ArrayList<>();
        // Collects each base from the current host until switchToNextUrl reports the wrap.
        do {
            order.add(base());
        } while (RetrofitClient.switchToNextUrl());
        assertEquals(asList("http://mirror.example/", "http://backup2.example:15280/",
                "http://api.example:15280/", "http://backup1.example:15280/"), order);
    }
}
