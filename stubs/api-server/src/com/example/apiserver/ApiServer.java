// Stand-in for the app's API server: a small JDK HttpServer that answers every path the app calls
// (network/ApiService, VideoUrlParser's api/jiexi and the Matomo tracker's /matomo.php) from a JSON
// data file, computing each answer from the query.
package com.example.apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ApiServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern MEDIA_ID = Pattern.compile("[A-Za-z0-9_-]+");

    private final JsonObject data;
    private final String host;
    private final int requestedPort;
    private final List<Map<String, String>> matomoHits = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    /** dataFile: the JSON data; port 0 picks a free port (see getPort after start). */
    public ApiServer(String dataFile, String host, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            this.data = GSON.fromJson(reader, JsonObject.class);
        }
        this.host = host;
        this.requestedPort = port;
    }

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://host:port/ — the value to put in the app's api_base_url. */
    public String getBaseUrl() {
        return "http://" + host + ":" + getPort() + "/";
    }

    /** The decoded query of each /matomo.php hit, in arrival order. */
    public List<Map<String, String>> getMatomoHits() {
        synchronized (matomoHits) {
            return new ArrayList<>(matomoHits);
        }
    }

    /** args: [dataFile] [port] */
    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/api-server/data.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 15280;
        ApiServer s = new ApiServer(file, "127.0.0.1", port).start();
        System.out.println("API stand-in on " + s.getBaseUrl() + " with " + file);
    }

    // ========== routing ==========

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.equals("matomo.php") || path.equals("piwik.php")) {
                matomoHits.add(q);
                ex.sendResponseHeaders(204, -1);
                return;
            }
            JsonObject answer = route(path, q, selfUrl(ex));
            if (answer == null) {
                send(ex, 404, error(404, "not found"));
            } else {
                send(ex, 200, answer);
            }
        } catch (Exception e) {
            send(ex, 500, error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private JsonObject route(String path, Map<String, String> q, String self) {
        String[] p = path.split("/");
        boolean duanju = p.length > 0 && p[0].equals("duanju");
        if (duanju) p = java.util.Arrays.copyOfRange(p, 1, p.length);
        if (p.length < 2 || !p[0].equals("api")) return null;
        String name = p[1];
        Integer id = p.length > 2 ? parseInt(p[2], null) : null;
        JsonArray videos = duanju ? data.getAsJsonArray("duanju") : data.getAsJsonArray("videos");
        JsonArray types = duanju ? data.getAsJsonArray("duanjuTypes") : data.getAsJsonArray("types");

        if (duanju) {
            switch (p.length + ":" + name) {
                case "2:type": return ok(typeList(types, q));
                case "2:vod":
                case "2:vods": return ok(vodPage(videos, types, q, 20));
                case "3:video": return videoDetail(videos, types, id);
                default: return null;
            }
        }
        switch (p.length + ":" + name) {
            case "2:config": return ok(config(self));
            case "2:slide": return ok(byIds(data.getAsJsonArray("slides"), videos, types));
            case "2:notification": return ok(data.get("notice"));
            case "2:recommend": return ok(recommend(videos, types));
            case "2:navigation": {
                JsonElement nav = data.getAsJsonObject("navigation").get(q.getOrDefault("type", "1"));
                return ok(nav != null ? nav : new JsonArray());
            }
            case "2:type": return ok(typeList(types, q));
            case "2:vod": return ok(vodPage(videos, types, q, 20));
            case "3:video": return videoDetail(videos, types, id);
            case "2:specials": return ok(specials(q));
            case "3:special": {
                JsonObject s = find(data.getAsJsonArray("specials"), id);
                if (s == null) return error(404, "专题不存在");
                JsonObject d = new JsonObject();
                JsonArray list = new JsonArray();
                list.add(specialOut(s));
                d.add("list", list);
                return ok(d);
            }
            case "4:special": return p[3].equals("videos") ? specialVideos(find(data.getAsJsonArray("specials"), id), q) : null;
            case "2:stars": return ok(data.get("stars"));
            case "3:star": {
                JsonObject s = find(data.getAsJsonArray("stars"), id);
                if (s == null) return error(404, "明星不存在");
                JsonArray list = new JsonArray();
                list.add(s);
                return ok(list);
            }
            case "4:star": {
                if (!p[3].equals("works")) return null;
                JsonObject s = find(data.getAsJsonArray("stars"), id);
                if (s == null) return error(404, "明星不存在");
                Map<String, String> wq = new LinkedHashMap<>(q);
                wq.put("actor", s.get("name").getAsString());
                return ok(vodPage(videos, types, wq, 20));
            }
            case "2:help": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("help")) {
                    JsonObject h = new JsonObject();
                    h.add("id", e.getAsJsonObject().get("id"));
                    h.add("title", e.getAsJsonObject().get("title"));
                    list.add(h);
                }
                return ok(list);
            }
            case "3:help": {
                JsonObject h = find(data.getAsJsonArray("help"), id);
                return h != null ? ok(h) : error(404, "文章不存在");
            }
            case "2:baocuo": {
                if (parseInt(q.get("vod_id"), 0) <= 0) return error(400, "缺少 vod_id");
                JsonObject r = new JsonObject();
                r.addProperty("code", 200);
                r.addProperty("msg", "提交成功");
                return r;
            }
            case "2:version": {
                JsonObject v = new JsonObject();
                v.add("app_version", data.getAsJsonObject("config").get("app_version"));
                v.add("app_name", data.getAsJsonObject("config").get("app_name"));
                return ok(v);
            }
            case "3:gg": {
                JsonObject ad = find(data.getAsJsonArray("ads"), id);
                return ad != null ? ok(ad) : error(404, "广告不存在");
            }
            case "2:jiexi": return jiexi(q.get("t"), q.get("url"), self);
            default: return null;
        }
    }

    // ========== answers ==========

    /** The config with every address pointing at this server. */
    private JsonObject config(String self) {
        JsonObject c = data.getAsJsonObject("config").deepCopy();
        c.addProperty("api_base_url", self);
        c.addProperty("api_img_url", self);
        c.addProperty("api_duanjuimg_url", self);
        c.addProperty("api_tongji_url", self);
        return c;
    }

    /**
     * A url that already is http(s) is answered as is; a bare media id ("m1001e1") becomes this
     * server's /media/{t}/{id}.mp4; anything else (empty, other forms) gets no url.
     */
    private JsonObject jiexi(String t, String url, String self) {
        JsonObject r = new JsonObject();
        String u = url == null ? "" : url.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) {
            r.addProperty("code", 200);
            r.addProperty("msg", "解析成功");
            r.addProperty("url", u);
        } else if (MEDIA_ID.matcher(u).matches()) {
            String player = t == null || t.isEmpty() ? "default" : t;
            r.addProperty("code", 200);
            r.addProperty("msg", "解析成功");
            r.addProperty("url", self + "media/" + player + "/" + u + ".mp4");
        } else {
            r.addProperty("code", 404);
            r.addProperty("msg", "无法解析该地址");
        }
        return r;
    }

    private JsonArray typeList(JsonArray types, Map<String, String> q) {
        int pid = parseInt(q.get("pid"), 0);
        JsonArray out = new JsonArray();
        for (JsonElement e : types) {
            if (e.getAsJsonObject().get("pid").getAsInt() == pid) out.add(e);
        }
        return out;
    }

    /** api/vod and duanju/api/vod(s): filter, order and page the videos. */
    private JsonObject vodPage(JsonArray videos, JsonArray types, Map<String, String> q, int defaultLimit) {
        List<JsonObject> list = filter(videos, types, q);
        order(list, q.get("by"), q.get("sort"));
        JsonArray items = new JsonArray();
        for (JsonObject v : list) items.add(videoOut(v, types, false));
        return page(items, q, defaultLimit);
    }

    private List<JsonObject> filter(JsonArray videos, JsonArray types, Map<String, String> q) {
        int type = parseInt(q.get("type"), 0);
        Set<Integer> typeIds = type > 0 ? typeTree(types, type) : null;
        int level = parseInt(q.get("level"), 0);
        String letter = q.get("letter");
        String year = q.get("year");
        String area = q.get("area");
        String cls = q.get("class");
        String wd = q.get("wd");
        String actor = q.get("actor");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : videos) {
            JsonObject v = e.getAsJsonObject();
            if (typeIds != null && !typeIds.contains(v.get("typeId").getAsInt())) continue;
            if (level > 0 && parseInt(str(v, "level"), 0) != level) continue;
            if (notEmpty(letter) && !letter.equalsIgnoreCase(str(v, "letter"))) continue;
            if (notEmpty(year) && !yearMatches(year, str(v, "year"))) continue;
            if (notEmpty(area) && !listContains(str(v, "area"), area)) continue;
            if (notEmpty(cls) && !listContains(str(v, "className"), cls)) continue;
            if (notEmpty(wd) && !containsIgnoreCase(str(v, "name"), wd) && !containsIgnoreCase(str(v, "actor"), wd)) continue;
            if (notEmpty(actor) && !listContains(str(v, "actor"), actor)) continue;
            out.add(v);
        }
        return out;
    }

    /** "更早" (the app's oldest year tag) means before 2015; any other value is the year itself. */
    private static boolean yearMatches(String wanted, String year) {
        if (wanted.equals("更早")) return parseInt(year, 9999) < 2015;
        return wanted.equals(year);
    }

    /** The type and all its descendants. */
    private static Set<Integer> typeTree(JsonArray types, int root) {
        Set<Integer> ids = new HashSet<>();
        ids.add(root);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonElement e : types) {
                JsonObject t = e.getAsJsonObject();
                if (ids.contains(t.get("pid").getAsInt()) && ids.add(t.get("id").getAsInt())) grew = true;
            }
        }
        return ids;
    }

    /**
     * by: vod_time / vod_hits / vod_score / rand / month / week or any field name ("vod_" is
     * dropped; month and week order by hits_month and hits_week). sort: ASC or DESC, or a field
     * name, which then orders by that field (descending). Default: newest first.
     */
    private static void order(List<JsonObject> list, String by, String sort) {
        boolean asc = "asc".equalsIgnoreCase(sort);
        if (notEmpty(sort) && !asc && !"desc".equalsIgnoreCase(sort)) {
            by = sort;
        }
        String field = notEmpty(by) ? by.replaceFirst("^vod_", "") : "time";
        if (field.equals("rand")) {
            // Fixed seed: the same shuffle on every call, so the pages of one query do not overlap.
            Collections.shuffle(list, new Random(7));
            return;
        }
        if (field.equals("month") || field.equals("week") || field.equals("day")) field = "hits_" + field;
        final String f = field;
        Comparator<JsonObject> c = (a, b) -> compareValues(str(a, f), str(b, f));
        list.sort(asc ? c : c.reversed());
    }

    private static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** {items, page, pages, total, limit} for the page and limit of the query. */
    private static JsonObject page(JsonArray all, Map<String, String> q, int defaultLimit) {
        int limit = parseInt(q.get("limit"), defaultLimit);
        if (limit <= 0) limit = defaultLimit;
        int page = Math.max(1, parseInt(q.get("page"), 1));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) items.add(all.get(i));
        JsonObject d = new JsonObject();
        d.add("items", items);
        d.addProperty("page", page);
        d.addProperty("pages", (all.size() + limit - 1) / limit);
        d.addProperty("total", all.size());
        d.addProperty("limit", limit);
        return d;
    }

    private JsonObject videoDetail(JsonArray videos, JsonArray types, Integer id) {
        JsonObject v = find(videos, id);
        return v != null ? ok(videoOut(v, types, true)) : error(404, "视频不存在");
    }

    /** A copy with typeName from the types; the detail also gets actorPics from the stars. */
    private JsonObject videoOut(JsonObject v, JsonArray types, boolean detail) {
        JsonObject o = v.deepCopy();
        JsonObject type = find(types, v.get("typeId").getAsInt());
        if (type != null && !o.has("typeName")) o.add("typeName", type.get("name"));
        if (detail && notEmpty(str(v, "actor"))) {
            JsonArray pics = new JsonArray();
            for (String name : str(v, "actor").split("[,，/]")) {
                if (name.trim().isEmpty()) continue;
                JsonObject pic = new JsonObject();
                pic.addProperty("name", name.trim());
                String avatar = "";
                for (JsonElement s : data.getAsJsonArray("stars")) {
                    if (name.trim().equals(str(s.getAsJsonObject(), "name"))) avatar = str(s.getAsJsonObject(), "avatarUrl");
                }
                pic.addProperty("pic", avatar);
                pics.add(pic);
            }
            o.add("actorPics", pics);
        }
        return o;
    }

    private JsonArray byIds(JsonArray ids, JsonArray videos, JsonArray types) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject v = find(videos, id.getAsInt());
            if (v != null) out.add(videoOut(v, types, false));
        }
        return out;
    }

    /** Videos with a level above 0, highest level first, then most hits. */
    private JsonArray recommend(JsonArray videos, JsonArray types) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : videos) {
            if (parseInt(str(e.getAsJsonObject(), "level"), 0) > 0) list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.<JsonObject>comparingInt(v -> parseInt(str(v, "level"), 0))
                .thenComparingInt(v -> parseInt(str(v, "hits"), 0)).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject v : list) out.add(videoOut(v, types, false));
        return out;
    }

    /** api/specials: topic_type (a special type's name or id), level, page, limit → {list, page, pages}. */
    private JsonObject specials(Map<String, String> q) {
        String topicType = q.get("topic_type");
        int typeId = -1;
        if (notEmpty(topicType)) {
            typeId = parseInt(topicType, 0);
            for (JsonElement e : data.getAsJsonArray("specialTypes")) {
                if (topicType.equals(str(e.getAsJsonObject(), "name"))) typeId = e.getAsJsonObject().get("id").getAsInt();
            }
        }
        int level = parseInt(q.get("level"), 0);
        JsonArray all = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("specials")) {
            JsonObject s = e.getAsJsonObject();
            if (typeId >= 0 && s.get("type").getAsInt() != typeId) continue;
            if (level > 0 && parseInt(str(s, "level"), 0) != level) continue;
            all.add(specialOut(s));
        }
        JsonObject d = page(all, q, 10);
        d.add("list", d.remove("items"));
        return d;
    }

    /** A special without its video id list, with vodCount. */
    private static JsonObject specialOut(JsonObject s) {
        JsonObject o = s.deepCopy();
        JsonArray ids = (JsonArray) o.remove("videos");
        o.addProperty("vodCount", ids != null ? ids.size() : 0);
        return o;
    }

    /** api/special/{id}/videos: {ztname, sub, pic, score, vodCount, list, page, pages}. */
    private JsonObject specialVideos(JsonObject s, Map<String, String> q) {
        if (s == null) return error(404, "专题不存在");
        JsonArray all = byIds(s.getAsJsonArray("videos"), data.getAsJsonArray("videos"), data.getAsJsonArray("types"));
        JsonObject d = new JsonObject();
        d.add("ztname", s.get("name"));
        d.add("sub", s.get("sub"));
        d.add("pic", s.get("pic"));
        d.add("score", s.get("score"));
        d.addProperty("vodCount", all.size());
        JsonObject pg = page(all, q, 20);
        d.add("list", pg.get("items"));
        d.add("page", pg.get("page"));
        d.add("pages", pg.get("pages"));
        return ok(d);
    }

    // ========== helpers ==========

    private static JsonObject ok(JsonElement d) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.addProperty("msg", "success");
        r.add("data", d);
        return r;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static JsonObject find(JsonArray list, Integer id) {
        if (list == null || id == null) return null;
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private String selfUrl(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (h != null && !h.isEmpty() ? h : host + ":" + getPort()) + "/";
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static boolean containsIgnoreCase(String s, String part) {
        return s.toLowerCase().contains(part.toLowerCase());
    }

    /** True when the comma-separated value holds the wanted entry. */
    private static boolean listContains(String value, String wanted) {
        for (String part : value.split("[,，/]")) {
            if (part.trim().equalsIgnoreCase(wanted.trim())) return true;
        }
        return false;
    }

    private static Integer parseInt(String s, Integer dflt) {
        try {
            return s == null ? dflt : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                q.put(k, v);
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
