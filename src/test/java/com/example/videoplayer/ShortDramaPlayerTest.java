/*
 * Robolectric tests drive the single-drama player activity for drama 2001, which has four
 * episodes. They cover episode changes by vertical flings on the touch interceptor and by the
 * detail and episode-select dialogs, favourites, surviving pause and background, the end-of-series
 * page, fullscreen bars, and parser answers arriving after destroy. The fields c, a and p are set
 * by open, which builds the activity, waits for its StyledPlayerView to get an ExoPlayer, and then
 * waits for the expected episode. awaitEpisode, tap, fling and touch all read those fields, so
 * open must run before them. After each test, close destroys any activity still alive, so it does
 * not outlive the test.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.model.ShortDramaHistoryItem;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.VideoUrlParser;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortDramaPlayerTest extends AppTestBase {
    /**
     * The drama's blurb. The description view shows it after two "第N集 | " prefixes.
     */
    private static final String DESC = "一纸契约，让平凡女孩与冷面总裁绑在了一起。";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set again by every open call. After a second open in one test, these point at the new
     * activity and player.
     */
    private ActivityController<ShortDramaPlayerActivity> c;
    private ShortDramaPlayerActivity a;
    private ExoPlayer p;

    @Test
    public void showsDramaAndChangesEpisodesBySwipeAndDialogs() {
        open(new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001), 1);
        assertEquals("总裁的契约甜妻", text(a, R.id.tv_video_title));
        assertEquals("甜宠", text(a, R.id.tv_player_category));
        assertEquals("全4集", text(a, R.id.tv_total_episodes));
        // The episode label appears twice before the blurb, as the view shows it for episode 1.
        assertEquals("第1集 | 第1集 | " + DESC, text(a, R.id.tv_video_desc));

        // A negative distance moves the finger upward and plays the next episode. A positive one
        // goes back.
        fling(-600);
        awaitEpisode(2);
        assertEquals("第2集 | 第2集 | " + DESC, text(a, R.id.tv_video_desc));
        fling(600);
        awaitEpisode(1);

        a.findViewById(R.id.iv_more).performClick();
        // The speed button in the dialog from the more icon sets the player's speed to exactly 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_speed_2).performClick();
        assertEquals(2f, p.getPlaybackParameters().speed, 0f);

        a.findViewById(R.id.ll_episode_info).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        // The detail dialog shows likes in 万 units and lists one cell per episode. The fourth cell
        // plays episode 4 and closes the dialog.
        assertEquals("5.6万", text(detail, R.id.tv_like_count));
        assertEquals("全4集 · 8.2分 · 2025 · 大陆", text(detail, R.id.tv_info));
        ViewGroup grid = detail.findViewById(R.id.ll_episodes);
        assertEquals(4, grid.getChildCount());
        grid.getChildAt(3).performClick();
        assertFalse(detail.isShowing());
        awaitEpisode(4);

        a.findViewById(R.id.iv_expand_episodes).performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        // The third cell of the select dialog plays episode 3. The newest history entry stores it
        // as zero-based index 2 of 4.
        assertEquals("甜宠 · 共4集", text(select, R.id.tv_info));
        ((ViewGroup) select.findViewById(R.id.grid_episodes)).getChildAt(2).performClick();
        awaitEpisode(3);
        ShortDramaHistoryItem h = ShortDramaHistoryManager.getInstance(app).getAllHistory().get(0);
        assertEquals(2001, h.getVideoId());
        assertEquals(2, h.getEpisodeIndex());
        assertEquals(4, h.getTotalEpisodes());

        // For 95 episodes with index 93 current (episode 94), the group holding it is 61-95. It is
        // coloured orange500 and lists its 95 − 60 = 35 episode cells.
        VideoItem long95 = new Gson().fromJson("{\"id\":2098,\"name\":\"长剧\",\"total\":95}", VideoItem.class);
        Dialog many = new ShortDramaDetailDialog(a, long95, 93);
        assertEquals("61-95", text(many, R.id.tv_episode_group_3));
        assertEquals(app.getColor(R.color.orange_500), ((TextView) many.findViewById(R.id.tv_episode_group_3)).getCurrentTextColor());
        assertEquals(35, ((ViewGroup) many.findViewById(R.id.ll_episodes)).getChildCount());
    }

    @Test
    public void favouriteIsOneFileCountedAndLikesFormatted() throws Exception {
        open(new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001), 1);
        a.findViewById(R.id.iv_favorite).performClick();
        // Favouriting writes fav_2001 into the favorite_list preferences. The private count read
        // by reflection rises by one to 77001.
        assertTrue(app.getSharedPreferences("favorite_list", 0).getBoolean("fav_2001", false));
        java.lang.reflect.Field count = ShortDramaPlayerActivity.class.getDeclaredField("favoriteCount");
        count.setAccessible(true);
        assertEquals(77001, count.getInt(a));

        a.findViewById(R.id.ll_episode_info).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("已收藏", text(detail, R.id.tv_favorite));
        // Un-favouriting from the detail dialog updates the dialog at once. The activity's count
        // drops back to 77000 only after the dismissal is processed on the looper.
        detail.findViewById(R.id.ll_favorite).performClick();
        assertEquals("收藏", text(detail, R.id.tv_favorite));
        detail.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77000, count.getInt(a));
        a.findViewById(R.id.iv_favorite).performClick();
        assertTrue(app.getSharedPreferences("favorite_list", 0).getBoolean("fav_2001", false));

        // The select dialog reads the same fav_2001 key, so it shows the favourite set by the
        // icon, and its toggle clears that key.
        a.findViewById(R.id.iv_expand_episodes).performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        assertEquals("已收藏", text(select, R.id.tv_favorite));
        select.findViewById(R.id.ll_favorite).performClick();
        assertFalse(app.getSharedPreferences("favorite_list", 0).getBoolean("fav_2001", true));

        VideoItem few = new Gson().fromJson("{\"id\":2099,\"name\":\"小剧\",\"hits\":9800,\"playUrl\":\"1$a\"}", VideoItem.class);
        // A hit count of 9800 is shown as the plain number, unlike the 万 form used above.
        assertEquals("9800", text(new ShortDramaDetailDialog(a, few, 0), R.id.tv_like_count));
    }

    @Test
    public void playbackSurvivesPauseAndBackgroundThenAdvancesAndResumesFromHistory() throws IOException {
        open(new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001), 1);
        // A full background cycle right after opening must not leave the player idle.
        c.pause().stop().restart().start().resume();
        assertNotEquals(Player.STATE_IDLE, p.getPlaybackState());
        playLocal(p);
        SeekBar bar = a.findViewById(R.id.sb_progress);
        run(() -> bar.getProgress() > 0);
        // Each tap pauses or resumes. Progress must pass the value it had while paused.
        tap();
        assertFalse(p.isPlaying());
        int paused = bar.getProgress();
        tap();
        run(() -> bar.getProgress() > paused);

        // Seeking to 100 ms before the end lets episode 1 end, and the activity moves on to
        // episode 2.
        p.seekTo(p.getDuration() - 100);
        awaitEpisode(2);
        playLocal(p);
        run(() -> p.getCurrentPosition() > 1000);
        // Stopping saves history: zero-based index 1 for episode 2 and more than 1000 ms of
        // progress.
        c.pause().stop();
        ShortDramaHistoryItem h = ShortDramaHistoryManager.getInstance(app).getAllHistory().get(0);
        assertEquals(1, h.getEpisodeIndex());
        assertTrue(h.getProgress() > 1000);
        // On return, playback resumes and passes the saved progress.
        c.restart().start().resume();
        assertTrue(p.getPlayWhenReady());
        run(() -> p.isPlaying() && p.getCurrentPosition() > h.getProgress());
        c.pause().stop().destroy();

        ActivityController<HistoryActivity> hc = Robolectric.buildActivity(HistoryActivity.class).setup();
        RecyclerView rv = hc.get().findViewById(R.id.rv_history);
        // Measuring and laying out the list at 1080×1920 makes the RecyclerView create its first
        // row so it can be clicked.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        Intent resume = next(hc.get());
        // The intent the history row started reopens episode 2. After playLocal the position is
        // not before the saved progress.
        open(resume, 2);
        playLocal(p);
        assertTrue(p.getCurrentPosition() >= h.getProgress());
    }

    @Test
    public void endOfLastEpisodeShowsCompletePageUntilAnEpisodeOrReplayIsChosen() throws IOException {
        // resume_episode is zero-based, so 3 opens the fourth and last episode.
        open(new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001).putExtra("resume_episode", 3), 4);
        View complete = a.findViewById(R.id.ll_complete);
        playLocal(p);
        // Ending the last episode shows the complete page, with the label still on 第4集.
        p.seekTo(p.getDuration() - 100);
        run(() -> complete.getVisibility() == View.VISIBLE);
        assertEquals("第4集", text(a, R.id.tv_episode_number));

        a.findViewById(R.id.iv_expand_episodes).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.grid_episodes)).getChildAt(1).performClick();
        assertEquals(View.GONE, complete.getVisibility());
        awaitEpisode(2);

        // Two upward flings step from episode 2 through 3 to 4, ready for a second ending.
        fling(-600);
        awaitEpisode(3);
        fling(-600);
        awaitEpisode(4);
        playLocal(p);
        p.seekTo(p.getDuration() - 100);
        run(() -> complete.getVisibility() == View.VISIBLE);
        // Replay hides the complete page and starts again from episode 1.
        a.findViewById(R.id.tv_replay).performClick();
        assertEquals(View.GONE, complete.getVisibility());
        awaitEpisode(1);
    }

    @Test
    public void tapInFullscreenBringsBackHiddenBarsAndKeepsPlaying() throws IOException {
        open(new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001), 1);
        playLocal(p);
        a.findViewById(R.id.ll_fullscreen).performClick();
        View bars = a.findViewById(R.id.ll_top_landscape);
        run(() -> bars.getVisibility() == View.VISIBLE);
        // After 16 s of looper time the landscape bars have hidden themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.GONE, bars.getVisibility());
        // A single tap in fullscreen brings back both top and bottom bars, and playWhenReady stays
        // on.
        tap();
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_bottom_landscape).getVisibility());
        assertTrue(p.getPlayWhenReady());
    }

    @Test
    public void parseAnswerAfterDestroyDoesNotTouchReleasedPlayer() {
        CountDownLatch hold = new CountDownLatch(1);
        AtomicBoolean drained = new AtomicBoolean();
        try {
            // This listener does not return until the latch opens in finally, which runs after the
            // activity is destroyed. The finally opens it even when an assertion fails, so the
            // blocked call cannot hang later tests.
            VideoUrlParser.parseVideoUrl("hold", "site", listener(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }));
            c = Robolectric.buildActivity(ShortDramaPlayerActivity.class,
                    new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001)).setup();
            waitUntil(() -> "总裁的契约甜妻".equals(text(c.get(), R.id.tv_video_title)));
            c.pause().stop().destroy();
        } finally {
            hold.countDown();
        }
        // Waiting for a second parse's answer and then idling the main looper lets any answers
        // still pending for the destroyed activity arrive. The test passes if none of them throws.
        VideoUrlParser.parseVideoUrl("drain", "site", listener(() -> drained.set(true)));
        waitUntil(drained::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersAfterTheScreenIsGoneAreDropped() {
        c = Robolectric.buildActivity(ShortDramaPlayerActivity.class,
                new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001)).create().start().resume();
        c.pause().stop().destroy();
        settle();
        assertNull(((StyledPlayerView) c.get().findViewById(R.id.player_view)).getPlayer());

        open(new Intent(app, ShortDramaPlayerActivity.class).putExtra("video_id", 2001), 1);
        // The detail dialog is opened just before destroy, so its answers also arrive after the
        // screen is gone.
        a.findViewById(R.id.ll_episode_info).performClick();
        c.pause().stop().destroy();
        settle();
    }

    @After
    public void close() {
        // Skips activities a test already destroyed, since destroying twice is not allowed.
        if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
    }

    private void open(Intent intent, int episode) {
        c = Robolectric.buildActivity(ShortDramaPlayerActivity.class, intent).setup();
        a = c.get();
        StyledPlayerView view = a.findViewById(R.id.player_view);
        waitUntil(() -> view.getPlayer() != null);
        // The player comes from the view once it is attached. awaitEpisode then checks that the
        // expected episode is playing.
        p = (ExoPlayer) view.getPlayer();
        awaitEpisode(episode);
    }

    /** The episode shows and its id went through api/jiexi to the player (first source, "site"). */
    private void awaitEpisode(int n) {
        // Also requires the episode label to match n, so URI and UI agree.
        run(() -> playingUri(p).endsWith("/media/site/d2001e" + n + ".mp4"));
        assertEquals("第" + n + "集", text(a, R.id.tv_episode_number));
    }

    private void tap() {
        // Down and up at one spot 50 ms apart. The 400 ms idle lets any tap handling posted with a
        // delay run before the caller checks state.
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, 500, 0);
        touch(t, MotionEvent.ACTION_UP, 500, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void fling(int dy) {
        // Three events over 100 ms from y = 800. With dy = -600 the finger passes 500 and lifts at
        // 200, an upward fling.
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, 800, 0);
        touch(t, MotionEvent.ACTION_MOVE, 800 + dy / 2, 50);
        touch(t, MotionEvent.ACTION_UP, 800 + dy, 100);
    }

    private void touch(long t, int action, float y, long dt) {
        // Every event shares down time t and is placed at t + dt with x fixed at 500. It is sent
        // straight to the touch interceptor and recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t + dt, action, 500, y, 0);
        a.findViewById(R.id.v_touch_interceptor).dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Success and failure run the same action, since these tests only need to know the call
     * finished.
     */
    private static VideoUrlParser.OnParseListener listener(Runnable r) {
        return new VideoUrlParser.OnParseListener() {
            @Override
            public void onSuccess(String url) {
                r.run();
            }

            @Override
            public void onFailure(String error) {
                r.run();
            }
        };
    }
}
