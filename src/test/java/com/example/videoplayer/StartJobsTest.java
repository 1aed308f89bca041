package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.videoplayer.fragment.HomeFragment;
import com.example.videoplayer.fragment.MineFragment;
import com.example.videoplayer.fragment.ShortDramaFragment;
import com.example.videoplayer.fragment.SpecialFragment;
import com.example.videoplayer.network.RetrofitClient;
import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.matomo.sdk.Tracker;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartJobsTest extends AppTestBase {

    /** A new process builds AppConfigManager from this application's prefs; the JVM keeps the old one. */
    static void restartConfigManager() throws Exception {
        Field f = AppConfigManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @SuppressWarnings("unchecked")
    static List<String> hostList() throws Exception {
        Field f = RetrofitClient.class.getDeclaredField("DEFAULT_BASE_URLS");
        f.setAccessible(true);
        return (List<String>) f.get(null);
    }

    static String closedUrl() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Fragment shown(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static List<String> titles(CustomBottomNavBar bar) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) t.add(((TextView) bar.getChildAt(i)).getText().toString());
        return t;
    }

    @Before
    public void freshConfigManager() throws Exception {
        restartConfigManager();
        pointAppAtServer();
    }

    @After
    public void resetHost() {
        RetrofitClient.resetClient();
        BottomNavHelper.setSelectedIndex(null, 0);
    }

    @Test
    public void startFetchesConfigAndShowsHome() {
        App app = App.getInstance();
        Tracker before = app.getTracker();
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        waitUntil(() -> "影视大全".equals(AppConfigManager.getInstance().getAppName()));
        String json = app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("config_json", "{}");
        JsonObject cached = new Gson().fromJson(json, JsonObject.class);
        assertEquals("影视大全", cached.get("app_name").getAsString());
        assertEquals(server.getBaseUrl(), cached.get("api_base_url").getAsString());
        waitUntil(() -> app.getTracker() != null && app.getTracker() != before);
        assertTrue(shown(a) instanceof HomeFragment);
        assertTrue(shown(a).isVisible());
        CustomBottomNavBar bar = a.findViewById(R.id.bottom_nav);
        waitUntil(() -> titles(bar).contains("专题"));
    }

    @Test
    public void startExtrasChooseFirstScreen() {
        assertTrue(shown(launch(new Intent().putExtra("fragment", "special"))) instanceof SpecialFragment);
        assertTrue(shown(launch(new Intent().putExtra("fragment", "duanju"))) instanceof ShortDramaFragment);
        assertTrue(shown(launch(new Intent().putExtra("showMine", true))) instanceof MineFragment);
    }

    @Test
    public void failedConfigCallRetriesOnNextHost() throws Exception {
        List<String> hosts = hostList();
        List<String> saved = new ArrayList<>(hosts);
        try {
            AppConfigManager.getInstance().setConfigData(new JsonObject());
            RetrofitClient.updateDefaultUrl(server.getBaseUrl());
            RetrofitClient.updateDefaultUrl(closedUrl());
            launch(new Intent(Intent.ACTION_MAIN));
            waitUntil(() -> "影视大全".equals(AppConfigManager.getInstance().getAppName()));
            assertEquals(server.getBaseUrl(), RetrofitClient.getCurrentDefaultUrl());
            assertEquals(server.getBaseUrl(), AppConfigManager.getInstance().getApiBaseUrl());
        } finally {
            hosts.clear();
            hosts.addAll(saved);
        }
    }

    @Test
    public void screenViewIsSentToTongjiUrl() {
        App app = App.getInstance();
        Tracker before = app.getTracker();
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        waitUntil(() -> app.getTracker() != null && app.getTracker() != before);
        CustomBottomNavBar bar = a.findViewById(R.id.bottom_nav);
        waitUntil(() -> titles(bar).contains("我的"));
        int seen = server.getMatomoHits().size();
        bar.getChildAt(titles(bar).indexOf("我的")).performClick();
        waitUntil(() -> mineHit(seen) != null);
        Map<String, String> hit = mineHit(seen);
        assertEquals("http://com.example.videoplayer/mine", hit.get("url"));
        assertEquals("1", hit.get("idsite"));
    }

    private static Map<String, String> mineHit(int from) {
        List<Map<String, String>> hits = server.getMatomoHits();
        for (Map<String, String> h : hits.subList(from, hits.size())) {
            if ("我的".equals(h.get("action_name"))) return h;
        }
        return null;
    }
}
