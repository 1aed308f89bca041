// Stand-in for the Matomo Android SDK (org.matomo.sdk): queues screen views and sends them
// with dispatch() as HTTP GETs to the tracker URL on a background thread.
package org.matomo.sdk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String apiUrl;
    private final int siteId;
    private final String packageName;
    /**
     * Held only in memory, unlike the Matomo SDK, which can cache unsent events on disk.
     */
    private final List<String[]> queue = new ArrayList<>();

    Tracker(String apiUrl, int siteId, String packageName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.packageName = packageName;
    }

    public synchronized void track(String path, String title) {
        queue.add(new String[]{path, title});
    }

    /**
     * Views are sent only when dispatch() is called, unlike the Matomo SDK, which also dispatches
     * on a timer.
     */
    public void dispatch() {
        final List<String[]> views;
        synchronized (this) {
            views = new ArrayList<>(queue);
            queue.clear();
        }
        executor.execute(() -> {
            for (String[] view : views) {
                send(view[0], view[1]);
            }
        });
    }

    private void send(String path, String title) {
        try {
            String page = "http://" + packageName + (path.startsWith("/") ? path : "/" + path);
            String query = "idsite=" + siteId + "&rec=1"
                    + "&url=" + URLEncoder.encode(page, "UTF-8")
                    + "&action_name=" + URLEncoder.encode(title != null ? title : "", "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl + (apiUrl.contains("?") ? "&" : "?") + query).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            // 发送失败的记录直接丢弃
        }
    }
}
