package com.example.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.apiserver.ApiServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command of the README, not a test (surefire leaves it out unless -Dtest=StartApp):
 * runs the API stand-in on 127.0.0.1:15280 (-Ddata= for another data file), points the app's
 * config cache at it, launches the manifest's launcher activity, prints the texts on the screen
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(System.getProperty("data", "stubs/api-server/data.json"),
                "127.0.0.1", 15280).start();
        Context app = RuntimeEnvironment.getApplication();
        JsonObject config = new JsonObject();
        config.addProperty("api_base_url", server.getBaseUrl());
        // Set before any activity is built, so the api_base_url is already in place when the
        // launcher activity starts.
        AppConfigManager.getInstance(app).setConfigData(config);

        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity; loading its
        // class by name makes the start command follow whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // decor view gets a size and can be drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView recommend = activity.findViewById(R.id.rv_recommend);
        // Waits at most 15 seconds of real time for rv_recommend to exist and hold at least one
        // item; on timeout it goes on and captures whatever is shown.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && (recommend == null
                || recommend.getAdapter() == null || recommend.getAdapter().getItemCount() == 0)) {
            // Each turn runs the main-looper work due within 50 ms and also sleeps 50 ms of real
            // time, so work posted from background threads can arrive and then run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            recommend = activity.findViewById(R.id.rv_recommend);
        }
        // About one more second (20 turns of 50 ms) after the list fills, so later posted work
        // settles before the capture.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws on a zero width or height, so this relies on the activity being
        // visible and laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if the target
        // directory does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        server.stop();
    }

    /**
     * Depth-first walk in child order that prints each non-empty text; a view that is not VISIBLE
     * (INVISIBLE or GONE) is skipped together with its whole subtree, even when children are
     * visible.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
