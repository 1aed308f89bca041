package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.example.videoplayer.fragment.HomeFragment;
import com.example.videoplayer.fragment.MineFragment;
import com.example.videoplayer.fragment.ShortDramaFragment;
import com.example.videoplayer.fragment.SpecialFragment;
import com.example.videoplayer.network.RetrofitClient;
import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.junit.Test;
import org.matomo.sdk.Tracker;

import java.util.List;
import java.util.Map;

public class StartJobsTest extends AppTestBase {

    @Test
    public void startFetchesConfigAndShowsHome() {
        App app = App.getInstance();
        // Kept to tell a tracker made by this launch apart from one that existed before it.
        Tracker before = app.getTracker();
        MainActivity a = launchMain();
        waitUntil(() -> "影视大全".equals(AppConfigManager.getInstance().getAppName()));
        // Read straight from preferences, defaulting to an empty object; if nothing was cached,
        // the get below returns null and the assertion fails with a NullPointerException.
        String json = app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("config_json", "{}");
        JsonObject cached = new Gson().fromJson(json, JsonObject.class);
        assertEquals("影视大全", cached.get("app_name").getAsString());
        assertEquals(server.getBaseUrl(), cached.get("api_base_url").getAsString());
        waitUntil(() -> app.getTracker() != null && app.getTracker() != before);
        assertTrue(shownFragment(a) instanceof HomeFragment);
        assertTrue(shownFragment(a).isVisible());
        CustomBottomNavBar bar = a.findViewById(R.id.bottom_nav);
        waitUntil(() -> childTexts(bar).contains("专题"));
    }

    @Test
    public void startExtrasChooseFirstScreen() {
        assertTrue(shownFragment(launchMain(new Intent().putExtra("fragment", "special"))) instanceof SpecialFragment);
        assertTrue(shownFragment(launchMain(new Intent().putExtra("fragment", "duanju"))) instanceof ShortDramaFragment);
        assertTrue(shownFragment(launchMain(new Intent().putExtra("showMine", true))) instanceof MineFragment);
    }

    @Test
    public void failedConfigCallRetriesOnNextHost() throws Exception {
        // The config is emptied so start-up has to fetch it; the closed url is set last, and the
        // test expects the start-up call to end on the live server as both current default url and
        // api base url.
        AppConfigManager.getInstance().setConfigData(new JsonObject());
        RetrofitClient.updateDefaultUrl(server.getBaseUrl());
        RetrofitClient.updateDefaultUrl(closedUrl());
        launchMain();
        waitUntil(() -> "影视大全".equals(AppConfigManager.getInstance().getAppName()));
        assertEquals(server.getBaseUrl(), RetrofitClient.getCurrentDefaultUrl());
        assertEquals(server.getBaseUrl(), AppConfigManager.getInstance().getApiBaseUrl());
    }

    @Test
    public void screenViewIsSentToTongjiUrl() {
        App app = App.getInstance();
        Tracker before = app.getTracker();
        MainActivity a = launchMain();
        waitUntil(() -> app.getTracker() != null && app.getTracker() != before);
        CustomBottomNavBar bar = a.findViewById(R.id.bottom_nav);
        waitUntil(() -> childTexts(bar).contains("我的"));
        // Hits recorded before the click are counted, so mineHit looks only at hits that arrive
        // after it.
        int seen = server.getMatomoHits().size();
        // The tab is located by its text rather than a fixed index, since the bar is filled from
        // the server's answer.
        bar.getChildAt(childTexts(bar).indexOf("我的")).performClick();
        waitUntil(() -> mineHit(seen) != null);
        Map<String, String> hit = mineHit(seen);
        assertEquals("http://com.example.videoplayer/mine", hit.get("url"));
        assertEquals("1", hit.get("idsite"));
    }

    /**
     * Returns the first hit at or after index from whose action_name is "我的", or null;
     * getMatomoHits hands back a fresh copy, so subList works on a snapshot while new hits may
     * still arrive.
     */
    private static Map<String, String> mineHit(int from) {
        List<Map<String, String>> hits = server.getMatomoHits();
        for (Map<String, String> h : hits.subList(from, hits.size())) {
            if ("我的".equals(h.get("action_name"))) return h;
        }
        return null;
    }
}
