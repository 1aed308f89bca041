/*
 * Keeps the app's remote configuration as one JSON object and mirrors it into SharedPreferences,
 * so values are available at startup before any network reply. The first getInstance(Context)
 * builds the singleton and loads the cached JSON, and setConfigData replaces the in-memory object
 * and writes it back. The typed getters read a key from that object and return the given default
 * when the object, the key or the value is null. Shortcut getters wrap them with fixed keys and
 * defaults. The URL helpers join relative image paths to the configured base URLs.
 */
package com.example.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 应用配置管理器 - 从API返回的完整配置中读取各项设置
 * 持久化缓存到 SharedPreferences，重启后无需等待API
 */
public class AppConfigManager {

    private static final String PREFS_NAME = "app_config";
    private static final String KEY_CONFIG_JSON = "config_json";

    private static AppConfigManager instance;
    /**
     * Opened with the application context, so the singleton holds no reference to an Activity.
     */
    private SharedPreferences prefs;
    /**
     * Null until a cache load or setConfigData succeeds; every getter then falls back to its
     * default.
     */
    private JsonObject configData;

    private AppConfigManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadFromCache();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; later calls ignore the
     * context they pass.
     */
    public static synchronized AppConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigManager(context);
        }
        return instance;
    }

    /**
     * Returns null until the Context overload has run once, and the static helpers below check for
     * that.
     */
    public static AppConfigManager getInstance() {
        return instance;
    }

    /**
     * 设置配置数据并持久化缓存
     */
    public void setConfigData(JsonObject data) {
        // Passing null clears the in-memory config but leaves the cached JSON, so the next process
        // start reloads the old values.
        this.configData = data;
        if (data != null) {
            // apply writes in the background, but the field is already updated, so reads in this
            // process see the new data at once.
            prefs.edit().putString(KEY_CONFIG_JSON, data.toString()).apply();
        }
    }

    /**
     * 从缓存加载配置数据（同步，快速）
     */
    private void loadFromCache() {
        String json = prefs.getString(KEY_CONFIG_JSON, null);
        if (json != null) {
            try {
                // A cached string that fails to parse leaves the config null, which means defaults
                // everywhere.
                configData = new Gson().fromJson(json, JsonObject.class);
            } catch (Exception e) {
                configData = null;
            }
        }
    }

    public boolean isLoaded() {
        return configData != null;
    }

    // ========== 字符串获取 ==========

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        if (configData != null && configData.has(key)) {
            JsonElement element = configData.get(key);
            if (!element.isJsonNull()) {
                // A number or boolean is returned as its text, so 30 gives "30"; a nested object
                // or array makes Gson throw.
                return element.getAsString();
            }
        }
        return defaultValue;
    }

    // ========== 整数获取 ==========

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        if (configData != null && configData.has(key)) {
            JsonElement element = configData.get(key);
            if (!element.isJsonNull()) {
                // Gson also parses string values, so "30" yields 30, while a non-numeric string
                // throws NumberFormatException to the caller.
                return element.getAsInt();
            }
        }
        return defaultValue;
    }

    // ========== 长整数获取 ==========

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        if (configData != null && configData.has(key)) {
            JsonElement element = configData.get(key);
            if (!element.isJsonNull()) {
                return element.getAsLong();
            }
        }
        return defaultValue;
    }

    // ========== 布尔值获取 ==========

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (configData != null && configData.has(key)) {
            JsonElement element = configData.get(key);
            if (!element.isJsonNull()) {
                // A string value is true only when it equals "true", ignoring case.
                return element.getAsBoolean();
            }
        }
        return defaultValue;
    }

    // ========== 原始JSON获取 ==========

    public String getRawJson(String key) {
        if (configData != null && configData.has(key)) {
            JsonElement element = configData.get(key);
            if (element.isJsonNull()) return null;
            // Returns the value re-serialised as JSON, so a string value comes back with its quote
            // characters included.
            return element.toString();
        }
        return null;
    }

    // ========== 预定义配置 key 的快捷方法 ==========

    public String getAppName() {
        return getString("app_name", "视频APP");
    }

    public String getAppVersion() {
        return getString("app_version", "1.0.0");
    }

    public String getAppLogo() {
        return getString("app_logo");
    }

    public String getApiBaseUrl() {
        return getString("api_base_url");
    }

    public int getApiTimeout() {
        return getInt("api_timeout", 30);
    }

    public boolean isPlayAutoNext() {
        return getBoolean("play_auto_next", true);
    }

    public boolean isShareEnabled() {
        return getBoolean("share_enabled", true);
    }

    public boolean isCommentEnabled() {
        return getBoolean("comment_enabled", true);
    }

    public boolean isDownloadEnabled() {
        return getBoolean("download_enabled", true);
    }

    public boolean isLoginRequired() {
        return getBoolean("login_required", false);
    }

    public boolean isAdsEnabled() {
        return getBoolean("ads_enabled", false);
    }

    public int getAdsInterval() {
        return getInt("ads_interval", 5);
    }

    public int getApiCacheTime() {
        return getInt("api_cache_time", 3600);
    }

    public int getHomeBannerCount() {
        return getInt("home_banner_count", 5);
    }

    public int getHomeHotCount() {
        return getInt("home_hot_count", 10);
    }

    public int getHomeRecommendCount() {
        return getInt("home_recommend_count", 10);
    }

    public String getHomeZtCount() {
        return getString("home_zt_count", "");
    }

    public int getHomeZtSl() {
        return getInt("home_zt_sl", 3);
    }

    public int getHomeTopCount() {
        return getInt("home_top_count", 30);
    }

    public String getHomeZtTj() {
        return getString("home_zt_tj", "");
    }

    public int getZtWz() {
        return getInt("zt_wz", 0);
    }

    public int getPlayBufferSize() {
        return getInt("play_buffer_size", 5);
    }

    public String getPlayDefaultQuality() {
        return getString("play_default_quality", "hd");
    }

    public boolean isFavoriteEnabled() {
        return getBoolean("favorite_enabled", true);
    }

    public int getIndexPd() {
        return getInt("index_pd", 8);
    }

    public String getCustomRules() {
        // The default is an empty JSON object as text, so callers that parse it get no rules
        // instead of a parse error.
        return getString("custom_rules", "{}");
    }

    public String getApiImgUrl() {
        return getString("api_img_url");
    }

    public String getApiDuanjuImgUrl() {
        return getString("api_duanjuimg_url");
    }

    public String getApiTongjiUrl() {
        return getString("api_tongji_url");
    }

    public String getApiTongjiKey() {
        return getString("api_tongji_key");
    }

    /**
     * 获取完整的图片URL（处理相对路径）
     */
    public String getFullImageUrl(String relativeUrl) {
        if (relativeUrl == null || relativeUrl.isEmpty()) {
            return "";
        }
        // Absolute URLs are only trimmed, and protocol-relative ones get https: prefixed.
        if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            return relativeUrl.trim();
        }
        if (relativeUrl.startsWith("//")) {
            return "https:" + relativeUrl.trim();
        }
        String imgUrl = getApiImgUrl();
        // With no base configured, the relative path is returned unchanged.
        if (imgUrl.isEmpty()) return relativeUrl;
        if (!imgUrl.endsWith("/")) imgUrl += "/";
        // Exactly one slash separates base and path: a base of cdn/img and a path of a.jpg give
        // cdn/img/a.jpg.
        return imgUrl + relativeUrl;
    }

    /**
     * 静态快捷方法：获取完整图片URL
     */
    public static String getImageUrl(String relativeUrl) {
        AppConfigManager manager = getInstance();
        if (manager == null) {
            // Before the manager exists no base URL is known, so the input is returned as it is,
            // with null turned into an empty string.
            return relativeUrl != null ? relativeUrl : "";
        }
        return manager.getFullImageUrl(relativeUrl);
    }

    /**
     * 获取短剧图片完整URL（处理相对路径）
     */
    public static String getDuanjuImageUrl(String picUrl) {
        if (picUrl == null || picUrl.isEmpty()) {
            return "";
        }
        if (picUrl.startsWith("http://") || picUrl.startsWith("https://")) {
            return picUrl.trim();
        }
        if (picUrl.startsWith("//")) {
            return "https:" + picUrl.trim();
        }
        AppConfigManager manager = getInstance();
        String duanjuUrl = manager != null ? manager.getApiDuanjuImgUrl() : "";
        // Short-drama images use their own base and fall back to the general image base through
        // getImageUrl when that base is empty.
        if (duanjuUrl.isEmpty()) return getImageUrl(picUrl);
        if (!duanjuUrl.endsWith("/")) duanjuUrl += "/";
        return duanjuUrl + picUrl;
    }

    public JsonObject getConfigData() {
        // Returns the live object itself, so changes a caller makes to it affect every getter.
        return configData;
    }
}
