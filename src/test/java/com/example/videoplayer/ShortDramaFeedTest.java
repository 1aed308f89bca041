/*
 * Robolectric tests drive the short-drama feed activity against the server set up by AppTestBase.
 * They check the feed's pages, the order of episodes and dramas, fullscreen and back handling, the
 * continue-watching banner, leaving and returning, and a failed load. The helpers find ViewPager2
 * pages by the "f"+position tag that FragmentStateAdapter gives them. They also pull each page's
 * player out of its StyledPlayerView, and they open private ShortDramaHomeFragment fields by
 * reflection so tests can set or read state the UI does not show. Most tests first go through
 * feed, so their assertions start from a loaded first page, and they read watch history straight
 * from the SharedPreferences file the app writes.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.example.videoplayer.fragment.ShortDramaHomeFragment;
import com.example.videoplayer.model.VideoItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class ShortDramaFeedTest extends AppTestBase {
    /**
     * The description of drama 2009 as the page shows it after a "第N集 | " prefix, for whichever
     * episode is playing.
     */
    private static final String BLURB_2009 = "替姐出嫁的她，意外收获一段真情。";

    /**
     * Returns only after the pager holds exactly 10 items and page 0's player has a non-empty
     * media URI. Assertions made earlier would see an empty or half-filled feed.
     */
    private static ShortDramaHomeActivity feed(ActivityController<ShortDramaHomeActivity> c) {
        ShortDramaHomeActivity a = c.get();
        ViewPager2 vp = a.findViewById(R.id.view_pager);
        waitUntil(() -> vp.getAdapter().getItemCount() == 10 && playingUri(player(a, 0)).length() > 0);
        return a;
    }

    /**
     * FragmentStateAdapter tags each page fragment "f" plus its item id, which with default ids is
     * the position. The result is null for a page the pager has not created yet.
     */
    private static Fragment page(ShortDramaHomeActivity a, int i) {
        return a.getSupportFragmentManager().findFragmentByTag("f" + i);
    }

    /**
     * Yields null instead of throwing when the page fragment or its view does not exist yet, so it
     * can be called inside wait conditions before the page is laid out.
     */
    private static Player player(ShortDramaHomeActivity a, int i) {
        Fragment f = page(a, i);
        return f == null || f.getView() == null ? null : ((StyledPlayerView) f.getView().findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * Looks the field up on ShortDramaHomeFragment itself, private fields included, and makes it
     * accessible so tests can read or overwrite fragment state.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field f = ShortDramaHomeFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The raw JSON list the app keeps, or "" when none is stored, so a startsWith check on an
     * empty history fails rather than throwing.
     */
    private static String history() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("short_drama_watch_history", 0).getString("history_list", "");
    }

    @Test
    public void feedPlaysEpisodesInTurnThenNextDramaAndLoadsNextPage() {
        MainActivity main = launchMain();
        CustomBottomNavBar bar = main.findViewById(R.id.bottom_nav);
        // The bar builds its items after layout. The tab at index 3 is checked by its label before
        // it is clicked.
        waitUntil(() -> bar.getChildCount() == 5);
        assertEquals("短剧", ((TextView) bar.getChildAt(3)).getText().toString());
        bar.getChildAt(3).performClick();
        // The feed is built from the intent the tab click started, so any extras the tab passes
        // reach the activity under test.
        Intent open = next(main, ShortDramaHomeActivity.class);

        ShortDramaHomeActivity a = feed(Robolectric.buildActivity(ShortDramaHomeActivity.class, open).setup());
        ViewPager2 vp = a.findViewById(R.id.view_pager);
        View p0 = page(a, 0).getView();
        Player p = player(a, 0);
        assertEquals("替嫁千金", text(p0, R.id.tv_video_title));
        assertEquals("第1集 | " + BLURB_2009, text(p0, R.id.tv_video_desc));
        assertTrue(playingUri(p), playingUri(p).endsWith("/media/site/d2009e1.mp4"));

        p.clearMediaItems(); // an emptied playlist ends the episode (STATE_ENDED) as the media's end would
        // The same page switches to episode 2; the pager does not move.
        waitUntil(() -> playingUri(p).endsWith("/media/site/d2009e2.mp4"));
        assertEquals("第2集 | " + BLURB_2009, text(p0, R.id.tv_video_desc));
        // The saved entry has episodeIndex 1 of totalEpisodes 2: the second of two episodes,
        // counted from zero, as the banner test's index 2 reads 第3/4集.
        assertTrue(history(), history().startsWith("[{\"videoId\":2009,\"title\":\"替嫁千金\",\"coverUrl\":\"" + server.getBaseUrl()
                + "upload/duanju/2009.jpg\",\"episodeIndex\":1,\"totalEpisodes\":2,"));

        // Ending the drama's last episode moves the pager itself to position 1, which starts the
        // next drama at its first episode.
        p.clearMediaItems();
        waitUntil(() -> vp.getCurrentItem() == 1 && playingUri(player(a, 1)).endsWith("/media/site/d2002e1.mp4"));
        assertEquals("逆袭之路", text(page(a, 1).getView(), R.id.tv_video_title));
        // a page given another drama plays that drama from its first episode
        player(a, 1).clearMediaItems();
        // Putting page 1 on its second episode first means the wait below passes only if
        // setVideoItem resets the episode, not because the page was already on episode 1.
        waitUntil(() -> playingUri(player(a, 1)).endsWith("/media/site/d2002e2.mp4"));
        ((ShortDramaHomeFragment) page(a, 1)).setVideoItem(new Gson().fromJson("{\"id\":2009,\"name\":\"替嫁千金\","
                + "\"playBs\":\"site\",\"playUrl\":\"第1集$d2009e1#第2集$d2009e2\"}", VideoItem.class));
        waitUntil(() -> playingUri(player(a, 1)).endsWith("/media/site/d2009e1.mp4"));
        assertEquals("替嫁千金", text(page(a, 1).getView(), R.id.tv_video_title));

        // Position 7 of 10 is near the end of the loaded feed. The count going from 10 to 11 shows
        // one more drama was appended from the next page.
        vp.setCurrentItem(7, false);
        waitUntil(() -> vp.getAdapter().getItemCount() == 11);
        vp.setCurrentItem(10, false);
        // ViewPager2 creates the fragment at position 10 and its view only after it lays out that
        // page, so both are awaited before reading the title.
        waitUntil(() -> page(a, 10) != null && page(a, 10).getView() != null);
        assertEquals("重生之我是大小姐", text(page(a, 10).getView(), R.id.tv_video_title));
    }

    @Test
    public void fullscreenHidesBarAndBackLeavesItBeforeClosing() throws Exception {
        ActivityController<ShortDramaHomeActivity> c = Robolectric.buildActivity(ShortDramaHomeActivity.class, new Intent()).setup();
        ShortDramaHomeActivity a = feed(c);
        View p0 = page(a, 0).getView();
        View bar = a.findViewById(R.id.bottom_nav);
        // The fullscreen click only requests landscape. The test builds a landscape Configuration
        // with width and height swapped and delivers it itself.
        p0.findViewById(R.id.ll_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = a.getResources().getConfiguration().screenWidthDp;
        c.configurationChange(land);
        // Robolectric recreates the activity on a configuration change unless the activity handles
        // it. The same instance here shows the feed handles the change in place, keeping its pages
        // and players.
        assertSame(a, c.get());
        // Gives posted and delayed layout changes 300 ms of main-looper time before the visibility
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, p0.findViewById(R.id.ll_episode_info).getVisibility());
        assertEquals(View.VISIBLE, p0.findViewById(R.id.ll_top_landscape).getVisibility());
        assertEquals("替嫁千金", text(p0, R.id.tv_title_landscape));

        // The first back only leaves fullscreen: portrait is requested again and the bar returns,
        // while the activity keeps running.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, p0.findViewById(R.id.ll_top_landscape).getVisibility());

        Fragment f = page(a, 0); // a landscape video turned sideways, then history tapped at once
        // The listener is called directly with 90 degrees instead of waiting for a sensor event.
        // isLandscapeVideo is set first, so the turn counts as one that should enter fullscreen.
        field("isLandscapeVideo").setBoolean(f, true);
        ((OrientationEventListener) field("orientationListener").get(f)).onOrientationChanged(90);
        // A history tap right after the turn must leave the page in its portrait layout: episode
        // info shown and landscape top bar hidden.
        p0.findViewById(R.id.tv_watch_history).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, p0.findViewById(R.id.ll_episode_info).getVisibility());
        assertEquals(View.GONE, p0.findViewById(R.id.ll_top_landscape).getVisibility());
        // With nothing in fullscreen, a single back now finishes the activity, with RESULT_OK as
        // its result.
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void continueWatchingBannerResumesLatestHistory() {
        // Progress 65000 ms is shown as 1分5秒, and the zero-based episodeIndex 2 of 4 as 第3/4集.
        storeWatchHistoryJson("[{\"videoId\":2001,\"title\":\"总裁的契约甜妻\",\"coverUrl\":\"\",\"episodeIndex\":2,"
                + "\"totalEpisodes\":4,\"progress\":65000,\"timestamp\":1}]");
        ShortDramaHomeActivity a = Robolectric.buildActivity(ShortDramaHomeActivity.class, new Intent()).setup().get();
        View banner = a.findViewById(R.id.fl_continue_watch);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("总裁的契约甜妻", text(a, R.id.tv_cw_title));
        assertEquals("已观看 1分5秒 · 第3/4集", text(a, R.id.tv_cw_progress));

        // The button hides the banner and opens the player with the stored id, episode index and
        // progress passed through unchanged.
        a.findViewById(R.id.tv_cw_btn).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        Intent i = next(a, ShortDramaPlayerActivity.class);
        assertEquals(2001, i.getIntExtra("video_id", 0));
        assertEquals(2, i.getIntExtra("resume_episode", -1));
        assertEquals(65000L, i.getLongExtra("resume_progress", -1));
    }

    @Test
    public void leavingAndReturningKeepsFeedWithoutStalePosition() throws Exception {
        String watched = "{\"videoId\":2002,\"title\":\"逆袭之路\",\"coverUrl\":\"\",\"episodeIndex\":1,"
                + "\"totalEpisodes\":5,\"progress\":9000,\"timestamp\":1}";
        storeWatchHistoryJson("[" + watched + "]");
        ActivityController<ShortDramaHomeActivity> c = Robolectric.buildActivity(ShortDramaHomeActivity.class, new Intent()).setup();
        ShortDramaHomeActivity a = feed(c);
        CustomBottomNavBar bar = a.findViewById(R.id.bottom_nav);
        waitUntil(() -> bar.getChildCount() == 5);
        // Right after setup the bar's selection is 0. After returning it must be 3, the index of
        // the 短剧 tab in the first test.
        assertEquals(0, bar.getSelectedIndex());
        Player p = player(a, 0);
        AtomicInteger errors = new AtomicInteger();
        // Counts playback errors, so the test can tell how many load attempts failed.
        p.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException e) {
                errors.incrementAndGet();
            }
        });
        field("isPrepared").setBoolean(page(a, 0), true); // as after a READY state, which allows one retry
        // Seeking before prepare lets the test check that the failed loads and the retry keep the
        // 5000 ms position.
        p.seekTo(5000);
        p.prepare();
        run(() -> errors.get() == 2); // the stand-in serves no media: the load fails, is re-prepared once, fails again
        // Waiting up to 2 more seconds without a third error shows only one retry is made.
        long calm = System.currentTimeMillis() + 2000;
        run(() -> errors.get() > 2 || System.currentTimeMillis() > calm);
        assertEquals(2, errors.get());
        assertEquals(5000, p.getCurrentPosition());

        // After stop the page has playWhenReady off and resumePosition at -1, so no earlier
        // position is left to be restored on return.
        c.pause().stop();
        assertFalse(p.getPlayWhenReady());
        assertEquals(-1L, field("resumePosition").getLong(page(a, 0)));

        // On return no other activity is started, the bar shows the 短剧 index again, and the same
        // player resumes.
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(a));
        assertEquals(3, bar.getSelectedIndex());
        assertTrue(p.getPlayWhenReady());

        // This visit's 2009 entry is at the front of the history, and the stored 2002 entry is
        // kept unchanged at the end, so new entries go first.
        c.pause().stop().destroy();
        assertTrue(history(), history().startsWith("[{\"videoId\":2009,"));
        assertTrue(history(), history().endsWith("," + watched + "]"));
    }

    @Test
    public void progressMovesOnAfterPauseAndPlay() throws IOException {
        ShortDramaHomeActivity a = feed(Robolectric.buildActivity(ShortDramaHomeActivity.class, new Intent()).setup());
        View p0 = page(a, 0).getView();
        ExoPlayer p = (ExoPlayer) player(a, 0);
        // With media to play, the seek bar should rise above 0 once playback runs.
        playLocal(p);
        SeekBar bar = p0.findViewById(R.id.sb_progress);
        run(() -> bar.getProgress() > 0);
        // A tap on the player view pauses. After a second of looper time playback has stopped, and
        // the bar value is recorded.
        p0.findViewById(R.id.player_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(p.isPlaying());
        int paused = bar.getProgress();
        // A second tap resumes, and the bar must pass the recorded paused value.
        p0.findViewById(R.id.player_view).performClick();
        run(() -> bar.getProgress() > paused);
    }

    @Test
    public void unreachableServerShowsLoadFailure() throws Exception {
        // With the app pointed at closedUrl(), the feed request fails. A toast starting with 加载失败:
        // appears and the pager adapter stays empty.
        pointAppAt(closedUrl());
        ShortDramaHomeActivity a = Robolectric.buildActivity(ShortDramaHomeActivity.class, new Intent()).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("加载失败: "));
        assertEquals(0, ((ViewPager2) a.findViewById(R.id.view_pager)).getAdapter().getItemCount());
    }
}
