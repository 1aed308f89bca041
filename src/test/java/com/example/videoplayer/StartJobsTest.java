package com.example.videoplayer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartJobsTest extends AppTestBase {
    @Test
    public void startFetchesConfigAndShowsHome() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity a = c.get();
        waitUntil(() -> AppConfigManager.getInstance().getString("app_name").length() > 0);
        RecyclerView rv = a.findViewById(R.id.rv_recommend);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        System.out.println("THREAD " + Thread.currentThread());
    }
}
