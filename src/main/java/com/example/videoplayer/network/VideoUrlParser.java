/*
 * Turns a video page link into a playable stream URL by asking the server's api/jiexi endpoint, on
 * one background thread. parseVideoUrl builds the request from the config or fallback base URL, a
 * name taken from the link's host, and the URL-encoded link. It fetches the reply with
 * HttpURLConnection, scans the JSON for the first field holding an http or https address, and
 * reports the result through OnParseListener. A separate playlist walker fetches nested HLS
 * playlists through the same fetchUrl.
 */
package com.example.videoplayer.network;

import android.util.Log;

import com.example.videoplayer.AppConfigManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视频URL解析工具
 * 自动根据原视频URL的域名动态构建解析接口
 */
public class VideoUrlParser {
    private static final String TAG = "VideoUrlParser";
    /**
     * A single worker thread, so parse requests run one at a time in submission order. Both
     * listener callbacks fire on that worker, not on the Android main thread, so callers that
     * touch views must post back to the main thread themselves.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Gson gson = new Gson();
    
    /**
     * 解析回调接口
     */
    public interface OnParseListener {
        void onSuccess(String realVideoUrl);
        void onFailure(String error);
    }
    
    /**
     * 从当前默认URL获取解析API基础URL
     * 例如：http://api.example:15280/ -> http://api.example:15280/api/jiexi
     */
    private static String getParseApiBaseUrl() {
        // 优先从配置中获取API基础URL
        AppConfigManager config = AppConfigManager.getInstance();
        if (config != null && config.isLoaded()) {
            String apiBaseUrl = config.getApiBaseUrl();
            if (apiBaseUrl != null && !apiBaseUrl.isEmpty()) {
                if (!apiBaseUrl.endsWith("/")) {
                    apiBaseUrl += "/";
                }
                return apiBaseUrl + "api/jiexi";
            }
        }
        
        // 如果没有配置，使用当前默认URL
        return RetrofitClient.getCurrentDefaultUrl() + "api/jiexi";
    }
    
    /**
     * 构建解析URL
     * @param originalVideoUrl 原视频URL
     * @param playerType 播放器类型（域名前缀，如 v.site.example 中的 site）
     */
    private static String buildParseUrl(String originalVideoUrl, String playerType) {
        String baseUrl = getParseApiBaseUrl();
        // Only the original link is URL-encoded, so its own ? and & characters cannot split the
        // query. playerType is appended as it is; an empty type from a failed host extraction
        // still gives "t=" with no value.
        return baseUrl + "?lx=a&t=" + playerType + "&url=" + URLEncoder.encode(originalVideoUrl);
    }
    
    /**
     * 解析视频URL
     * @param originalVideoUrl 原视频URL
     * @param playerType 播放器类型（域名前缀，如 v.site.example 中的 site）
     * @param listener 解析结果回调
     */
    public static void parseVideoUrl(String originalVideoUrl, String playerType, OnParseListener listener) {
        executor.execute(() -> {
            try {
                String parseUrl = buildParseUrl(originalVideoUrl, playerType);
                Log.d(TAG, "parseUrl=" + parseUrl);
                String response = fetchUrl(parseUrl);
                
                // A null response means the server returned a status other than 200. A reply in
                // which parseJsonResponse finds no usable URL falls through to the same failure
                // callback.
                if (response != null) {
                    String realUrl = parseJsonResponse(response);
                    if (realUrl != null && !realUrl.isEmpty()) {
                        Log.d(TAG, "解析得到视频URL: " + realUrl);
                        listener.onSuccess(realUrl);
                        return;
                    }
                }
                
                listener.onFailure("解析视频URL失败");
                
            } catch (Exception e) {
                Log.e(TAG, "解析失败", e);
                // Network errors, timeouts and malformed URLs all end up here; the message passed
                // on is the exception's own text, which may be null.
                listener.onFailure("解析异常: " + e.getMessage());
            }
        });
    }
    
    /**
     * 解析视频URL（自动从原URL提取playerType）
     * @param originalVideoUrl 原视频URL
     * @param listener 解析结果回调
     */
    public static void parseVideoUrl(String originalVideoUrl, OnParseListener listener) {
        String playerType = extractDomainPlayerType(originalVideoUrl);
        parseVideoUrl(originalVideoUrl, playerType, listener);
    }
    
    /**
     * 从URL中提取域名前缀作为playerType
     * 例如：http://v.site.example/... -> site
     * 例如：https://www.site.example/... -> site
     */
    private static String extractDomainPlayerType(String url) {
        try {
            java.net.URL urlObj = new java.net.URL(url);
            String host = urlObj.getHost();
            
            // 移除www和v前缀
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            if (host.startsWith("v.")) {
                host = host.substring(2);
            }
            
            // 提取域名的第一部分（去掉顶级域名）
            int firstDot = host.indexOf('.');
            // Keeps the label before the first dot, so "site.example" gives "site". A host with no
            // dot, such as "localhost", is returned whole.
            if (firstDot > 0) {
                host = host.substring(0, firstDot);
            }
            
            // 返回域名前缀（小写）
            return host.toLowerCase();
        } catch (Exception e) {
            // A link that java.net.URL cannot parse yields an empty type instead of an exception.
            return "";
        }
    }
    
    /**
     * 检测响应是否为M3U8文件内容
     */
    private static boolean isM3u8Content(String response) {
        // Checks only the leading characters, so a body that starts with whitespace or a
        // byte-order mark is not treated as a playlist.
        if (response == null) return false;
        // M3U8文件以 #EXTM3U 开头
        return response.startsWith("#EXTM3U");
    }
    
    /**
     * 解析M3U8内容，提取真实视频URL
     * @param m3u8Content M3U8文件内容
     * @param m3u8Url M3U8文件的URL（用于解析相对路径）
     * @return 真实视频URL，如果无法解析则返回null
     */
    private static String parseM3u8Response(String m3u8Content, String m3u8Url) {
        try {
            // Walks the playlist line by line and remembers the most recent URI line. Tags and
            // blank lines are skipped, and a #EXT-X-STREAM-INF tag clears the remembered value
            // before its variant line.
            String[] lines = m3u8Content.split("\n");
            
            String videoUrl = null;
            
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                
                // #EXT-X-STREAM-INF 表示下一行是视频流URL
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    videoUrl = null;
                    continue;
                }
                
                // 跳过其他#标签和空行
                if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF:") || line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                
                // 相对路径需要拼接
                if (line.startsWith("http")) {
                    videoUrl = line;
                } else {
                    videoUrl = resolveUrl(m3u8Url, line);
                }
                
                // The first listed variant that is itself a playlist is followed, regardless of
                // any bandwidth attributes. The method recurses while each fetched body starts
                // with #EXTM3U, and returns the playlist URL itself when the fetch gives no
                // playlist body.
                if (videoUrl.contains(".m3u8")) {
                    // 递归解析这个m3u8文件
                    String subM3u8Content = fetchUrl(videoUrl);
                    if (subM3u8Content != null && isM3u8Content(subM3u8Content)) {
                        return parseM3u8Response(subM3u8Content, videoUrl);
                    }
                    return videoUrl;
                }
                
                // A segment line ends the search and returns that segment's absolute URL.
                if (videoUrl.contains(".ts") || videoUrl.contains(".m4s")) {
                    // videoUrl is already resolved to an absolute URL above.
                    return videoUrl;
                }
            }
            
            // Reached when no line mentions .m3u8, .ts or .m4s: returns the last URI line seen, or
            // null if there was none.
            return videoUrl;
        } catch (Exception e) {
            Log.e(TAG, "M3U8解析失败", e);
            return null;
        }
    }
    
    /**
     * 解析相对URL为绝对URL
     * @param baseUrl 基础URL
     * @param relativePath 相对路径
     * @return 绝对URL
     */
    private static String resolveUrl(String baseUrl, String relativePath) {
        try {
            java.net.URL base = new java.net.URL(baseUrl);
            return new java.net.URL(base, relativePath).toString();
        } catch (Exception e) {
            // 如果解析失败，尝试简单拼接
            String basePath = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
            return basePath + relativePath;
        }
    }
    
    /**
     * 获取URL内容
     */
    private static String fetchUrl(String urlString) throws Exception {
        java.net.URL url = new java.net.URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Allows 10 s to connect and 15 s per read; going over either limit throws, and the
        // caller's catch block handles the exception.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        
        int responseCode = conn.getResponseCode();
        Log.d(TAG, "ResponseCode: " + responseCode);

        // Only status 200 yields a body; any other status returns null without reading anything.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream())
            );
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with \n, so the text always ends with a newline and any
                // \r\n endings become \n.
                response.append(line).append("\n");
            }
            reader.close();
            return response.toString();
        }
        
        return null;
    }
    
    /**
     * 解析JSON响应，提取视频URL
     * 尝试多个可能的字段名和嵌套结构
     */
    private static String parseJsonResponse(String jsonResponse) {
        try {
            JsonObject json = gson.fromJson(jsonResponse, JsonObject.class);
            
            // 尝试多个可能的字段名
            String[] possibleFields = {
                "url",
                "video_url",
                "play_url",
                "real_url",
                "data",
                "src",
                "videoSrc",
                "stream_url",
                "result.url",
                "data.url",
                "video.url",
                "play.url"
            };
            
            for (String field : possibleFields) {
                String url = getNestedValue(json, field);
                if (url != null && isValidUrl(url)) {
                    Log.d(TAG, "找到视频URL: " + url);
                    return url;
                }
            }
            
            // 如果JSON是嵌套的，尝试提取data对象
            if (json.has("data")) {
                JsonObject data = json.getAsJsonObject("data");
                for (String field : possibleFields) {
                    String url = getNestedValue(data, field);
                    if (url != null && isValidUrl(url)) {
                        Log.d(TAG, "从data中找到视频URL: " + url);
                        return url;
                    }
                }
            }
            
            Log.w(TAG, "未找到有效的视频URL: " + jsonResponse);
            return null;
            
        } catch (Exception e) {
            Log.e(TAG, "JSON解析失败", e);
            return null;
        }
    }
    
    /**
     * 判断是否为M3U8链接
     */
    private static boolean isM3u8Url(String url) {
        if (url == null) return false;
        // Case-insensitive, so "A.M3U8?t=1" matches, while "a.m3u8#x" does not.
        String lower = url.toLowerCase();
        // 检查是否以.m3u8结尾，或者包含.m3u8（可能带查询参数）
        return lower.endsWith(".m3u8") || lower.contains(".m3u8?");
    }
    
    /**
     * 获取嵌套字段的值，支持 "field1.field2" 格式
     */
    private static String getNestedValue(JsonObject json, String fieldPath) {
        try {
            // A dotted path descends one object per segment, so "data.url" reads json.data.url. A
            // missing segment returns null. A step that is not an object, or a final value that
            // cannot be read as a string, throws, and the catch turns that into null.
            String[] fields = fieldPath.split("\\.");
            JsonObject current = json;
            
            for (int i = 0; i < fields.length - 1; i++) {
                if (current.has(fields[i])) {
                    current = current.getAsJsonObject(fields[i]);
                } else {
                    return null;
                }
            }
            
            String lastField = fields[fields.length - 1];
            if (current.has(lastField)) {
                return current.get(lastField).getAsString();
            }
        } catch (Exception e) {
            // 忽略异常，返回null
        }
        return null;
    }
    
    /**
     * 判断URL是否有效
     */
    private static boolean isValidUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
