package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.example.videoplayer.network.VideoUrlParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoParseViewTest extends AppTestBase {

    /**
     * The listener may run on another thread, so answers go through a blocking queue; the poll
     * waits at most 20 seconds, and a missing answer fails with "no answer".
     */
    private static String parse(String url, String type) throws Exception {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        VideoUrlParser.parseVideoUrl(url, type, new VideoUrlParser.OnParseListener() {
            @Override public void onSuccess(String realVideoUrl) { answer.add("ok " + realVideoUrl); }
            @Override public void onFailure(String error) { answer.add("fail " + error); }
        });
        String r = answer.poll(20, TimeUnit.SECONDS);
        assertTrue("no answer", r != null);
        return r;
    }

    private static String measure(View v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    /**
     * Anonymous subclass that overrides only the two size getters, enough for onPrepared and
     * measuring.
     */
    private static MediaPlayer video(int w, int h) {
        return new MediaPlayer() {
            @Override public int getVideoWidth() { return w; }
            @Override public int getVideoHeight() { return h; }
        };
    }

    @Test
    public void jiexiAnswersThePlayableUrl() throws Exception {
        assertEquals("ok " + server.getBaseUrl() + "media/site/m1001e1.mp4", parse("m1001e1", "site"));
        assertEquals("ok http://media.example/a.m3u8?x=1&y=2", parse("http://media.example/a.m3u8?x=1&y=2", "cdn"));
    }

    @Test
    public void unparsableUrlOrDeadHostFails() throws Exception {
        assertEquals("fail 解析视频URL失败", parse("not a url", "site"));
        pointAppAt(closedUrl());
        assertTrue(parse("m1001e1", "site").startsWith("fail 解析异常"));
    }

    @Test
    public void centerCropFillsTheSpaceKeepingTheVideoRatio() {
        // Before any video size is known, the view fills the given space exactly.
        CenterCropVideoView v = new CenterCropVideoView(RuntimeEnvironment.getApplication());
        assertEquals("1080x1920", measure(v, 1080, 1920));
        StringBuilder started = new StringBuilder();
        v.setOnPreparedListener(mp -> started.append("a"));
        v.setVideoURI(Uri.parse("http://media.example/a.mp4"));
        // A 1920x1080 video in a 1080x1920 space is scaled by max(1080/1920, 1920/1080) = 1.778,
        // so the width becomes 1920 × 1.778 ≈ 3413 and the height 1080 × 1.778 = 1920.
        shadowOf(v).getOnPreparedListener().onPrepared(video(1920, 1080));
        assertEquals("3413x1920", measure(v, 1080, 1920));
        // A new source with a new listener; the 1080x1920 video in a 1920x1080 space scales by
        // 1.778 the other way, giving 1920x3413.
        v.setVideoPath("http://media.example/b.mp4");
        v.setOnPreparedListener(mp -> started.append("b"));
        shadowOf(v).getOnPreparedListener().onPrepared(video(1080, 1920));
        assertEquals("1920x3413", measure(v, 1920, 1080));
        assertEquals("the caller's listener runs too, set before or after the source", "ab", started.toString());
    }

    /**
     * Puts a FullScreenVideoView in a 1080x1080 FrameLayout and plants a MediaPlayer in
     * VideoView's private mMediaPlayer. After start() it reads the size listener back from
     * MediaPlayer's private field. Each size pair is then fed to that listener, with a re-layout
     * after each, and the final measured size is returned.
     */
    private static String fullScreen(int... videoSizes) throws Exception {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        FullScreenVideoView v = new FullScreenVideoView(RuntimeEnvironment.getApplication());
        parent.addView(v, new FrameLayout.LayoutParams(-1, -1));
        measure(parent, 1080, 1080);
        parent.layout(0, 0, 1080, 1080);
        assertEquals(1080, v.getWidth());
        MediaPlayer mp = new MediaPlayer();
        Field f = VideoView.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        f.set(v, mp);
        v.start();
        Field l = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
        l.setAccessible(true);
        // videoSizes is read in width-height pairs; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < videoSizes.length; i += 2) {
            ((MediaPlayer.OnVideoSizeChangedListener) l.get(mp)).onVideoSizeChanged(mp, videoSizes[i], videoSizes[i + 1]);
            measure(parent, 1080, 1080);
            parent.layout(0, 0, 1080, 1080);
        }
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity);
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fullScreenFitsTheVideoInsideItsParent() throws Exception {
        // 1920x1080 fitted into 1080x1080 scales by 1080/1920 = 0.5625, giving 1080 × 607.5,
        // measured as 607; the portrait case is the mirror image, and a 0x0 size before a real one
        // leaves the same result.
        assertEquals("1080x607", fullScreen(1920, 1080));
        assertEquals("607x1080", fullScreen(1080, 1920));
        assertEquals("a 0x0 size is skipped", "1080x607", fullScreen(0, 0, 1920, 1080));
    }
}
