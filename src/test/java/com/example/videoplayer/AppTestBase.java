package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.apiserver.ApiServer;
import com.example.videoplayer.network.RetrofitClient;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Runs the API stand-in on a free loopback port and, before each test, starts the app's static
 * state afresh as a new process would, then points the app's config cache at the stand-in, as the
 * app's own setting (api_base_url) does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;
    private static List<String> initialHosts;

    @Before
    public void startAsFreshProcessPointedAtServer() throws Exception {
        // Started once and kept in a static field for the rest of the run; port 0 takes any free
        // port.
        if (server == null) {
            server = new ApiServer("stubs/api-server/data.json", "127.0.0.1", 0).start();
        }
        // Singletons are cleared before pointAppAt below, which calls getInstance; in the other
        // order the config would go into the previous test's instance and be lost.
        clearSingleton(AppConfigManager.class);
        clearSingleton(ShortDramaHistoryManager.class);
        BottomNavHelper.setSelectedIndex(null, 0);
        RetrofitClient.resetClient();
        // This is RetrofitClient's own list, not a copy, so clearing and refilling it changes the
        // hosts the app uses.
        List<String> hosts = hostList();
        // Copied on the first test only, before any test has changed it, so every later test
        // starts from the same hosts.
        if (initialHosts == null) {
            initialHosts = new ArrayList<>(hosts);
        }
        hosts.clear();
        hosts.addAll(initialHosts);
        // Done last, so the config lands in the AppConfigManager instance rebuilt above.
        pointAppAt(server.getBaseUrl());
    }

    /**
     * Lets the test's API calls answer without running the main looper, so their callbacks wait there; after each
     * test it keeps a late answer out of the next test's start-up.
     */
    @After
    public void finishPendingCalls() throws InterruptedException {
        Dispatcher calls = apiCalls();
        // Waits at most 1000 × 10 ms = 10 s; calls still running after that are left as they are.
        for (int i = 0; i < 1000 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) Thread.sleep(10);
    }

    /** The dispatcher of the app's current API client, which knows its calls in flight. */
    protected static Dispatcher apiCalls() {
        // Holds only while the client's call factory is an OkHttpClient; otherwise the cast
        // throws.
        return ((OkHttpClient) RetrofitClient.getClient().callFactory()).dispatcher();
    }

    /** The stand-in's data, for a test to change and serve with serverWith. */
    protected static JsonObject standInData() throws IOException {
        // Read from disk on every call, so one test's edits to the returned object never reach
        // another test.
        return new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/api-server/data.json")), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Another stand-in, on a free port, serving the given data. */
    protected static ApiServer serverWith(JsonObject data) throws IOException {
        File f = File.createTempFile("data", ".json");
        // Removed when the JVM exits, not when the server stops, so the server can read it for the
        // whole run.
        f.deleteOnExit();
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return new ApiServer(f.getPath(), "127.0.0.1", 0).start();
    }

    /** Forgets a singleton's static instance: the next getInstance builds it from this application's prefs. */
    protected static void clearSingleton(Class<?> singleton) throws Exception {
        // The class must declare a static field named exactly "instance"; otherwise this throws
        // NoSuchFieldException.
        Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @SuppressWarnings("unchecked")
    private static List<String> hostList() throws Exception {
        // Must be a mutable list, since the set-up clears and refills it in place.
        Field f = RetrofitClient.class.getDeclaredField("DEFAULT_BASE_URLS");
        f.setAccessible(true);
        return (List<String>) f.get(null);
    }

    /** Caches a config holding only api_base_url, as the app's config call would. */
    protected static void pointAppAt(String baseUrl) {
        JsonObject config = new JsonObject();
        config.addProperty("api_base_url", baseUrl);
        AppConfigManager.getInstance(RuntimeEnvironment.getApplication()).setConfigData(config);
    }

    /** A loopback URL on a port nothing listens on. */
    protected static String closedUrl() throws IOException {
        // Binding to port 0 reserves a free port, and leaving the try frees it again. A request
        // there is refused unless something has taken the port since.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives up after 10 s of wall time and fails with the message below.
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        // The condition is checked before each idle, and met keeps the last result, so a condition
        // that turns true on the final pass still counts.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", met);
    }

    /** Like waitUntil, but lets the simulated clock (the player's) move on. */
    protected static void run(BooleanSupplier cond) {
        waitUntil(() -> {
            // Each pass moves the main looper's clock on by 50 ms, so timed player work runs;
            // waitUntil alone only runs tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return cond.getAsBoolean();
        });
    }

    /** The stand-in serves no media: the episode plays a local 30 s mu-law WAV instead. */
    protected static void playLocal(ExoPlayer p) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ep.wav");
        // 30 s × 8000 samples/s × 1 byte per sample = 240000 data bytes.
        int n = 240000;
        // 44 bytes is the standard WAV header: the RIFF header, a 16-byte fmt chunk and the data
        // chunk header. The sample bytes after it stay as allocated.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 44 + n − 8 = 36 + n. The fmt
        // fields are format 7 (mu-law), 1 channel, 8000 Hz, 8000 bytes/s, block align 1 and 8
        // bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 7)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b.array());
        }
        p.setMediaItem(MediaItem.fromUri(Uri.fromFile(f)));
        p.prepare();
        // Returns only once playback has started, which needs the simulated clock to move.
        run(p::isPlaying);
    }

    /** Waits until no API call is queued or running and the main looper has nothing left to do. */
    protected static void settle() {
        Dispatcher calls = apiCalls();
        // The dispatcher is taken once, so a client rebuilt while waiting is not watched.
        waitUntil(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected static MainActivity launchMain() {
        return launchMain(new Intent(Intent.ACTION_MAIN));
    }

    protected static MainActivity launchMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The fragment MainActivity shows, once pending work on the main looper has run. */
    protected static Fragment shownFragment(MainActivity a) {
        // Fragment transactions are posted to the main looper, so they are run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static Intent next(Activity from) {
        // Null when nothing was started. Each call takes the intent off the queue, so a second
        // call returns the one after it.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The next activity started from the given one, which must be of the expected class. */
    protected static Intent next(Activity from, Class<?> expected) {
        Intent i = next(from);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    protected static <T extends Activity> T launchNext(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }

    protected static Intent clickAndNext(Activity a, View v) {
        v.performClick();
        return next(a);
    }

    protected static void assertOpens(Intent i, Class<?> cls, String key, Object value) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Missing extras read as null, so expecting a null value also passes for an intent with no
        // extras.
        assertEquals(value, i.getExtras() == null ? null : i.getExtras().get(key));
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The texts of the group's children, each a TextView. */
    protected static List<String> childTexts(ViewGroup g) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) out.add(((TextView) g.getChildAt(i)).getText().toString());
        return out;
    }

    /** The text of view id in each of the group's children (for a list: the items laid out now). */
    protected static List<String> childTexts(ViewGroup g, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) out.add(text(g.getChildAt(i), id));
        return out;
    }

    /** The item at position as the list's adapter creates and binds it. */
    @SuppressWarnings("unchecked")
    protected static View itemView(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        // Builds a fresh holder outside the list's layout, so this works for positions not on
        // screen; the view is never attached to the list.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    /** The text of view id in every item the adapter renders, in order. */
    protected static List<String> itemTexts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(itemView(rv, i), id));
        return out;
    }

    /** Lays the list out 1080 px wide and tall enough for all items, then reads view id of each shown item. */
    protected static List<String> shownItemTexts(RecyclerView rv, int id) {
        // Items below 10000 px are not laid out; findViewHolderForAdapterPosition then returns
        // null and the loop below throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(rv.findViewHolderForAdapterPosition(i).itemView, id));
        }
        return out;
    }

    /** The URI of the player's current media item, "" when it has none. */
    protected static String playingUri(Player p) {
        return p == null || p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Writes the short-drama watch history as the app stores it (before the store is first read). */
    protected static void storeWatchHistoryJson(String json) {
        // commit rather than apply, so the value is written before this returns. Mode 0 is
        // MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("short_drama_watch_history", 0).edit()
                .putString("history_list", json).commit();
    }
}
