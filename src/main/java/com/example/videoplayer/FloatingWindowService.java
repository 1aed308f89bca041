/*
 * Shows video from FloatPlayerBridge in a draggable, pinch-resizable overlay window, run as a
 * foreground service with an ongoing notification. onStartCommand records which activity to return
 * to and its extras, builds the window once, and posts the notification. createFloatWindow
 * inflates the layout, wires the TextureView surface to the player, and installs the touch, seek
 * and button handlers. The window's height always follows width times currentAspectRatio, which
 * starts from the bridge's reported ratio and is updated by its video size callback. Controls
 * appear on tap, poll progress every 500 ms while shown, and hide after a delay, all on one
 * main-looper handler.
 */
package com.example.videoplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

public class FloatingWindowService extends Service {

    // ===== 可调视觉参数 =====
    private static final int      CORNER_RADIUS_DP       = 10;        // 圆角半径
    /**
     * Stored as height divided by width, so 9/16 = 0.5625 gives a landscape 16:9 window; for
     * example, 1035 px wide becomes 582 px tall.
     */
    private static final float    FALLBACK_ASPECT_RATIO  = 9f / 16f;  // 无视频数据时的兜底比例
    /**
     * clampW enforces only this minimum, both here and during a pinch; no maximum width is
     * applied.
     */
    private static final int      MIN_WIDTH_DP           = 120;       // 最小窗口宽度
    private static final long     CONTROLS_AUTO_HIDE_MS  = 3000;      // 控制层自动隐藏延迟
    private static final String   CHANNEL_ID             = "float_player_channel";
    private static final int      NOTIFICATION_ID        = 1001;
    // =======================

    public static final String EXTRA_TARGET_ACTIVITY = "target_activity";

    private WindowManager windowManager;
    private View floatView;
    private WindowManager.LayoutParams floatParams;

    private float currentAspectRatio = FALLBACK_ASPECT_RATIO; // 当前高宽比，由视频实际尺寸驱动
    
    private TextureView textureView;
    private ImageView  ivPlayPause;
    private ImageView  ivBack;
    private ImageView  ivFloatClose;
    private SeekBar    sbProgress;

    private String targetActivityClass;
    /** The starter's extras, handed back to the target activity so a rebuilt one knows what plays. */
    private Bundle targetExtras;

    // 双指缩放（保持高宽比）
    private ScaleGestureDetector scaleDetector;
    private int scaleBaseWidth, scaleBaseHeight;
    /**
     * True between onScaleBegin and onScaleEnd; while it is set, the touch listener skips drag and
     * tap handling so a pinch does not also move the window.
     */
    private boolean isScaling = false;

    // 拖拽
    private float initialX, initialY, initialTouchX, initialTouchY;
    
    // 控制层状态
    private boolean controlsVisible = false;
    /**
     * Main-looper handler shared by the hide timer, the progress poll and the video-size callback,
     * so every window and view change runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideControlsRunnable = this::hideControls;

    /**
     * Reposts itself every 500 ms until hideControls or onDestroy removes it. A duration of 0 or
     * less is skipped, so the bar keeps its last values; positions are cast to int milliseconds.
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            FloatPlayerBridge player = FloatPlayerBridge.get();
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            if (dur > 0) {
                sbProgress.setMax((int) dur);
                sbProgress.setProgress((int) pos);
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Pauses the bridge's player when the screen turns off; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                FloatPlayerBridge.get().pause();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start intents and by stopSelf from the close
        // button.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        createNotificationChannel();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Each start refreshes the return target and its extras, but the window is built only on the
     * first start, while floatView is still null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            targetActivityClass = intent.getStringExtra(EXTRA_TARGET_ACTIVITY);
            targetExtras = intent.getExtras();
        }

        if (floatView == null) {
            createFloatWindow();
        }

        // Reposted on every start so the notification's content intent carries the latest target.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        startForeground(NOTIFICATION_ID, createNotification());
        return START_NOT_STICKY;
    }

    // ========== 控制层显隐 ==========

    /**
     * 显示控制层（返回、关闭、进度条，可选播放/暂停）
     * @param showPlayPause 是否同时显示播放/暂停按钮
     */
    private void showControls(boolean showPlayPause) {
        // Cancels any pending hide so that repeated taps restart the full CONTROLS_AUTO_HIDE_MS
        // countdown.
        handler.removeCallbacks(hideControlsRunnable);

        controlsVisible = true;

        // 返回按钮始终显示
        ivBack.setVisibility(View.VISIBLE);
        ivBack.animate().alpha(1f).setDuration(150);

        ivFloatClose.setVisibility(View.VISIBLE);
        ivFloatClose.animate().alpha(1f).setDuration(150);

        sbProgress.setVisibility(View.VISIBLE);

        if (showPlayPause) {
            ivPlayPause.setVisibility(View.VISIBLE);
            ivPlayPause.animate().alpha(0.85f).setDuration(150);
        } else {
            ivPlayPause.setVisibility(View.GONE);
            ivPlayPause.setAlpha(0f);
        }
        
        // 开始更新进度
        handler.post(updateProgressRunnable);

        // 定时隐藏
        handler.postDelayed(hideControlsRunnable, CONTROLS_AUTO_HIDE_MS);
    }

    /** 隐藏所有控制按钮 */
    private void hideControls() {
        // Stops the progress poll first. The three icons fade over 200 ms and become GONE only
        // when their animation ends, while the seek bar disappears at once.
        handler.removeCallbacks(updateProgressRunnable);
        controlsVisible = false;
        ivPlayPause.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction(() -> ivPlayPause.setVisibility(View.GONE));
        ivBack.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction(() -> ivBack.setVisibility(View.GONE));
        ivFloatClose.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction(() -> ivFloatClose.setVisibility(View.GONE));
        sbProgress.setVisibility(View.GONE);
    }

    /** 更新播放/暂停图标 */
    private void updatePlayPauseIcon() {
        // Called after togglePlayPause, so the icon shows the new state: the pause icon while
        // playing, the play icon otherwise.
        if (FloatPlayerBridge.get().isPlaying()) {
            ivPlayPause.setImageResource(R.drawable.ic_pause);
        } else {
            ivPlayPause.setImageResource(R.drawable.ic_play);
        }
    }

    // ========== 窗口创建 ==========

    private void createFloatWindow() {
        // TYPE_APPLICATION_OVERLAY is required from Android O on; older releases use TYPE_PHONE.
        int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

        // A ratio of 0 or less means the bridge has no video size yet, so the 9:16 fallback stays.
        float rawRatio = FloatPlayerBridge.get().getVideoAspectRatio();
        if (rawRatio > 0) {
            currentAspectRatio = rawRatio;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW   = dm.widthPixels;
        // Takes 96% of the screen width in dp, truncated. For example, 1080 px at density 3 is 360
        // dp; times 0.96 this is 345 dp, which dp() turns back into 1035 px.
        int widthDp   = (int)((int)(screenW / dm.density) * 0.96f);
        int initWidth = dp(Math.max(MIN_WIDTH_DP, widthDp));

        // Not focusable and not touch-modal, so key input stays with the app below and touches
        // outside the window pass through to it.
        floatParams = new WindowManager.LayoutParams(
            initWidth,
            (int)(initWidth * currentAspectRatio),
            overlayType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT);

        floatParams.gravity = Gravity.TOP | Gravity.START;
        // Centres the window horizontally: (1080 - 1035) / 2 = 22 px from the left, and 80 dp from
        // the top.
        floatParams.x = (screenW - initWidth) / 2;
        floatParams.y = dp(80);

        floatView = LayoutInflater.from(this).inflate(R.layout.layout_float_player, null);
        
        textureView     = floatView.findViewById(R.id.float_texture_view);
        ivPlayPause     = floatView.findViewById(R.id.iv_play_pause);
        ivBack          = floatView.findViewById(R.id.iv_back);
        ivFloatClose    = floatView.findViewById(R.id.iv_float_close);
        sbProgress      = floatView.findViewById(R.id.sb_progress);

        // 设置 Surface 监听器
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        // 返回按钮点击 → 跳回 Activity
        ivBack.setOnClickListener(v -> {
            // Reopens the stored activity with its extras; if the PendingIntent was cancelled, the
            // tap does nothing.
            try { getReturnIntent().send(); } catch (PendingIntent.CanceledException ignored) {}
        });

        // 关闭按钮
        ivFloatClose.setOnClickListener(v -> {
            // Stopping the service runs onDestroy, which pauses playback and removes this window.
            stopSelf();
        });
        
        // 视频尺寸变化时调整窗口
        FloatPlayerBridge.get().setVideoSizeListener((w, h) -> {
            // Posted to the main handler so the resize runs on the UI thread, where the window
            // layout is updated.
            handler.post(() -> adaptWindowToVideoSize(w, h));
        });
        
        final int radius = dp(CORNER_RADIUS_DP);
        // This outline, combined with clipToOutline, rounds all four corners of the window content
        // using the pixel radius.
        floatView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        floatView.setClipToOutline(true);

        // 进度条拖动事件
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by the progress poll, so only
                // drags seek; each drag step also cancels the hide timer.
                if (fromUser) {
                    FloatPlayerBridge.get().seekTo(progress);
                    handler.removeCallbacks(hideControlsRunnable);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { handler.removeCallbacks(hideControlsRunnable); }
            // Restarts the hide countdown once the finger lifts from the bar.
            @Override public void onStopTrackingTouch(SeekBar bar) { handler.postDelayed(hideControlsRunnable, CONTROLS_AUTO_HIDE_MS); }
        });

        // ScaleGestureDetector（双指缩放，保持高宽比）
        scaleDetector = new ScaleGestureDetector(this,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector d) {
                    isScaling = true;
                    scaleBaseWidth  = floatParams.width;
                    scaleBaseHeight = floatParams.height;
                    return true;
                }
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // Height is recomputed from the clamped width so the ratio holds; for example,
                    // width 1035 at ratio 0.5625 gives 582.
                    int newW = clampW(Math.round(scaleBaseWidth * d.getScaleFactor()));
                    floatParams.width  = newW;
                    floatParams.height = (int)(newW * currentAspectRatio);
                    windowManager.updateViewLayout(floatView, floatParams);
                    return true;
                }
                @Override
                public void onScaleEnd(ScaleGestureDetector d) { isScaling = false; }
        });

        // 拖拽 + 点击手势
        floatView.setOnTouchListener((v, event) -> {
            // The detector must see every event first so it can begin a pinch; once scaling, drag
            // and tap logic is bypassed.
            scaleDetector.onTouchEvent(event);
            if (isScaling) return true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the window and finger start positions in raw screen coordinates,
                    // which do not shift as the window itself moves.
                    initialX = floatParams.x;
                    initialY = floatParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - initialTouchX;
                    float dy = event.getRawY() - initialTouchY;
                    // Movement under 5 px is ignored, so the small jitter of a tap does not move
                    // the window.
                    if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                        floatParams.x = (int)(initialX + dx);
                        floatParams.y = (int)(initialY + dy);
                        windowManager.updateViewLayout(floatView, floatParams);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    float upDx = Math.abs(event.getRawX() - initialTouchX);
                    float upDy = Math.abs(event.getRawY() - initialTouchY);
                    // The 10 px limit is wider than the 5 px drag threshold, so a gesture that
                    // moved the window by 5 to 9 px still counts as a tap.
                    if (upDx < 10 && upDy < 10) {
                        // 移动小于阈值视为点击
                        if (!controlsVisible) {
                            // 控制层隐藏时：显示控制层（不含播放/暂停按钮）
                            showControls(false);
                        } else {
                            // 控制层可见时：切换播放/暂停并显示播放/暂停按钮
                            FloatPlayerBridge.get().togglePlayPause();
                            updatePlayPauseIcon();
                            showControls(true);
                        }
                    }
                    return true;
            }
            return false;
        });

        // Adding the view shows the window; the SurfaceTexture listener then attaches the player
        // once the texture is ready.
        windowManager.addView(floatView, floatParams);
    }

    // ========== 窗口高宽比 ==========

    private void adaptWindowToVideoSize(int videoW, int videoH) {
        if (floatParams == null || floatView == null) return;
        // Height over width: a 1920x1080 video gives 1080 / 1920 = 0.5625.
        currentAspectRatio = (float) videoH / videoW;
        refreshWindowHeight();
    }

    private void refreshWindowHeight() {
        if (floatParams == null || floatView == null) return;
        // Only height and x change; y keeps wherever the user dragged the window.
        floatParams.height = (int)(floatParams.width * currentAspectRatio);
        
        // 重新居中并不改变宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        floatParams.x = (dm.widthPixels - floatParams.width) / 2;
        
        windowManager.updateViewLayout(floatView, floatParams);
    }

    // ========== 辅助 ==========

    private int clampW(int w) {
        // Raises small widths only: at density 3, a pinch down to 300 px returns 360 px (120 dp).
        int min = dp(MIN_WIDTH_DP);
        return w < min ? min : w;
    }

    // ========== Surface 生命周期 ==========

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Hands the player a new Surface over the texture each time one becomes available.
            FloatPlayerBridge.get().attachSurface(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            FloatPlayerBridge.get().detachSurface();
            // Returning true lets the TextureView release the SurfaceTexture itself after the
            // player detaches.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
    };

    // ========== 返回 Intent ==========

    private PendingIntent getReturnIntent() {
        Intent intent;
        try {
            // A null or unloadable class name makes Class.forName throw, and the intent then falls
            // back to VideoDetailActivity.
            Class<?> clazz = Class.forName(targetActivityClass);
            intent = new Intent(this, clazz);
        } catch (Exception e) {
            intent = new Intent(this, VideoDetailActivity.class);
        }
        // SINGLE_TOP reuses an instance already on top instead of stacking another; NEW_TASK is
        // needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resent extras let a recreated activity know what was playing; resume_from_float marks
        // the launch as coming from the overlay.
        if (targetExtras != null) intent.putExtras(targetExtras);
        intent.putExtra("resume_from_float", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the
        // existing PendingIntent. Android 12 and later require an explicit mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    // ========== 通知 ==========

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent; channels exist only from
            // Android O on.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "悬浮窗播放", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Builds the ongoing notification that startForeground needs; tapping it uses the same return
     * intent as the back button.
     */
    private Notification createNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        return builder
            .setContentTitle("视频播放中")
            .setContentText("点击通知返回播放页面")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(getReturnIntent())
            .setOngoing(true)
            .build();
    }

    // ========== 生命周期 ==========

    @Override
    public void onDestroy() {
        // Wrapped because unregisterReceiver throws if the receiver is not registered.
        try { unregisterReceiver(screenOffReceiver); } catch(Exception e){}
        // Pending callbacks are removed before the views go away, so none of them touch a removed
        // window.
        handler.removeCallbacks(updateProgressRunnable);
        handler.removeCallbacks(hideControlsRunnable);
        
        // 暂停播放并释放 Surface
        FloatPlayerBridge.get().pause();
        FloatPlayerBridge.get().clearPlayerSurface();
        FloatPlayerBridge.get().detachSurface();
        // Clearing the listener stops later size changes from reaching this destroyed service.
        FloatPlayerBridge.get().setVideoSizeListener(null);
        
        if (floatView != null) {
            // floatView is reset to null, so adaptWindowToVideoSize and refreshWindowHeight return
            // early afterwards.
            windowManager.removeView(floatView);
            floatView = null;
        }
        super.onDestroy();
    }

    /**
     * Converts dp to px with rounding; for example, 10 dp at density 2.75 is 27.5, which rounds to
     * 28.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
