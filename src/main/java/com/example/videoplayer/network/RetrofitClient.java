/*
 * Keeps one shared Retrofit instance whose base URL comes from the loaded app config when that
 * gives a non-empty address, and otherwise from an ordered list of fallback hosts picked by
 * currentUrlIndex. getClient rebuilds the instance lazily whenever the resolved base URL string
 * differs from the one it was built with. Callers that step the index with switchToNextUrl, or put
 * a new head on the list with updateDefaultUrl, therefore just call getApiService again to pick up
 * the change. All of this state is static and shared by every caller.
 */
package com.example.videoplayer.network;

import com.example.videoplayer.AppConfigManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 客户端
 * 支持从APP配置动态获取接口地址，并支持接口域名故障转移
 */
public class RetrofitClient {
    // 接口备用域名列表（第一个为默认域名）
    // 可以根据需要在此添加更多备用域名
    private static final List<String> DEFAULT_BASE_URLS = new ArrayList<>();
    
    static {
        // 初始化默认域名列表
        DEFAULT_BASE_URLS.add("http://api.example:15280/");  // 默认域名
        DEFAULT_BASE_URLS.add("http://backup1.example:15280/");  // 备用域名1
        DEFAULT_BASE_URLS.add("http://backup2.example:15280/");  // 备用域名2
    }
    
    // 当前使用的域名索引
    private static int currentUrlIndex = 0;
    
    /**
     * The cached client and the base URL it was built for; setting either to null forces the next
     * getClient call to rebuild.
     */
    private static Retrofit retrofit = null;
    private static String currentBaseUrl = null;
    
    /**
     * 获取 Retrofit 实例
     * 优先使用APP配置中的接口地址，如果没有配置则使用默认地址
     */
    public static Retrofit getClient() {
        String baseUrl = getBaseUrl();
        
        // 如果baseUrl改变或者retrofit为null，重新创建
        if (retrofit == null || !baseUrl.equals(currentBaseUrl)) {
            currentBaseUrl = baseUrl;
            
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
    
    /**
     * 获取 API 服务接口
     */
    public static ApiService getApiService() {
        // Creates a fresh proxy on every call, bound to the base URL getClient resolved just now,
        // so an ApiService a caller stored earlier keeps its old host after failover.
        return getClient().create(ApiService.class);
    }
    
    /**
     * 重置客户端（用于配置更新后重新创建）
     */
    public static void resetClient() {
        retrofit = null;
        currentBaseUrl = null;
        currentUrlIndex = 0; // 重置为第一个域名
    }
    
    /**
     * 更新默认域名列表
     * 当从API配置中获取到新的域名时，可以使用此方法更新
     */
    public static void updateDefaultUrl(String newBaseUrl) {
        if (newBaseUrl != null && !newBaseUrl.isEmpty()) {
            if (!newBaseUrl.endsWith("/")) {
                newBaseUrl = newBaseUrl + "/";
            }
            // 从列表中移除相同的URL（如果存在）
            DEFAULT_BASE_URLS.remove(newBaseUrl);
            // 将新URL添加到列表开头
            DEFAULT_BASE_URLS.add(0, newBaseUrl);
            currentUrlIndex = 0; // 重置为第一个域名
            // Drops the cached client so the next getClient call rebuilds against index 0, which
            // now holds the new URL.
            resetClient();
        }
    }
    
    /**
     * 切换到下一个备用域名
     * @return 是否成功切换（如果已经是最后一个域名，则返回false）
     */
    public static boolean switchToNextUrl() {
        // With the three built-in hosts the index goes from 0 to 1 (true), then 1 to 2 (true); at
        // 2 it wraps back to 0 and returns false, telling the caller that every host has been
        // tried once.
        if (currentUrlIndex + 1 < DEFAULT_BASE_URLS.size()) {
            currentUrlIndex++;
            retrofit = null; // 强制重新创建客户端
            currentBaseUrl = null;
            return true;
        }
        // 已经是最后一个域名，回到第一个
        currentUrlIndex = 0;
        retrofit = null;
        currentBaseUrl = null;
        return false;
    }
    
    /**
     * 获取当前使用的默认域名
     */
    public static String getCurrentDefaultUrl() {
        if (currentUrlIndex < DEFAULT_BASE_URLS.size()) {
            return DEFAULT_BASE_URLS.get(currentUrlIndex);
        }
        return DEFAULT_BASE_URLS.get(0);
    }
    
    /**
     * 获取基础URL
     * 优先使用APP配置中的接口地址
     */
    private static String getBaseUrl() {
        // 尝试从APP配置中获取接口地址
        AppConfigManager config = AppConfigManager.getInstance();
        // A non-empty config URL always takes precedence, so while one is set switchToNextUrl
        // changes the index but not the host that is actually used.
        if (config != null && config.isLoaded()) {
            String apiBaseUrl = config.getApiBaseUrl();
            if (apiBaseUrl != null && !apiBaseUrl.isEmpty()) {
                // 确保URL以/结尾（Retrofit要求）
                if (!apiBaseUrl.endsWith("/")) {
                    apiBaseUrl = apiBaseUrl + "/";
                }
                return apiBaseUrl;
            }
        }
        
        // 如果没有配置，使用当前默认域名
        return getCurrentDefaultUrl();
    }
}
