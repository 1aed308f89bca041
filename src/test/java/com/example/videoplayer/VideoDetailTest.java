package com.example.videoplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailTest extends AppTestBase {

    /**
     * Gives null while the player has been handed over to the floating window.
     */
    private static Player player(Activity a) {
        return ((StyledPlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    private static void waitPlaying(Activity a, String uri) {
        waitUntil(() -> uri.equals(playingUri(player(a))));
    }

    /**
     * Keeps only the windows added through the service's window manager that contain
     * float_texture_view, that is the floating-player overlays.
     */
    private static List<View> overlays(Context service) {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        for (View v : wm.getViews()) if (v.findViewById(R.id.float_texture_view) != null) views.add(v);
        return views;
    }

    /**
     * Builds and sets up the detail for id and returns once at least one episode button exists;
     * the controller is returned so later lifecycle steps can be driven.
     */
    private static ActivityController<VideoDetailActivity> detail(int id) {
        ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("video_id", id)).setup();
        waitUntil(() -> ((ViewGroup) c.get().findViewById(R.id.ll_episodes)).getChildCount() > 0);
        return c;
    }

    @Test
    public void detailFromCategoryPlaysParsedEpisodesOfEachSource() {
        // Category typeId 2; clicking the first row must start a detail for video 1007.
        Activity category = Robolectric.buildActivity(CategoryActivity.class, new Intent()
                .putExtra("typeId", 2).putExtra("title", "电视剧")).setup().get();
        RecyclerView rv = category.findViewById(R.id.rv_videos);
        waitUntil(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        Intent open = next(category);
        assertEquals(1007, open.getIntExtra("video_id", 0));

        // Robolectric only records startActivity, so the captured intent is launched by hand.
        VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, open).setup().get();
        // Three episode buttons belong to the first source of video 1007.
        waitUntil(() -> ((ViewGroup) a.findViewById(R.id.ll_episodes)).getChildCount() == 3);
        assertEquals("青春日记", text(a, R.id.tv_title));
        // The info line joins type, year, area, score and update note with " / ".
        assertEquals("国产剧 / 2025 / 大陆 / 7.0 / 更新至3集", text(a, R.id.tv_info));
        assertEquals("主演：李娜", text(a, R.id.tv_actor));
        assertEquals("高三毕业班的一年，友情与梦想。", text(a, R.id.tv_blurb));
        assertEquals(asList("site", "cdn"), childTexts(a.findViewById(R.id.ll_sources)));
        assertEquals(asList("第1集", "第2集", "第3集"), childTexts(a.findViewById(R.id.ll_episodes)));
        waitPlaying(a, server.getBaseUrl() + "media/site/m1007e1.mp4");

        ((ViewGroup) a.findViewById(R.id.ll_episodes)).getChildAt(2).performClick();
        // Clicking the third episode plays e3 on the same source.
        waitPlaying(a, server.getBaseUrl() + "media/site/m1007e3.mp4");
        ((ViewGroup) a.findViewById(R.id.ll_sources)).getChildAt(1).performClick();
        // Switching to the cdn source keeps episode 3; that episode's url is already http, so
        // jiexi returns it unchanged.
        waitPlaying(a, "http://media.example/m1007/3.m3u8");

        ViewGroup bar = a.findViewById(R.id.bottom_nav);
        // The bar is filled asynchronously, hence the wait for all five tabs.
        waitUntil(() -> bar.getChildCount() == 5);
        assertEquals(asList("首页", "电视剧", "专题", "短剧", "我的"), childTexts(bar));
        bar.getChildAt(0).performClick();
        // The first tab starts MainActivity and finishes the detail.
        next(a, MainActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void listExtrasShowAtOnceAndUnknownVideoShowsError() {
        // Video 9999 is not in the data, so only these extras can fill the screen.
        Intent intent = new Intent().putExtra("video_id", 9999).putExtra("videoTitle", "旧标题")
                .putExtra("category", "动作片").putExtra("releaseDate", "2024").putExtra("rating", "9.0")
                .putExtra("viewCount", 5).putExtra("description", "<p>简&nbsp;介</p>");
        VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        assertEquals("旧标题", text(a, R.id.tv_title));
        // Built from category, release date, rating and "播放 " plus the view count.
        assertEquals("动作片 / 2024 / 9.0 / 播放 5", text(a, R.id.tv_info));
        // The HTML description is shown as text: the tags are dropped and &nbsp; becomes a space.
        assertEquals("简 介", text(a, R.id.tv_blurb));
        waitUntil(() -> "加载详情失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ll_episodes)).getChildCount());
        assertEquals("", playingUri(player(a)));
    }

    @Test
    public void floatWindowTakesThePlayerAndItsBackReturnsIt() {
        ActivityController<VideoDetailActivity> c = detail(1001);
        VideoDetailActivity a = c.get();
        waitPlaying(a, server.getBaseUrl() + "media/site/m1001e1.mp4");
        Player p = player(a);

        // Without overlay permission, the pip button opens the overlay-permission settings screen
        // and leaves the player in the view.
        ShadowSettings.setCanDrawOverlays(false);
        a.findViewById(R.id.iv_pip).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(a).getAction());
        assertSame(p, player(a));

        // With permission, the player leaves the view and FloatingWindowService is started;
        // Robolectric only records that start, so the service is built and started by hand from
        // the recorded intent.
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.iv_pip).performClick();
        assertNull(player(a));
        Intent start = shadowOf(a).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), start.getComponent().getClassName());
        ServiceController<FloatingWindowService> s = Robolectric.buildService(FloatingWindowService.class, start)
                .create().startCommand(0, 1);
        assertEquals(1, overlays(s.get()).size());
        View overlay = overlays(s.get()).get(0);
        // The screen-off broadcast is delivered when the main looper idles and must pause playback
        // (playWhenReady false).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.getPlayWhenReady());
        // A down and an up at the same point 10 ms apart form a tap, which must show the overlay's
        // back control.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.iv_back).getVisibility());

        // Back starts the detail again with resume_from_float. Delivering that intent to the
        // living activity through newIntent must return the same player and stop the service.
        overlay.findViewById(R.id.iv_back).performClick();
        Intent back = next(a, VideoDetailActivity.class);
        assertTrue(back.getBooleanExtra("resume_from_float", false));
        c.newIntent(back);
        assertSame(p, player(a));
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
        // Destroying the service removes its overlay window.
        s.destroy();
        assertEquals(0, overlays(s.get()).size());
    }

    @Test
    public void detailClosedWhileFloatingIsRebuiltWithTheSamePlayer() {
        // Permission is granted up front so the pip click goes straight to the floating window.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<VideoDetailActivity> c = detail(1006);
        waitPlaying(c.get(), server.getBaseUrl() + "media/site/m1006e1.mp4");
        ((ViewGroup) c.get().findViewById(R.id.ll_sources)).getChildAt(1).performClick();
        ((ViewGroup) c.get().findViewById(R.id.ll_episodes)).getChildAt(1).performClick();
        // Source 2 and episode 2 are chosen here, and position 3000 ms is set below, so the
        // rebuilt detail must restore all three.
        waitPlaying(c.get(), "http://media.example/m1006/2.m3u8");
        Player p = player(c.get());
        p.seekTo(3000);
        c.get().findViewById(R.id.iv_pip).performClick();
        Intent start = shadowOf(c.get()).getNextStartedService();
        // The detail is destroyed while the player lives on in the floating window.
        c.pause().stop().destroy();
        FloatingWindowService s = Robolectric.buildService(FloatingWindowService.class, start).create().startCommand(0, 1).get();
        overlays(s).get(0).findViewById(R.id.iv_back).performClick();
        // With no detail activity left, the back click's start is read from the application's
        // shadow.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, back).setup().get();
        // The new detail must take over the very same player object and stop the service it was
        // started from.
        assertSame(p, player(a));
        assertEquals(start.getComponent(), shadowOf(a).getNextStoppedService().getComponent());
        ViewGroup episodes = a.findViewById(R.id.ll_episodes);
        waitUntil(() -> episodes.getChildCount() == 3);
        assertEquals("长河之上", text(a, R.id.tv_title));
        // Selected source and episode buttons show white text; unselected ones show #CCCCCC.
        assertEquals(Color.WHITE, ((TextView) ((ViewGroup) a.findViewById(R.id.ll_sources)).getChildAt(1)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) episodes.getChildAt(1)).getCurrentTextColor());
        assertEquals(Color.parseColor("#CCCCCC"), ((TextView) episodes.getChildAt(0)).getCurrentTextColor());
        assertEquals("http://media.example/m1006/2.m3u8", playingUri(p));
        assertEquals(3000, p.getCurrentPosition());
    }
}
