/*
 * Holds one analytics tracker for the whole process. On creation it stores itself in a static
 * field and builds a Matomo tracker from the statistics URL and key cached by AppConfigManager.
 * initFromApiConfig lets other code rebuild the tracker after the configuration changes.
 * trackScreen sends a screen view only once a tracker exists and otherwise does nothing.
 */
package com.example.videoplayer;

import android.app.Application;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

public class App extends Application {
    /**
     * Set in onCreate, so it is null until the Application has been created; initFromApiConfig
     * checks for that.
     */
    private static App instance;
    /**
     * Stays null until a non-empty URL and key are both available; trackScreen skips reporting
     * while it is null.
     */
    private Tracker tracker;

    public static App getInstance() {
        return instance;
    }

    public synchronized Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 使用 Application 级别的缓存 SharedPreferences 来初始化，避免依赖网络
        tryInitMatomo();
    }

    /**
     * 从缓存的配置中尝试初始化 Matomo（不依赖网络）
     */
    private void tryInitMatomo() {
        AppConfigManager configManager = AppConfigManager.getInstance(this);
        if (configManager == null) return;

        String url = configManager.getApiTongjiUrl();
        String key = configManager.getApiTongjiKey();

        // getString returns an empty string for missing keys, so an absent URL or key leaves the
        // tracker unset.
        if (url == null || url.isEmpty() || key == null || key.isEmpty()) return;

        initTracker(url, key);
    }

    /**
     * 静态方法：根据当前配置初始化统计
     */
    public static void initFromApiConfig() {
        App app = getInstance();
        if (app == null) return;

        // The no-argument getInstance returns null if the manager was never built with a Context;
        // tryInitMatomo builds it during onCreate.
        AppConfigManager configManager = AppConfigManager.getInstance();
        if (configManager == null) return;

        String url = configManager.getApiTongjiUrl();
        String key = configManager.getApiTongjiKey();

        if (url != null && !url.isEmpty() && key != null && !key.isEmpty()) {
            app.initTracker(url, key);
        }
    }

    private void initTracker(String url, String key) {
        // Matomo 需要 siteId 为 int，尝试转换
        int siteId;
        try {
            siteId = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            // A key that is not a whole number, such as "abc", falls back to site id 1, while "12"
            // gives 12.
            siteId = 1;
        }

        // 确保 URL 指向 matomo.php 端点
        String matomoUrl;
        if (url.endsWith("/matomo.php") || url.endsWith("/piwik.php")) {
            matomoUrl = url;
        } else {
            // 去掉尾部斜杠再拼接
            String base = url.replaceAll("/$", "");
            matomoUrl = base + "/matomo.php";
        }

        // Each call replaces any earlier tracker.
        this.tracker = TrackerBuilder.createDefault(matomoUrl, siteId)
                .build(Matomo.getInstance(this));
    }

    public void trackScreen(String screenPath, String screenName) {
        if (tracker == null) return;
        TrackHelper.track().screen(screenPath).title(screenName).with(tracker);
        // Asks the tracker to send its queued events right away after each screen view.
        tracker.dispatch();
    }
}
