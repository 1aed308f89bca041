/*
 * A single process-wide holder that pairs one ExoPlayer with one Surface for a floating player,
 * together with the video size shown in it. attachPlayer and attachSurface may come in either
 * order, and bind connects them only once both are present. At that point it seeks to the stored
 * position and, if asked, starts playback. Every public method except get synchronizes on the
 * instance. The remaining methods forward to the player and do nothing, or return zero, when no
 * player is attached.
 */
package com.example.videoplayer;

import android.view.Surface;

import com.google.android.exoplayer2.ExoPlayer;

public class FloatPlayerBridge {

    /**
     * Created lazily on the first get call; the synchronized get ensures only one instance is
     * made.
     */
    private static FloatPlayerBridge instance;

    private ExoPlayer player;
    private Surface surface;
    /**
     * Saved by attachPlayer and applied by bind each time a surface becomes available, not just
     * once.
     */
    private long pendingPosition;
    private boolean pendingPlayWhenReady;
    private int videoWidth;
    private int videoHeight;
    private VideoSizeListener videoSizeListener;

    public interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height);
    }

    private FloatPlayerBridge() {}

    public static synchronized FloatPlayerBridge get() {
        if (instance == null) {
            instance = new FloatPlayerBridge();
        }
        return instance;
    }

    public synchronized void setVideoSizeListener(VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    /**
     * Non-positive sizes are ignored. The listener fires only on a real change and runs while the
     * lock is held.
     */
    public synchronized void setVideoSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(width, height);
            }
        }
    }

    public synchronized float getVideoAspectRatio() {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return 0f;
        }
        // Returns height divided by width, for example 1080 / 1920 = 0.5625 for a 1920x1080 video,
        // and 0 while the size is unknown.
        return (float) videoHeight / videoWidth;
    }

    public synchronized void attachPlayer(ExoPlayer exoPlayer, long position, boolean playWhenReady) {
        this.player = exoPlayer;
        this.pendingPosition = position;
        this.pendingPlayWhenReady = playWhenReady;
        // Takes the player's current size directly without notifying the size listener. The fields
        // may end up 0 if the player has no video size yet.
        if (exoPlayer != null && exoPlayer.getVideoSize() != null) {
            videoWidth = exoPlayer.getVideoSize().width;
            videoHeight = exoPlayer.getVideoSize().height;
        }
        bind();
    }

    /**
     * The player is handed back to the caller and the bridge forgets the surface and size. A later
     * attachPlayer is needed before the controls act on it again.
     */
    public synchronized ExoPlayer detachPlayer() {
        ExoPlayer detached = player;
        if (detached != null) {
            detached.clearVideoSurface();
            player = null;
        }
        surface = null;
        videoWidth = 0;
        videoHeight = 0;
        return detached;
    }

    public synchronized void attachSurface(Surface surface) {
        this.surface = surface;
        bind();
    }

    /**
     * The player keeps rendering into the old surface; clearPlayerSurface detaches it from the
     * player side.
     */
    public synchronized void detachSurface() {
        this.surface = null;
    }

    public synchronized void clearPlayerSurface() {
        if (player != null) {
            player.clearVideoSurface();
        }
    }

    /**
     * Called only from synchronized methods. Every successful bind seeks back to the position
     * given at attachPlayer, so reattaching a surface restarts from that point rather than from
     * the current position.
     */
    private void bind() {
        if (player == null || surface == null) {
            return;
        }
        player.setVideoSurface(surface);
        player.seekTo(pendingPosition);
        // When the flag is false, playback is neither started nor paused, and the player keeps its
        // current state.
        if (pendingPlayWhenReady) {
            player.play();
        }
    }

    public synchronized void togglePlayPause() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    public synchronized void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0L;
    }

    public synchronized long getDuration() {
        return player != null ? player.getDuration() : 0L;
    }

    public synchronized void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }
}
