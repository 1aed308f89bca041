/*
 * Plays a multi-episode short drama: onCreate reads a video id from the intent, loadVideoDetail
 * fetches the item, and setupEpisodes splits its play string into per-episode page URLs before
 * creating the ExoPlayer and starting the first or resumed episode. playEpisode resolves each page
 * URL through VideoUrlParser, keeps resolved URLs in cachedRealUrls, and pre-resolves up to three
 * following episodes so swipes and the automatic advance at an episode's end can start from the
 * cache. A touch layer turns taps into play/pause and vertical flings into previous/next episode,
 * while one main-thread handler drives the 500 ms progress loop, the 15 s auto-hide of landscape
 * controls and the delayed fullscreen switches. Lifecycle callbacks save position and play state
 * on pause and stop, write history, and restore playback on resume; favourite flags are kept per
 * video id in SharedPreferences.
 */
package com.example.videoplayer;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.videoplayer.model.DuanjuVideoResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;
import com.example.videoplayer.network.VideoUrlParser;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShortDramaPlayerActivity extends AppCompatActivity {

    /**
     * Name of the preferences file holding favourite flags; each video is stored under the key
     * "fav_" followed by its id, read in setupEpisodes and showDramaDetail and written in
     * toggleFavorite.
     */
    private static final String PREFS_FAVORITE = "favorite_list";
    
    private ExoPlayer player;
    private StyledPlayerView playerView;
    /**
     * Layer whose touch listener forwards every event to gestureDetector and consumes it; with the
     * player's own controller disabled, taps and flings reach playback only through it.
     */
    private View vTouchInterceptor;
    private ImageView ivBack;
    private ImageView ivFavorite;
    private ImageView ivShare;
    private ImageView ivMore;
    private ImageView ivClearScreen;
    private ImageView ivExpandEpisodes;
    private TextView tvEpisodeNumber;
    private TextView tvTotalEpisodes;
    private TextView tvStatus;
    private TextView tvFavoriteCount;
    private TextView tvShareCount;
    private TextView tvVideoTitle;
    private TextView tvPlayerCategory;
    private TextView tvVideoDesc;
    private TextView tvAuthorNote;
    private TextView tvReplay;
    private TextView tvLoadingText;
    private LinearLayout llTopBar;
    private LinearLayout llRightActions;
    private LinearLayout llEpisodeInfo;
    private LinearLayout llBottomBar;
    private LinearLayout llLoading;
    private LinearLayout llComplete;
    private LinearLayout llEpisodeSelect;
    private LinearLayout llFullscreen;
    private LinearLayout llTopLandscape;
    private ImageView ivBackLandscape;
    private TextView tvTitleLandscape;
    private TextView tvEpisodeLandscape;
    private ImageView ivPauseFullscreen;
    private ImageView ivPlayPause;
    private LinearLayout llBottomLandscape;
    private SeekBar sbProgressLandscape;
    private TextView tvCurrentTimeLandscape;
    private TextView tvTotalTimeLandscape;
    private SeekBar sbProgress;
    
    private GestureDetector gestureDetector;
    /**
     * Created by initHideControlsRunnable on the first switch to fullscreen;
     * cancelHideControlsTimer skips removal while it is still null.
     */
    private Runnable hideControlsRunnable;
    
    // 用于从SharedPreferences获取数据
    private SharedPreferences prefs;
    /**
     * Set by setupEpisodes once the detail request succeeds; until then favourite saving, history
     * writing and the episode and detail dialogs do nothing.
     */
    private VideoItem currentVideoItem;
    /**
     * Page URLs of the first play source in order; an index into this list is the episode index
     * used everywhere, including as the key of cachedRealUrls.
     */
    private List<String> episodeUrls = new ArrayList<>();
    /**
     * Raw '#'-separated pieces of the first play source, each normally "name$url";
     * updateEpisodeInfo shows the part before the first '$'.
     */
    private String[] episodeNames;
    /**
     * Hint passed with every page URL to VideoUrlParser; taken from the first playBs entry, or
     * else from the name part of the first two-part episode piece.
     */
    private String playBs = "";
    /**
     * Zero-based; every label adds one, so index 0 is shown as episode 1.
     */
    private int currentEpisodeIndex = 0;
    /**
     * True from the start of playEpisode until a URL is set or parsing fails; playNextEpisode and
     * playPreviousEpisode return at once while it is set, so swipes and end-of-episode events
     * during a slow parse do not stack further episode changes.
     */
    private boolean isChangingEpisode = false;
    /**
     * Main-looper handler shared by the progress loop, the control auto-hide timer and the delayed
     * fullscreen switches; onPause and onStop remove only the progress runnable.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isFavorited = false;
    private boolean isClearScreen = false;
    /**
     * Displayed favourite count; it starts at a fixed value and toggleFavorite moves it by one
     * either way, so it is not read from the server or from preferences.
     */
    private int favoriteCount = 77000;
    /**
     * Blurb of the current item, empty when missing; updateEpisodeInfo appends it to the
     * description line.
     */
    private String videoBlurb = "";
    
    // 缓存解析后的真实URL
    private Map<Integer, String> cachedRealUrls = new HashMap<>();
    
    // 滑动手势相关
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * A fling changes episode only if it moves more than 100 px vertically and also exceeds 800
     * px/s vertically; both must hold.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 800;
    
    // 用于界面切换时保持播放状态
    private long savedPosition = 0;
    /**
     * Written in onPause and onStop and applied in onResume, which resets savedPosition to 0 after
     * each restore.
     */
    private boolean savedPlayWhenReady = true;
    
    // 播放历史相关
    private ShortDramaHistoryManager shortDramaHistoryManager;
    /**
     * Start position and episode from the intent; resumeProgress is applied at the first
     * STATE_READY and then cleared, resumeEpisode only when it is a valid index. The defaults 0
     * and -1 mean the first episode from its start.
     */
    private long resumeProgress = 0;
    private int resumeEpisode = -1;

    // 横竖屏相关
    private boolean isFullscreen = false;
    /**
     * Updated from each video size report; it decides whether the portrait fullscreen button shows
     * and whether the orientation listener switches to fullscreen on its own.
     */
    private boolean isLandscapeVideo = false; // 视频本身是否是横屏视频
    private OrientationEventListener orientationListener;
    /**
     * Set when the orientation listener schedules an automatic switch; setFullscreen clears it,
     * which drops any automatic switch still waiting out its 300 ms delay.
     */
    private boolean isAutoFullscreen = false;
    /**
     * Only meaningful in fullscreen: hideControls and showControls return early in portrait.
     */
    private boolean isControlsVisible = true; // 横屏控制栏显示状态

    /**
     * Binds views and listeners, then loads the video named by the intent extra video_id; an id of
     * 0 or less shows a toast and ends the activity at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_drama_player);

        // 统计页面访问
        App app = (App) getApplication();
        app.trackScreen("/short_drama_player", "短剧播放");

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the window extend past the screen decorations so the video can draw under the
        // system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        // Obtained before any episode starts, because playEpisode writes history on every episode
        // change.
        shortDramaHistoryManager = ShortDramaHistoryManager.getInstance(this);

        // 设置沉浸式状态栏
        applyImmersiveMode();
        
        // 初始化方向监听器
        initOrientationListener();

        // 全面屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later the window may draw into the display cutout along the short
            // edges, so the video is not kept clear of a notch.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // 初始化视图
        playerView = findViewById(R.id.player_view);
        vTouchInterceptor = findViewById(R.id.v_touch_interceptor);
        ivBack = findViewById(R.id.iv_back);
        ivFavorite = findViewById(R.id.iv_favorite);
        ivShare = findViewById(R.id.iv_share);
        ivMore = findViewById(R.id.iv_more);
        ivClearScreen = findViewById(R.id.iv_clear_screen);
        ivExpandEpisodes = findViewById(R.id.iv_expand_episodes);
        tvEpisodeNumber = findViewById(R.id.tv_episode_number);
        tvFavoriteCount = findViewById(R.id.tv_favorite_count);
        tvShareCount = findViewById(R.id.tv_share_count);
        tvVideoTitle = findViewById(R.id.tv_video_title);
        tvPlayerCategory = findViewById(R.id.tv_player_category);
        tvVideoDesc = findViewById(R.id.tv_video_desc);
        tvAuthorNote = findViewById(R.id.tv_author_note);
        tvTotalEpisodes = findViewById(R.id.tv_total_episodes);
        tvStatus = findViewById(R.id.tv_status);
        tvReplay = findViewById(R.id.tv_replay);
        tvLoadingText = findViewById(R.id.tv_loading_text);
        llTopBar = findViewById(R.id.ll_top_bar);
        llRightActions = findViewById(R.id.ll_right_actions);
        llEpisodeInfo = findViewById(R.id.ll_episode_info);
        llBottomBar = findViewById(R.id.ll_bottom_bar);
        llLoading = findViewById(R.id.ll_loading);
        llComplete = findViewById(R.id.ll_complete);
        llEpisodeSelect = findViewById(R.id.ll_episode_select);
        llFullscreen = findViewById(R.id.ll_fullscreen);
        
        // 横屏视图控件
        llTopLandscape = findViewById(R.id.ll_top_landscape);
        ivBackLandscape = findViewById(R.id.iv_back_landscape);
        tvTitleLandscape = findViewById(R.id.tv_title_landscape);
        tvEpisodeLandscape = findViewById(R.id.tv_episode_landscape);
        ivPauseFullscreen = findViewById(R.id.iv_pause_fullscreen);
        ivPlayPause = findViewById(R.id.iv_play_pause);
        llBottomLandscape = findViewById(R.id.ll_bottom_landscape);
        sbProgressLandscape = findViewById(R.id.sb_progress_landscape);
        tvCurrentTimeLandscape = findViewById(R.id.tv_current_time_landscape);
        tvTotalTimeLandscape = findViewById(R.id.tv_total_time_landscape);

        // 初始化竖屏进度条
        sbProgress = findViewById(R.id.sb_progress);

        // 初始化手势检测器 - 单击播放/暂停，上下滑动切换剧集
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // In fullscreen a tap first brings back hidden landscape bars; otherwise both
                // branches toggle playback the same way.
                if (isFullscreen) {
                    // 横屏下单击播放/暂停
                    if (!isControlsVisible) {
                        toggleControlsVisibility();
                    } else if (player != null) {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.play();
                        }
                    }
                } else {
                    // 竖屏下单击播放/暂停
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.play();
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // deltaY is positive when the finger moves down the screen; a 300 px downward
                // fling at 1200 px/s passes both thresholds and goes to the previous episode.
                float deltaY = e2.getY() - e1.getY();
                
                if (Math.abs(deltaY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (deltaY > 0) {
                        // 向下滑动 - 上一集
                        playPreviousEpisode();
                    } else {
                        // 向上滑动 - 下一集
                        playNextEpisode();
                    }
                    return true;
                }
                
                // Short or slow drags fall through here and have no other effect, because the
                // touch layer consumes every event.
                return false;
            }
        });

        // 触摸监听 - 使用独立的触摸层
        vTouchInterceptor.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            // Returning true consumes the event even when the detector ignores it, so views
            // beneath the layer never receive these touches.
            return true;
        });

        // 设置进度条拖动监听
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps the progress loop's own setProgress calls from seeking.
                if (fromUser && player != null) {
                    long duration = player.getDuration();
                    // getDuration is not positive until the media reports a length, so drags
                    // before that are ignored.
                    if (duration > 0) {
                        // Progress is read as thousandths of the duration: progress 250 on a
                        // 120000 ms episode seeks to 30000 ms.
                        long seekPosition = (duration * progress) / 1000;
                        player.seekTo(seekPosition);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 设置横屏进度条拖动监听
        sbProgressLandscape.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same thousandths mapping as the portrait bar.
                if (fromUser && player != null) {
                    long duration = player.getDuration();
                    if (duration > 0) {
                        long seekPosition = (duration * progress) / 1000;
                        player.seekTo(seekPosition);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Restarts the 15 s auto-hide countdown at the start and end of a drag so the
                // landscape bars do not vanish right after the user touches them.
                resetHideControlsTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resetHideControlsTimer();
            }
        });

        // 设置点击监听
        ivBack.setOnClickListener(v -> finish());
        ivFavorite.setOnClickListener(v -> toggleFavorite());
        ivShare.setOnClickListener(v -> showShare());
        ivMore.setOnClickListener(v -> showMoreOptions());
        ivClearScreen.setOnClickListener(v -> toggleClearScreen());
        ivExpandEpisodes.setOnClickListener(v -> showEpisodeList());
        llEpisodeSelect.setOnClickListener(v -> showEpisodeList());
        llEpisodeInfo.setOnClickListener(v -> showDramaDetail());
        tvReplay.setOnClickListener(v -> replayAll());
        
        // 横竖屏切换按钮
        llFullscreen.setOnClickListener(v -> setFullscreen(true));
        ivBackLandscape.setOnClickListener(v -> setFullscreen(false));
        // The centre play icon and the portrait play button only flip playback; their icons follow
        // through onIsPlayingChanged.
        ivPauseFullscreen.setOnClickListener(v -> {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
        
        ivPlayPause.setOnClickListener(v -> {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
        
        // 禁用PlayerView的控制器，使用自定义控制
        playerView.setControllerAutoShow(false);
        // With the built-in controller off, every visible control comes from this activity's own
        // views.
        playerView.setUseController(false);

        // 获取传递的参数
        int videoId = getIntent().getIntExtra("video_id", 0);
        resumeProgress = getIntent().getLongExtra("resume_progress", 0);
        resumeEpisode = getIntent().getIntExtra("resume_episode", -1);

        // video_id defaults to 0 when absent, which lands in the else branch and closes the
        // activity.
        if (videoId > 0) {
            loadVideoDetail(videoId);
        } else {
            Toast.makeText(this, "无效的视频ID", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Flips the flag, moves the displayed count by one, stores the flag under fav_<id> once
     * preferences and the item are loaded, and tints the icon yellow or white; showDramaDetail
     * also calls it to bring the screen in line with the stored flag.
     */
    private void toggleFavorite() {
        isFavorited = !isFavorited;
        favoriteCount += isFavorited ? 1 : -1;
        // 保存到SharedPreferences
        if (prefs != null && currentVideoItem != null) {
            prefs.edit().putBoolean("fav_" + currentVideoItem.getId(), isFavorited).apply();
        }
        // 切换图标颜色
        if (isFavorited) {
            ivFavorite.setColorFilter(getResources().getColor(R.color.yellow_500));
        } else {
            ivFavorite.setColorFilter(getResources().getColor(R.color.white));
        }
        // 更新计数
        tvFavoriteCount.setText(formatNumber(favoriteCount));
    }

    /**
     * Only shows a toast; no share intent is started.
     */
    private void showShare() {
        // 分享功能
        Toast.makeText(this, "分享功能开发中", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new dialog on each call; a chosen speed is applied straight to the current player.
     */
    private void showMoreOptions() {
        MoreOptionsDialog dialog = new MoreOptionsDialog(this);
        dialog.setOnSpeedChangeListener(speed -> {
            if (player != null) {
                player.setPlaybackSpeed(speed);
            }
        });
        dialog.show();
    }

    /**
     * Does nothing until episodes are loaded; a selection goes through playEpisode, which ignores
     * out-of-range indices.
     */
    private void showEpisodeList() {
        if (currentVideoItem != null && !episodeUrls.isEmpty()) {
            EpisodeSelectDialog dialog = new EpisodeSelectDialog(this, currentVideoItem, 
                    currentEpisodeIndex, episodeUrls);
            dialog.setOnEpisodeSelectListener(episodeIndex -> {
                playEpisode(episodeIndex);
            });
            dialog.show();
        }
    }

    private void showDramaDetail() {
        if (currentVideoItem != null) {
            ShortDramaDetailDialog dialog = new ShortDramaDetailDialog(this, currentVideoItem, currentEpisodeIndex);
            dialog.setOnEpisodeSelectListener(episodeIndex -> {
                playEpisode(episodeIndex);
            });
            // 详情页可能改了收藏（同一个 favorite_list），关闭后显示存下的状态
            dialog.setOnDismissListener(d -> {
                // After the detail dialog closes, the stored flag is compared with isFavorited and
                // toggleFavorite runs once on a mismatch, which also corrects the count and the
                // icon tint.
                if (prefs.getBoolean("fav_" + currentVideoItem.getId(), false) != isFavorited) toggleFavorite();
            });
            dialog.show();
        }
    }

    /**
     * Hides only the episode info and the right-hand actions; the clear-screen icon dims to 0.5
     * alpha while the mode is on.
     */
    private void toggleClearScreen() {
        isClearScreen = !isClearScreen;
        if (isClearScreen) {
            // 隐藏信息
            llEpisodeInfo.setVisibility(View.GONE);
            llRightActions.setVisibility(View.GONE);
            ivClearScreen.setAlpha(0.5f);
        } else {
            // 显示信息
            llEpisodeInfo.setVisibility(View.VISIBLE);
            llRightActions.setVisibility(View.VISIBLE);
            ivClearScreen.setAlpha(0.9f);
        }
    }
    
    /**
     * Values of 10000 and above are shown in units of 万 with one decimal: 77000 gives "7.7万" and
     * 125000 gives "12.5万"; smaller values, negatives included, print as plain integers.
     */
    private String formatNumber(int num) {
        if (num >= 10000) {
            return String.format("%.1f万", num / 10000.0);
        }
        return String.valueOf(num);
    }

    /**
     * Shows the loading overlay and fetches the detail asynchronously; only a successful HTTP
     * response whose body reports success and carries data reaches setupEpisodes, while other
     * responses hide the overlay and show a toast unless the activity is finishing.
     */
    private void loadVideoDetail(int videoId) {
        showLoading(true);
        
        RetrofitClient.getApiService().getDuanjuVideoDetail(videoId).enqueue(new Callback<DuanjuVideoResponse>() {
            @Override
            public void onResponse(Call<DuanjuVideoResponse> call, Response<DuanjuVideoResponse> response) {
                // Drops the response when the activity is already finishing or destroyed, so no
                // views or player are touched afterwards.
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    VideoItem item = response.body().getData();
                    if (item != null) {
                        setupEpisodes(item);
                        return;
                    }
                }
                showLoading(false);
                Toast.makeText(ShortDramaPlayerActivity.this, "加载视频失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<DuanjuVideoResponse> call, Throwable t) {
                showLoading(false);
                Toast.makeText(ShortDramaPlayerActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs once the detail loads: restores the favourite state, parses the play string, fills the
     * header views, creates the player and starts the chosen episode. The early returns for a
     * missing play URL or an empty episode list leave the player uncreated.
     */
    private void setupEpisodes(VideoItem item) {
        currentVideoItem = item;
        
        // 加载收藏状态
        prefs = getSharedPreferences(PREFS_FAVORITE, MODE_PRIVATE);
        isFavorited = prefs.getBoolean("fav_" + item.getId(), false);
        if (isFavorited) {
            // Only the favourited case is tinted; otherwise the icon keeps whatever tint it
            // already has.
            ivFavorite.setColorFilter(getResources().getColor(R.color.yellow_500));
        }
        
        // 解析播放地址
        String playUrlStr = item.getPlayUrl();
        if (playUrlStr == null || playUrlStr.isEmpty()) {
            showLoading(false);
            Toast.makeText(this, "无播放地址", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Sources are separated by "$$$" and only the first one is used: "ep1$u1#ep2$u2$$$x1$v1"
        // leaves "ep1$u1#ep2$u2".
        String[] playSources = playUrlStr.split("\\$\\$\\$");
        
        String playBsStr = item.getPlayBs();
        String[] playBsList = (playBsStr != null && !playBsStr.isEmpty()) ? playBsStr.split("\\$\\$\\$") : new String[0];
        
        // The first playBs entry wins; when there is none, the loop below takes the name part of
        // the first two-part piece instead.
        playBs = playBsList.length > 0 ? playBsList[0].trim() : "";
        
        // Pieces are separated by '#': "ep1$u1#ep2$u2" gives URLs u1 and u2, and playBs "ep1" if
        // none was set; a piece without '$' is used whole as the URL, and blank pieces are
        // skipped.
        String[] episodesArray = playSources[0].split("#");
        for (String ep : episodesArray) {
            ep = ep.trim();
            if (ep.isEmpty()) continue;
            
            String[] parts = ep.split("\\$");
            if (parts.length >= 2) {
                if (playBs.isEmpty()) {
                    playBs = parts[0].trim();
                }
                episodeUrls.add(parts[1].trim());
            } else {
                episodeUrls.add(ep);
            }
        }
        
        if (episodeUrls.isEmpty()) {
            showLoading(false);
            Toast.makeText(this, "无剧集数据", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 获取剧集标题数组
        // The names are the "name$url" pieces of the play URL; updateEpisodeInfo keeps the name.
        episodeNames = episodesArray;
        
        // 更新UI
        String title = item.getName();
        if (title != null && !title.isEmpty()) {
            tvVideoTitle.setText(title);
        }
        
        // 设置分类标签
        String typeName = item.getTypeName();
        if (typeName != null && !typeName.isEmpty()) {
            tvPlayerCategory.setText(typeName);
            tvPlayerCategory.setVisibility(View.VISIBLE);
            
            // 设置随机颜色
            int[] colors = {
                0xFFFF9500, // 橙色
                0xFFFF4081, // 粉色强调色
                0xFF00E5FF, // 青色强调色
                0xFF76FF03, // 绿色强调色
                0xFFFFD740, // 琥珀色强调色
                0xFFE040FB, // 紫色强调色
                0xFF40C4FF, // 天蓝色强调色
                0xFF69F0AE  // 薄荷绿
            };
            // A new Random picks one of the eight colours, so the tag colour can differ each time
            // the screen opens.
            int randomColor = colors[new Random().nextInt(colors.length)];
            
            // 创建背景drawable
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(4 * getResources().getDisplayMetrics().density);
            // Keeps the chosen hue but sets alpha to 180 of 255, so the video shows faintly
            // through the 4 dp rounded tag.
            drawable.setColor(Color.argb(180, 
                Color.red(randomColor),
                Color.green(randomColor),
                Color.blue(randomColor)));
            
            tvPlayerCategory.setBackground(drawable);
            tvPlayerCategory.setTextColor(0xFFFFFFFF);
            tvPlayerCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            tvPlayerCategory.setVisibility(View.GONE);
        }
        
        // 设置简介
        String description = item.getBlurb();
        if (description == null || description.isEmpty()) {
            description = "";
        }
        videoBlurb = description;
        
        // 隐藏作者备注
        tvAuthorNote.setVisibility(View.GONE);
        
        // 更新集数信息
        updateEpisodeInfo();
        
        // 初始化播放器
        initPlayer();
        
        // 播放指定集数（如果有断点续播信息）
        int startEpisode = (resumeEpisode >= 0 && resumeEpisode < episodeUrls.size()) ? resumeEpisode : 0;
        // A resume episode outside 0 to size minus 1, such as the default -1, or 7 for a
        // five-episode drama, falls back to episode 0.
        playEpisode(startEpisode);
    }

    /**
     * Creates the activity's only player and attaches one listener that drives episode advance,
     * the resume seek, progress updates, play icons and the layout for the video's aspect ratio;
     * playback starts in ZOOM mode until the first size report.
     */
    private void initPlayer() {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        
        // 添加播放状态监听器
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The end of an episode moves to the next one; on the last episode playNextEpisode
                // shows the completion panel instead.
                if (playbackState == Player.STATE_ENDED) {
                    playNextEpisode();
                }
                if (playbackState == Player.STATE_READY) {
                    // 播放准备好后，设置断点续播
                    if (resumeProgress > 0) {
                        player.seekTo(resumeProgress);
                        resumeProgress = 0;
                    }
                    // 开始更新进度条
                    startProgressUpdate();
                } else {
                    // 停止进度更新
                    stopProgressUpdate();
                }
            }
            
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Restarts the progress loop on resume, because the loop stops rescheduling itself
                // while paused.
                if (isPlaying) startProgressUpdate();
                // 更新播放/暂停图标（竖屏和横屏都需要）
                if (isFullscreen) {
                    // 横屏模式
                    if (isPlaying) {
                        ivPauseFullscreen.setVisibility(View.GONE);
                        ivPauseFullscreen.setImageResource(R.drawable.ic_pause);
                        // showControls re-arms the 15 s hide, which only posts while playing.
                        showControls();
                    } else {
                        // Pausing in fullscreen shows the centre play icon and the bars, then
                        // cancels any pending hide so the paused controls stay on screen.
                        ivPauseFullscreen.setVisibility(View.VISIBLE);
                        ivPauseFullscreen.setImageResource(R.drawable.ic_play);
                        showControls();
                        cancelHideControlsTimer();
                    }
                } else {
                    // 竖屏模式
                    if (isPlaying) {
                        ivPlayPause.setVisibility(View.GONE);
                        ivPlayPause.setImageResource(R.drawable.ic_pause);
                    } else {
                        ivPlayPause.setVisibility(View.VISIBLE);
                        ivPlayPause.setImageResource(R.drawable.ic_play);
                    }
                }
            }
            
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                int width = videoSize.width;
                int height = videoSize.height;
                // A wider-than-tall video counts as landscape: 1920x1080 gets FIT, no bottom
                // margin and the fullscreen button, while 1080x1920 gets ZOOM and a 76 dp bottom
                // margin. Reports with a zero dimension are ignored.
                if (width > 0 && height > 0) {
                    // 根据视频比例判断是横屏还是竖屏
                    boolean isLandscape = width > height;
                    isLandscapeVideo = isLandscape;
                    
                    // 设置播放器显示模式
                    if (isLandscape) {
                        // 横屏视频：使用FIT模式
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    } else {
                        // 竖屏视频：使用ZOOM模式填满
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    }
                    
                    // 动态调整播放器布局
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
                    if (isLandscape) {
                        // 横屏视频占满区域
                        params.bottomMargin = 0;
                    } else {
                        // 竖屏视频留出空间
                        params.bottomMargin = dpToPx(76);
                    }
                    playerView.setLayoutParams(params);
                    
                    // 显示/隐藏全屏按钮
                    if (!isFullscreen) {
                        // In fullscreen the button stays hidden; applyFullscreenUI restores it
                        // from isLandscapeVideo on the way back to portrait.
                        llFullscreen.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }
    
    /**
     * Copies the playback position to the portrait bar and, in fullscreen, to the landscape bar
     * and time labels.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                if (duration > 0) {
                    // 竖屏进度条
                    int progress = (int) ((1000L * position) / duration);
                    // The position is scaled to thousandths of the duration with a long multiply:
                    // 45000 ms of 90000 ms gives 500.
                    sbProgress.setProgress(progress);
                    
                    // 横屏进度条
                    if (isFullscreen) {
                        updateFullscreenProgress();
                    }
                }
                // The runnable only reschedules itself while the player is playing, so a pause
                // ends the 500 ms loop. startProgressUpdate restarts it when playback resumes.
                handler.postDelayed(this, 500);
            }
        }
    };
    
    /**
     * Removing first keeps at most one copy of the loop queued, since both the READY state and the
     * isPlaying change call this.
     */
    private void startProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }
    
    private void stopProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Ignores out-of-range indices or a missing player; otherwise updates labels, starts
     * pre-resolving the next episodes, writes history at position 0, then plays from the cache or
     * resolves the page URL first. The parse callbacks post to the UI thread and clear
     * isChangingEpisode.
     */
    private void playEpisode(int index) {
        if (index < 0 || index >= episodeUrls.size() || player == null) {
            return;
        }
        
        isChangingEpisode = true;
        currentEpisodeIndex = index;
        llComplete.setVisibility(View.GONE);
        
        // 更新剧集信息显示
        updateEpisodeInfo();
        
        // 预解析后续3集（只准备1-3集滑动解析数据）
        preCacheNextEpisodes(index);
        
        // 保存播放历史
        saveShortDramaHistory(0);
        
        // 检查缓存中是否有真实URL
        String cachedUrl = cachedRealUrls.get(index);
        // A cached URL starts at once without the loading overlay and clears isChangingEpisode in
        // the same call.
        if (cachedUrl != null) {
            // 直接播放缓存的URL
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(cachedUrl));
            player.setMediaItem(mediaItem);
            player.setPlayWhenReady(true);
            player.prepare();
            showLoading(false);
            isChangingEpisode = false;
            return;
        }
        
        // 显示加载动画
        showLoading(true);
        
        // 解析视频URL
        VideoUrlParser.parseVideoUrl(episodeUrls.get(index), playBs, new VideoUrlParser.OnParseListener() {
            @Override
            public void onSuccess(String realUrl) {
                // The resolved URL is cached before the player check, so it is kept for reuse even
                // when the activity has already released its player.
                runOnUiThread(() -> {
                    // 缓存解析后的URL
                    cachedRealUrls.put(index, realUrl);
                    if (player == null) return;
                    
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(realUrl));
                    player.setMediaItem(mediaItem);
                    player.setPlayWhenReady(true);
                    player.prepare();
                    showLoading(false);
                    isChangingEpisode = false;
                });
            }

            @Override
            public void onFailure(String error) {
                // On failure no new media item is set; only the overlay and the guard flag are
                // reset and the error text shown.
                runOnUiThread(() -> {
                    showLoading(false);
                    isChangingEpisode = false;
                    Toast.makeText(ShortDramaPlayerActivity.this, "解析失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * At the last index the completion panel is shown instead of wrapping; replayAll starts again
     * from episode 0.
     */
    private void playNextEpisode() {
        if (isChangingEpisode) return;
        
        int nextIndex = currentEpisodeIndex + 1;
        if (nextIndex < episodeUrls.size()) {
            playEpisode(nextIndex);
        } else {
            // 播放完毕，显示完结页面
            llComplete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * At index 0 a downward swipe does nothing.
     */
    private void playPreviousEpisode() {
        if (isChangingEpisode) return;
        
        int prevIndex = currentEpisodeIndex - 1;
        if (prevIndex >= 0) {
            llComplete.setVisibility(View.GONE);
            playEpisode(prevIndex);
        }
    }
    
    /**
     * 预缓存后续3集的真实URL（预解析1-3集）
     */
    private void preCacheNextEpisodes(int currentIndex) {
        // 只预解析后续3集
        for (int i = 1; i <= 3; i++) {
            // On index 4 of 6 episodes only index 5 is resolved, because 6 and 7 are out of range;
            // indices already in the cache are skipped.
            int nextIndex = currentIndex + i;
            if (nextIndex < episodeUrls.size() && !cachedRealUrls.containsKey(nextIndex)) {
                VideoUrlParser.parseVideoUrl(episodeUrls.get(nextIndex), playBs, new VideoUrlParser.OnParseListener() {
                    @Override
                    public void onSuccess(String realUrl) {
                        // Results land in the same map playEpisode reads, so a later swipe to this
                        // episode skips parsing.
                        cachedRealUrls.put(nextIndex, realUrl);
                    }

                    @Override
                    public void onFailure(String error) {
                        // 预缓存失败不影响正常使用
                    }
                });
            }
        }
    }

    private void replayAll() {
        llComplete.setVisibility(View.GONE);
        playEpisode(0);
    }

    /**
     * Rebuilds the episode labels and the description line; for index 1 with name piece "ep2$u2"
     * and blurb "B" it shows "第2集 | ep2 | B". The separator before the blurb is added whenever a
     * blurb exists, because the text already starts with the episode number.
     */
    private void updateEpisodeInfo() {
        // 竖屏信息
        tvEpisodeNumber.setText("第" + (currentEpisodeIndex + 1) + "集");
        tvTotalEpisodes.setText("全" + episodeUrls.size() + "集");
        // Status shows the item's type name, or "已完结" before the item is loaded.
        tvStatus.setText(currentVideoItem != null ? currentVideoItem.getTypeName() : "已完结");
        
        // 横屏信息更新
        if (isFullscreen && tvEpisodeLandscape != null) {
            tvEpisodeLandscape.setText(getEpisodeText());
        }
        
        // 更新视频描述信息: 第X集 | 剧集名 | 简介
        StringBuilder desc = new StringBuilder();
        desc.append("第").append(currentEpisodeIndex + 1).append("集 | ");
        
        // 添加剧集名称
        if (episodeNames != null && currentEpisodeIndex < episodeNames.length) {
            String epName = episodeNames[currentEpisodeIndex];
            if (epName != null && !epName.isEmpty()) {
                // 去掉可能的$符号
                String[] parts = epName.split("\\$");
                desc.append(parts.length > 0 ? parts[0] : epName);
            }
        }
        
        // 添加简介
        if (videoBlurb != null && !videoBlurb.isEmpty()) {
            if (desc.length() > 0) {
                desc.append(" | ");
            }
            desc.append(videoBlurb);
        }
        
        tvVideoDesc.setText(desc.toString());
        
        // 更新收藏数
        tvFavoriteCount.setText(formatNumber(favoriteCount));
    }

    /**
     * 保存短剧播放历史
     * @param currentPosition 当前播放进度(毫秒)
     */
    private void saveShortDramaHistory(long currentPosition) {
        if (currentVideoItem != null && shortDramaHistoryManager != null) {
            // The image falls back from the configured pic URL to the thumb, then to the cover;
            // the manager gets id, name, image, zero-based episode, episode count and position.
            String imageUrl = AppConfigManager.getDuanjuImageUrl(currentVideoItem.getPic());
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = currentVideoItem.getThumb();
            }
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = currentVideoItem.getCoverUrl();
            }
            
            shortDramaHistoryManager.addHistory(
                    currentVideoItem.getId(),
                    currentVideoItem.getName(),
                    imageUrl,
                    currentEpisodeIndex,
                    episodeUrls.size(),
                    currentPosition
            );
        }
    }

    private void showLoading(boolean show) {
        llLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (isFullscreen) {
            setFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied whenever the window regains focus, for example after a dialog closes, so the
        // system bars are hidden again.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // 应用沉浸式模式
        applyImmersiveMode();
        
        // 启用方向监听
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        
        // 恢复播放状态
        if (player != null && player.getMediaItemCount() > 0) {
            // Skipped until an episode has been set. Because onStop calls stop, prepare is needed
            // again; the seek to savedPosition resumes where onPause or onStop left off, and
            // savedPosition is then reset to 0.
            player.setPlayWhenReady(savedPlayWhenReady);
            player.seekTo(savedPosition);
            savedPosition = 0;
            // 确保播放器准备好
            player.prepare();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 保存播放状态
        if (player != null) {
            // Remembers whether playback was running so onResume restores play or pause as it was,
            // then pauses.
            savedPosition = player.getCurrentPosition();
            savedPlayWhenReady = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
        }
        // 停止进度更新
        handler.removeCallbacks(progressRunnable);
        
        // 禁用方向监听
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // 保存播放历史
        if (player != null) {
            // The position is read again here so history gets the real position, unlike the 0
            // written on each episode change.
            savedPosition = player.getCurrentPosition();
            saveShortDramaHistory(savedPosition);
            // 保持播放器状态，不释放
            player.stop();
        }
        // 停止进度更新
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Releasing and nulling the player makes the parse callbacks and click handlers that
            // check for null do nothing.
            player.release();
            player = null;
        }
    }
    
    /**
     * 初始化方向监听器
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat or the angle cannot be
                // told; such readings are ignored.
                if (orientation == ORIENTATION_UNKNOWN) return;
                
                // 如果当前是横屏视频，且用户手持设备选择横屏方向，则自动进入横屏模式
                if (isLandscapeVideo) {
                    // 判断是否为横屏方向：60度到120度，或240度到300度
                    boolean isLandscapeOrientation = (orientation > 60 && orientation < 120) || 
                                                     (orientation > 240 && orientation < 300);
                    
                    // Readings strictly between 60 and 120 degrees or between 240 and 300 count as
                    // sideways, so 90 or 270 qualify while 60 or 180 do not. Only a landscape
                    // video not already fullscreen triggers the switch, which applies the
                    // fullscreen UI without requesting a screen orientation.
                    if (isLandscapeOrientation && !isFullscreen) {
                        // 自动进入横屏全屏播放
                        isAutoFullscreen = true;
                        // Every sideways reading queues another delayed task; the isFullscreen
                        // check lets only the first apply, and clearing isAutoFullscreen in
                        // setFullscreen drops any still waiting.
                        handler.postDelayed(() -> {
                            if (isAutoFullscreen && !isFullscreen) {
                                isFullscreen = true;
                                applyFullscreenUI(true);
                            }
                        }, 300); // 延迟300ms
                    }
                }
            }
        };
    }
    
    /**
     * 应用沉浸式模式
     */
    private void applyImmersiveMode() {
        // Hides the status and navigation bars in sticky immersive mode, so an edge swipe shows
        // them only briefly, and lays content out as if they were absent.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }
    
    /**
     * 切换全屏模式
     */
    private void setFullscreen(boolean fullscreen) {
        // Clears isAutoFullscreen, requests the orientation, and applies the landscape UI 300 ms
        // later only if still fullscreen, so leaving within that window skips it; the portrait UI
        // is applied at once.
        isFullscreen = fullscreen;
        isAutoFullscreen = false;
        
        if (fullscreen) {
            // 切换到横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // 延迟应用全屏UI，等待方向切换完成
            handler.postDelayed(() -> {
                if (isFullscreen) {
                    applyFullscreenUI(true);
                }
            }, 300);
        } else {
            // 切换回竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            applyFullscreenUI(false);
        }
    }
    
    /**
     * 应用全屏UI状态
     */
    private void applyFullscreenUI(boolean fullscreen) {
        // Returns early if called before the views are bound.
        if (playerView == null || llEpisodeInfo == null) return;
        
        // 确保沉浸式模式
        applyImmersiveMode();
        
        // Landscape removes the bottom margin, hides the portrait bars and shows the landscape
        // bars with a fresh auto-hide timer; portrait restores the 76 dp margin, shows the
        // fullscreen button only for a landscape video and cancels the timer.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) playerView.getLayoutParams();
        if (fullscreen) {
            // 全屏模式
            params.bottomMargin = 0;
            // 隐藏底部信息
            llEpisodeInfo.setVisibility(View.GONE);
            llBottomBar.setVisibility(View.GONE);
            llRightActions.setVisibility(View.GONE);
            llFullscreen.setVisibility(View.GONE);
            llTopBar.setVisibility(View.GONE);
            // 显示横屏控制栏
            llTopLandscape.setVisibility(View.VISIBLE);
            llBottomLandscape.setVisibility(View.VISIBLE);
            sbProgress.setVisibility(View.GONE);
            // 初始化控制栏显示状态
            isControlsVisible = true;
            // The hide runnable must exist before resetHideControlsTimer posts it.
            initHideControlsRunnable();
            resetHideControlsTimer();
            // 设置标题和集数
            if (currentVideoItem != null) {
                tvTitleLandscape.setText(currentVideoItem.getName());
            }
            tvEpisodeLandscape.setText(getEpisodeText());
            // 初始化横屏进度条
            updateFullscreenProgress();
            // 播放键在横屏模式下由控制栏显示控制
            if (ivPlayPause != null) {
                ivPlayPause.setVisibility(View.GONE);
            }
        } else {
            // 竖屏模式
            params.bottomMargin = dpToPx(76);
            // 显示底部信息
            llEpisodeInfo.setVisibility(View.VISIBLE);
            llBottomBar.setVisibility(View.VISIBLE);
            llRightActions.setVisibility(View.VISIBLE);
            llFullscreen.setVisibility(isLandscapeVideo ? View.VISIBLE : View.GONE);
            llTopBar.setVisibility(View.VISIBLE);
            // 隐藏横屏控制栏
            llTopLandscape.setVisibility(View.GONE);
            llBottomLandscape.setVisibility(View.GONE);
            ivPauseFullscreen.setVisibility(View.GONE);
            sbProgress.setVisibility(View.VISIBLE);
            // 根据播放状态更新播放按钮图标
            if (player != null && ivPlayPause != null) {
                if (player.isPlaying()) {
                    ivPlayPause.setVisibility(View.GONE);
                } else {
                    ivPlayPause.setVisibility(View.VISIBLE);
                    ivPlayPause.setImageResource(R.drawable.ic_play);
                }
            }
            cancelHideControlsTimer();
        }
        playerView.setLayoutParams(params);
    }
    
    /**
     * dp转px
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel; 76 dp at density 2.625 is 199.5, which becomes
        // 199.5 + 0.5 = 200 px.
        return (int) (dp * density + 0.5f);
    }
    
    /**
     * 初始化隐藏控制栏的Runnable
     */
    private void initHideControlsRunnable() {
        if (hideControlsRunnable == null) {
            hideControlsRunnable = () -> {
                hideControls();
            };
        }
    }
    
    /**
     * 重置控制栏隐藏定时器
     */
    private void resetHideControlsTimer() {
        // Cancels first so at most one hide is pending; while paused nothing is posted, so the
        // bars stay until playback resumes.
        cancelHideControlsTimer();
        if (player != null && player.isPlaying()) {
            handler.postDelayed(hideControlsRunnable, 15000); // 15秒后隐藏
        }
    }
    
    /**
     * 取消控制栏隐藏定时器
     */
    private void cancelHideControlsTimer() {
        if (hideControlsRunnable != null) {
            handler.removeCallbacks(hideControlsRunnable);
        }
    }
    
    /**
     * 切换控制栏显示/隐藏
     */
    private void toggleControlsVisibility() {
        // Called from a fullscreen tap only when the bars are hidden; while they show, a tap
        // toggles playback instead.
        if (isControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }
    
    /**
     * 隐藏控制栏
     */
    private void hideControls() {
        // Both hideControls and showControls act only in fullscreen, so nothing in portrait can
        // hide the landscape bars.
        if (!isFullscreen) return;
        llTopLandscape.setVisibility(View.GONE);
        llBottomLandscape.setVisibility(View.GONE);
        isControlsVisible = false;
    }
    
    /**
     * 显示控制栏
     */
    private void showControls() {
        if (!isFullscreen) return;
        llTopLandscape.setVisibility(View.VISIBLE);
        llBottomLandscape.setVisibility(View.VISIBLE);
        isControlsVisible = true;
        resetHideControlsTimer();
    }
    
    /**
     * 更新横屏进度条
     */
    private void updateFullscreenProgress() {
        // Also called once on entering fullscreen so the bar is right even while paused; 30000 of
        // 120000 ms gives progress 250 and the labels "00:30" and "02:00".
        if (player != null) {
            long position = player.getCurrentPosition();
            long duration = player.getDuration();
            if (duration > 0) {
                int progress = (int) (position * 1000 / duration);
                sbProgressLandscape.setProgress(progress);
                tvCurrentTimeLandscape.setText(formatTime(position));
                tvTotalTimeLandscape.setText(formatTime(duration));
            }
        }
    }
    
    /**
     * 格式化时间
     */
    private String formatTime(long millis) {
        // Minutes are not wrapped into hours: 125000 ms gives "02:05" and 3725000 ms gives
        // "62:05".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    
    /**
     * 获取剧集文本
     */
    private String getEpisodeText() {
        // Same one-based label as the portrait episode number, shown in the landscape top bar.
        return "第" + (currentEpisodeIndex + 1) + "集";
    }
}
