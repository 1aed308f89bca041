package com.example.videoplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.apiserver.ApiServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Runs the API stand-in on a free loopback port and points the app's config cache at it, as the
 * app's own setting (api_base_url) does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = new ApiServer("stubs/api-server/data.json", "127.0.0.1", 0).start();
        }
        JsonObject config = new JsonObject();
        config.addProperty("api_base_url", server.getBaseUrl());
        AppConfigManager.getInstance(RuntimeEnvironment.getApplication()).setConfigData(config);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
