/*
 * Plays one short drama on one page of a pager: it splits the item's play string into per-episode
 * URLs, resolves each through VideoUrlParser into a playable address, and plays the episodes in
 * order on an ExoPlayer. onViewCreated binds the views and listeners and calls setupVideo, which
 * parses the episodes, creates the player and, when this page is the host's current page, starts
 * playEpisode. The listeners in initPlayer move on to the next episode, resume a saved position
 * and drive the progress loop. cachedRealUrls is shared by playEpisode, preCacheNextEpisodes and
 * the host's pre-cache. The lifecycle callbacks save resumePosition and savedEpisodeIndex, which
 * setupVideo and the READY listener later use.
 */
package com.example.videoplayer.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.videoplayer.AppConfigManager;
import com.example.videoplayer.HistoryActivity;
import com.example.videoplayer.MainActivity;
import com.example.videoplayer.R;
import com.example.videoplayer.ShortDramaHistoryManager;
import com.example.videoplayer.ShortDramaHomeActivity;
import com.example.videoplayer.ShortDramaPlayerActivity;
import com.example.videoplayer.ShortDramaSearchActivity;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.VideoUrlParser;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 短剧首页Fragment - 单个视频播放页
 */
public class ShortDramaHomeFragment extends Fragment {

    private static final String TAG = "ShortDramaHomeFragment";

    /**
     * Implemented by the host Activity and found with instanceof. It is called with
     * positionInPager when the last episode ends, or when the last episode's URL fails to parse.
     */
    public interface OnPlaybackCompleteListener {
        void onAllEpisodesFinished(int position);
    }

    /** 全屏模式下返回键/手势返回监听，由 Activity 在拦截返回键时调用 */
    public interface OnFullscreenBackListener {
        void onFullscreenBackPressed();
    }

    private OnFullscreenBackListener fullscreenBackListener;
    private StyledPlayerView playerView;
    private TextView tvVideoTitle;
    private TextView tvVideoDesc;
    private TextView tvPlayerCategory;
    private TextView tvFavoriteCount;
    private ImageView ivSearch;
    private LinearLayout llTopTabs;
    private LinearLayout llEpisodeInfo;
    private LinearLayout llBottomBar;
    private LinearLayout llEpisodeSelect;
    private LinearLayout llLoading;
    private LinearLayout llRightActions;
    private SeekBar sbProgress;

    // 全屏相关控件
    private ImageView ivFullscreen;
    /**
     * Tappable fullscreen entry. It is visible only for a landscape video outside fullscreen, as
     * set by onVideoSizeChanged and by applyFullscreenUI(false).
     */
    private LinearLayout llFullscreen;
    private LinearLayout llTopLandscape;
    private TextView tvTitleLandscape;
    private LinearLayout llTabButtons;
    private ImageView ivPauseFullscreen;
    private ImageView ivPlayPause;
    private LinearLayout llBottomLandscape;
    private SeekBar sbProgressLandscape;
    private TextView tvCurrentTimeLandscape;
    private TextView tvTotalTimeLandscape;

    /**
     * Created in initPlayer and set to null by releasePlayer. onDestroyView keeps it alive, so a
     * recreated view can rebind it instead of building a new one.
     */
    private ExoPlayer player;
    private VideoItem videoItem;
    /**
     * Raw episode URLs from the first source of playUrl. Their index is the same episode index
     * used by currentEpisodeIndex and cachedRealUrls.
     */
    private List<String> episodeUrls = new ArrayList<>();
    /**
     * Passed to VideoUrlParser with every raw URL; setupVideo sets it from the first "$$$" group
     * of the item's playBs.
     */
    private String playBs = "";
    /**
     * Zero-based; the description shows it plus one.
     */
    private int currentEpisodeIndex = 0;
    /**
     * True from the start of playEpisode until the URL is resolved or its parse fails. While it is
     * set, playNextEpisode ignores STATE_ENDED, so an end event during a switch cannot skip a
     * further episode.
     */
    private boolean isChangingEpisode = false;
    /**
     * Derived from the decoded video size (width greater than height). It controls the resize
     * mode, the fullscreen button and whether the orientation listener acts.
     */
    private boolean isLandscapeVideo = false;
    private boolean isFullscreen = false;
    /**
     * Set only by the orientation listener and cleared by setFullscreen and
     * exitFullscreenBeforeNavigate. The two delayed fullscreen runnables check it to decide which
     * path may apply the fullscreen UI.
     */
    private boolean isAutoFullscreen = false; // 区分自动全屏和手动全屏
    /**
     * Only meaningful in fullscreen, because hideControls and showControls return early otherwise.
     */
    private boolean isControlsVisible = true;
    /**
     * Bound to the main looper, so the progress loop, the hide-controls timer and the delayed
     * fullscreen UI all run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable hideControlsRunnable;
    /**
     * Maps an episode index to its resolved playable URL. setupVideo clears it, so entries never
     * outlive the drama that filled them.
     */
    private Map<Integer, String> cachedRealUrls = new HashMap<>();
    private OrientationEventListener orientationListener;

    /**
     * Set on each READY and cleared when onPlayerError retries. It therefore allows one retry per
     * successful preparation.
     */
    private boolean isPrepared = false;
    /**
     * Compared with the host's current page position to decide whether this page plays. It is -1
     * when unknown.
     */
    private int positionInPager = -1;
    /**
     * Position in milliseconds to seek to on the next READY or IDLE resume; -1 means none.
     */
    private long resumePosition = -1;
    /**
     * When it is 0 or more, setupVideo starts from this episode instead of episode 0.
     */
    private int savedEpisodeIndex = -1; // 保存的resume集数

    // 每集标题缓存
    private String[] episodeNames;

    /**
     * Converts the position to a 0..1000 scale for the seek bars. For example, 30000 ms of a
     * 120000 ms episode gives 250. The duration check skips updates while the duration is still
     * unknown, which ExoPlayer reports as a negative value.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                if (duration > 0) {
                    // The multiplication is done in long before the division, so large positions
                    // do not overflow before scaling.
                    int progress = (int) (position * 1000 / duration);
                    sbProgress.setProgress(progress);
                    if (isFullscreen) {
                        updateFullscreenProgress();
                    }
                }
                // The loop re-posts itself only while playing. Once playback pauses it stops, and
                // it is restarted when the state becomes READY or playback starts again.
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Stores the item's fields in the arguments so a recreated fragment can rebuild it, and also
     * keeps the object directly for immediate use. The stored video_id is later compared in
     * playEpisode to tell whether the host's pre-cached URL still belongs to this drama.
     */
    public static ShortDramaHomeFragment newInstance(VideoItem videoItem, int position) {
        ShortDramaHomeFragment fragment = new ShortDramaHomeFragment();
        Bundle args = new Bundle();
        args.putInt("video_id", videoItem.getId());
        args.putString("video_name", videoItem.getName());
        args.putString("video_pic", videoItem.getPic());
        args.putString("video_play_url", videoItem.getPlayUrl());
        args.putString("video_play_bs", videoItem.getPlayBs());
        args.putString("video_type_name", videoItem.getTypeName());
        args.putString("video_blurb", videoItem.getBlurb());
        args.putInt("position", position);
        fragment.setArguments(args);
        fragment.videoItem = videoItem;
        fragment.positionInPager = position;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_short_drama_home, container, false);
    }

    /**
     * Obtained in onViewCreated; saveShortDramaHistory does nothing while it is still null.
     */
    private ShortDramaHistoryManager shortDramaHistoryManager;

    /**
     * The views are bound before setupVideo runs, because setupVideo writes to the text views and
     * initPlayer attaches the player to playerView. The orientation listener is created last but
     * only enabled in onResume.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化短剧历史管理器
        shortDramaHistoryManager = ShortDramaHistoryManager.getInstance(requireContext());

        // 初始化竖屏控件
        playerView = view.findViewById(R.id.player_view);
        tvVideoTitle = view.findViewById(R.id.tv_video_title);
        tvVideoDesc = view.findViewById(R.id.tv_video_desc);
        tvPlayerCategory = view.findViewById(R.id.tv_player_category);
        tvFavoriteCount = view.findViewById(R.id.tv_favorite_count);
        llEpisodeInfo = view.findViewById(R.id.ll_episode_info);
        llBottomBar = view.findViewById(R.id.ll_bottom_bar);
        llEpisodeSelect = view.findViewById(R.id.ll_episode_select);
        llLoading = view.findViewById(R.id.ll_loading);
        llRightActions = view.findViewById(R.id.ll_right_actions);
        sbProgress = view.findViewById(R.id.sb_progress);
        ivFullscreen = view.findViewById(R.id.iv_fullscreen);
        llFullscreen = view.findViewById(R.id.ll_fullscreen);

        // 初始化全屏控件
        llTopLandscape = view.findViewById(R.id.ll_top_landscape);
        tvTitleLandscape = view.findViewById(R.id.tv_title_landscape);
        llTopTabs = view.findViewById(R.id.ll_top_tabs);
        ivSearch = view.findViewById(R.id.iv_search);
        llTabButtons = view.findViewById(R.id.ll_tab_buttons);
        ivPauseFullscreen = view.findViewById(R.id.iv_pause_fullscreen);
        ivPlayPause = view.findViewById(R.id.iv_play_pause);
        llBottomLandscape = view.findViewById(R.id.ll_bottom_landscape);
        sbProgressLandscape = view.findViewById(R.id.sb_progress_landscape);
        tvCurrentTimeLandscape = view.findViewById(R.id.tv_current_time_landscape);
        tvTotalTimeLandscape = view.findViewById(R.id.tv_total_time_landscape);

        // 全屏返回按钮
        view.findViewById(R.id.iv_back_landscape).setOnClickListener(v -> {
            // Leaving fullscreen requests portrait and restores the portrait layout immediately.
            setFullscreen(false);
        });

        // 全屏按钮点击
        llFullscreen.setOnClickListener(v -> {
            setFullscreen(true);
        });

        // 暂停/播放按钮（全屏模式）
        ivPauseFullscreen.setOnClickListener(v -> {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });

        // 播放/暂停按钮（竖屏模式）
        ivPlayPause.setOnClickListener(v -> {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });

        // 全屏进度条拖拽
        sbProgressLandscape.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps the 0..1000 scale back to milliseconds; for example, 250 of a 120000 ms episode
            // seeks to 30000 ms. The fromUser check keeps the progress loop's own setProgress
            // calls from seeking.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    long duration = player.getDuration();
                    if (duration > 0) {
                        long seekPos = duration * progress / 1000;
                        player.seekTo(seekPos);
                    }
                }
            }
            // Touching the bar restarts the 15 s hide timer, but it only runs again while the
            // player is playing.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 拖拽时重置隐藏计时器
                resetHideControlsTimer();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resetHideControlsTimer();
            }
        });

        // 搜索按钮
        view.findViewById(R.id.iv_search).setOnClickListener(v -> {
            // Fullscreen is left before starting the next activity, so the landscape orientation
            // request does not stay in force on the new screen.
            exitFullscreenBeforeNavigate();
            Intent intent = new Intent(getActivity(), ShortDramaSearchActivity.class);
            startActivity(intent);
        });

        // 观看记录按钮（竖屏模式）
        view.findViewById(R.id.tv_watch_history).setOnClickListener(v -> {
            exitFullscreenBeforeNavigate();
            Intent intent = new Intent(getActivity(), HistoryActivity.class);
            startActivity(intent);
        });

        // 剧场按钮（竖屏模式）
        view.findViewById(R.id.tv_theater).setOnClickListener(v -> {
            exitFullscreenBeforeNavigate();
        // 跳转到主Activity并切换到短剧模块
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("fragment", "duanju");
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity instance in the task is brought
        // forward and the activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    });

        // 点击视频区域切换播放/暂停
        playerView.setOnClickListener(v -> {
            // Both branches toggle playback the same way, because ExoPlayer's play and pause set
            // playWhenReady to true or false. Tapping the video does not show or hide the
            // fullscreen controls.
            if (isFullscreen) {
                // 全屏模式下点击切换播放暂停
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                }
            } else {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.setPlayWhenReady(false);
                    } else {
                        player.setPlayWhenReady(true);
                    }
                }
            }
        });

        // 进度条拖拽跳转
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    long duration = player.getDuration();
                    if (duration > 0) {
                        long seekPos = duration * progress / 1000;
                        player.seekTo(seekPos);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 选集按钮
        llEpisodeSelect.setOnClickListener(v -> {
            // Opens the full player with the drama id, the current episode and, when a player
            // exists, the current position in milliseconds, so playback continues there.
            if (videoItem != null && getActivity() != null) {
                Intent intent = new Intent(getActivity(), ShortDramaPlayerActivity.class);
                intent.putExtra("video_id", videoItem.getId());
                intent.putExtra("resume_episode", currentEpisodeIndex);
                if (player != null) {
                    intent.putExtra("resume_progress", player.getCurrentPosition());
                }
                startActivity(intent);
            }
        });

        // 如果有传入的videoItem则直接使用，否则从arguments获取
        if (videoItem == null && getArguments() != null) {
            videoItem = new VideoItem();
            videoItem.setId(getArguments().getInt("video_id", 0));
            videoItem.setName(getArguments().getString("video_name", ""));
            videoItem.setPic(getArguments().getString("video_pic", ""));
            videoItem.setPlayUrl(getArguments().getString("video_play_url", ""));
            videoItem.setPlayBs(getArguments().getString("video_play_bs", ""));
            videoItem.setTypeName(getArguments().getString("video_type_name", ""));
            videoItem.setBlurb(getArguments().getString("video_blurb", ""));
            positionInPager = getArguments().getInt("position", -1);
        }

        if (videoItem != null) {
            setupVideo(videoItem);
        }

        // 初始化横竖屏监听
        initOrientationListener();
    }

    /**
     * 初始化屏幕方向监听，手机侧转时自动切换全屏
     */
    private void initOrientationListener() {
        // When detached, no listener is created; onResume and onPause check it for null.
        if (getActivity() == null) return;
        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat, so no decision is
                // made then.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                if (!isLandscapeVideo) return; // 只用横屏视频才自动全屏

                // Accepts angles within 30 degrees of 90 or 270, exclusive. For example, 85 counts
                // as landscape, while 45 and 120 do not.
                boolean isLandscapeOrientation = (orientation > 60 && orientation < 120)
                        || (orientation > 240 && orientation < 300);

                // This path only enters fullscreen and does not request a landscape orientation
                // itself. Leaving fullscreen goes through the back handling, the back button or
                // exitFullscreenBeforeNavigate.
                if (isLandscapeOrientation && !isFullscreen) {
                    // 横屏视频侧转，自动进入全屏
                    isAutoFullscreen = true;
                    // Every event taken while landscape and not fullscreen posts another runnable,
                    // but only the first to run applies, because it sets isFullscreen.
                    // setFullscreen or navigation within the 300 ms clears isAutoFullscreen and
                    // cancels it.
                    handler.postDelayed(() -> {
                        if (isAutoFullscreen && !isFullscreen) {
                            applyFullscreenUI(true);
                            isFullscreen = true;
                        }
                    }, 300);
                }
            }
        };
    }

    /**
     * 供外部更新videoItem（ViewPager2复用Fragment时）
     */
    public void setVideoItem(VideoItem item) {
        // A player only exists after setupVideo has set videoItem, so videoItem is non-null
        // whenever the id comparison runs. Releasing also saves history for the old drama before
        // the item is replaced.
        if (player != null && item.getId() != videoItem.getId()) {
            // 换剧：释放旧剧的播放器和续播位置，setupVideo 为新剧重建播放器
            releasePlayer();
            resumePosition = -1;
            savedEpisodeIndex = -1;
        }
        this.videoItem = item;
        // 更新视频信息，等View创建完成后会setupVideo
        if (getView() != null) {
            // Without a view, the item is only stored; onViewCreated later finds it non-null and
            // runs setupVideo itself.
            setupVideo(item);
        }
    }

    /**
     * 供 Activity 注册全屏返回监听
     */
    public void setFullscreenBackListener(OnFullscreenBackListener listener) {
        this.fullscreenBackListener = listener;
    }

    /**
     * Activity 拦截返回键时调用，若 Fragment 正在全屏则退出全屏并返回 true，否则返回 false
     */
    public boolean handleFullscreenBack() {
        // Returns true and leaves fullscreen only when this fragment is in fullscreen, so the
        // Activity handles back normally otherwise.
        if (isFullscreen) {
            setFullscreen(false);
            return true;
        }
        return false;
    }

    /**
     * Resets the episode state and parses the item's play string. It updates the labels and
     * creates the player once. A later call with a live player only rebinds the view and does not
     * restart the episode.
     */
    private void setupVideo(VideoItem item) {
        videoItem = item;
        episodeUrls.clear();
        cachedRealUrls.clear();
        // 如果有保存的resume集数则使用之
        if (savedEpisodeIndex >= 0) {
            currentEpisodeIndex = savedEpisodeIndex;
        } else {
            currentEpisodeIndex = 0;
        }

        Log.d(TAG, "setupVideo name=" + item.getName() + " id=" + item.getId());

        // 解析集数
        String playUrl = item.getPlayUrl();
        Log.d(TAG, "playUrl=" + playUrl);
        // Without a play string, the loading view is hidden and no player is created.
        if (playUrl == null || playUrl.isEmpty()) {
            Log.e(TAG, "playUrl is empty");
            showLoading(false);
            return;
        }
        // Backticks are stripped and only the first "$$$" source is used. For example,
        // "Ep1$u1#Ep2$u2$$$Ep1$v1" keeps "Ep1$u1#Ep2$u2".
        playUrl = playUrl.replace("`", "").trim();
        String firstPlayUrl = playUrl.split("\\$\\$\\$")[0];
        // 取playBs字段中第一个$$$分隔的部分
        String playBs = item.getPlayBs();
        if (playBs != null && !playBs.isEmpty()) {
            // Only the first "$$$" group of playBs is kept, matching the first source of playUrl
            // taken above.
            this.playBs = playBs.split("\\$\\$\\$")[0].trim();
        }
        // 按#分集，按$分集名和集url
        String[] episodes = firstPlayUrl.split("#");
        // Each "#" entry is trimmed and empty ones are skipped. "Name$url" keeps the part after
        // the first "$" when it is non-empty, and any later "$" parts are dropped. An entry with
        // no "$" is kept only if it starts with "http". So "Ep1$u1#Ep2$u2" yields [u1, u2].
        for (String ep : episodes) {
            ep = ep.trim();
            if (!ep.isEmpty()) {
                String[] parts = ep.split("\\$");
                if (parts.length >= 2) {
                    String epName = parts[0].trim();
                    String epUrl = parts[1].trim();
                    if (!epUrl.isEmpty()) {
                        if (episodeNames == null) {
                            episodeNames = new String[episodes.length];
                        }
                        episodeUrls.add(epUrl);
                    }
                } else if (ep.startsWith("http")) {
                    // A bare URL entry has no episode name.
                    episodeUrls.add(ep);
                }
            }
        }

        Log.d(TAG, "episodeUrls size=" + episodeUrls.size() + " playBs=" + this.playBs);
        // With no usable episode, the method returns before the labels and the player are set up.
        if (episodeUrls.isEmpty()) {
            Log.e(TAG, "episodeUrls is empty");
            showLoading(false);
            return;
        }

        // 解析每集名称
        String name = item.getName();
        if (name != null) {
            episodeNames = name.split("#");
        }

        // 更新UI
        if (tvVideoTitle != null) {
            tvVideoTitle.setText(item.getName());
        }

        // 短剧分类标签（底栏小标签，显示 typeName，随机纯色背景）
        if (tvPlayerCategory != null) {
            // The badge colour is picked at random from the list on each setupVideo call, so it
            // can change when the same item is set up again.
            String typeName = item.getTypeName();
            if (typeName != null && !typeName.isEmpty()) {
                tvPlayerCategory.setText(typeName);
                tvPlayerCategory.setVisibility(View.VISIBLE);
                // 随机纯色背景
                int[] bgColors = {
                    Color.parseColor("#FF6B6B"), // 珊瑚红
                    Color.parseColor("#4ECDC4"), // 薄荷绿
                    Color.parseColor("#45B7D1"), // 天蓝
                    Color.parseColor("#96CEB4"), // 薄荷
                    Color.parseColor("#FFA500"), // 橙色
                    Color.parseColor("#DDA0DD"), // 梅红
                    Color.parseColor("#98D8C8"), // 浅绿
                    Color.parseColor("#82E0AA"), // 草绿
                    Color.parseColor("#85C1E9")  // 天蓝
                };
                int randomColor = bgColors[new Random().nextInt(bgColors.length)];
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(randomColor);
                // GradientDrawable takes the radius in pixels, not dp.
                bg.setCornerRadius(6);
                tvPlayerCategory.setBackground(bg);
            } else {
                tvPlayerCategory.setVisibility(View.GONE);
            }
        }
        updateEpisodeInfo();

        // 初始化播放器（只需执行一次，后续复用）
        boolean isCurrentPage = false;
        if (getActivity() instanceof ShortDramaHomeActivity) {
            ShortDramaHomeActivity activity = (ShortDramaHomeActivity) getActivity();
            isCurrentPage = (activity.getCurrentPagePosition() == positionInPager);
        }

        // An off-screen page gets a player without media. Its later start comes through
        // startPlaybackIfReady, because onResume only prepares and plays the player as it stands.
        if (player == null) {
            initPlayer();
            if (isCurrentPage) {
                playEpisode(currentEpisodeIndex);
            }
        } else {
            // 复用播放器，只需要更新view
            playerView.setPlayer(player);
        }
    }

    /**
     * Any existing player is released first, so only one instance is ever held. The listener ties
     * playback events to episode advance, resume seeking, the progress loop and the play and pause
     * icons.
     */
    private void initPlayer() {
        if (player != null) player.release();
        player = new ExoPlayer.Builder(requireContext()).build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The end of an episode moves on to the next one or notifies the host.
                if (playbackState == Player.STATE_ENDED) {
                    playNextEpisode();
                }
                if (playbackState == Player.STATE_READY) {
                    isPrepared = true;
                    startProgressUpdate();
                    // 恢复播放位置
                    if (resumePosition > 0) {
                        // The saved position is applied on the first READY and then cleared,
                        // together with savedEpisodeIndex. A later setupVideo therefore starts
                        // from episode 0 unless pausePlayer or a release saves the index again.
                        player.seekTo(resumePosition);
                        resumePosition = -1;
                        savedEpisodeIndex = -1;
                    }
                } else {
                    // Buffering, ended and idle states all stop the loop; onIsPlayingChanged
                    // starts it again when playback resumes.
                    stopProgressUpdate();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The loop itself stops re-posting once playback pauses, so it must be started
                // again here.
                if (isPlaying) startProgressUpdate();
                if (isFullscreen) {
                    // 全屏模式下更新播放/暂停按钮
                    if (isPlaying) {
                        // In fullscreen, the centre icon is hidden while playing. The controls are
                        // shown, and the hide timer is started because the player is playing.
                        ivPauseFullscreen.setVisibility(View.GONE);
                        ivPauseFullscreen.setImageResource(R.drawable.ic_pause);
                        // 播放时显示控制栏
                        showControls();
                    } else {
                        // When paused, a play icon is shown and the timer is cancelled, so the
                        // controls stay until playback resumes.
                        ivPauseFullscreen.setVisibility(View.VISIBLE);
                        ivPauseFullscreen.setImageResource(R.drawable.ic_play);
                        // 暂停时常驻显示
                        showControls();
                        // 取消隐藏计时器
                        cancelHideControlsTimer();
                    }
                } else {
                    // 竖屏模式下更新播放按钮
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
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "onPlayerError: code=" + error.errorCode + " msg=" + error.getMessage());
                if (player != null && isPrepared) {
                    // An error re-prepares the same media item once at the position it stopped at
                    // and resumes playback; only a new READY state allows another retry, so a
                    // source that always fails is not re-prepared endlessly.
                    isPrepared = false;
                    // Seeking to the current position before prepare makes the retry continue
                    // where the error happened, rather than from the start.
                    player.seekTo(player.getCurrentPosition());
                    player.prepare();
                    player.setPlayWhenReady(true);
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                int width = videoSize.width;
                int height = videoSize.height;
                if (width > 0 && height > 0) {
                    isLandscapeVideo = width > height;
                    // 全屏或横屏视频用原始比例（FIT），竖屏视频满屏裁剪（ZOOM）
                    int resizeMode = isFullscreen || isLandscapeVideo ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                    // Only a portrait video outside fullscreen uses ZOOM (crop to fill). For
                    // example, 1920x1080 gives FIT and 720x1280 gives ZOOM.
                    playerView.setResizeMode(resizeMode);
                    // 横屏视频显示全屏按钮
                    if (!isFullscreen && llFullscreen != null) {
                        llFullscreen.setVisibility(isLandscapeVideo ? View.VISIBLE : View.GONE);
                    }
                    Log.d(TAG, "video size=" + width + "x" + height + " landscape=" + isLandscapeVideo + " resizeMode=" + resizeMode);
                }
            }
        });
    }

    /**
     * Switches to the given episode. It uses a cached URL at once when one exists; otherwise it
     * shows loading and resolves the raw URL asynchronously. The first successful resolve then
     * pre-caches the following episodes.
     */
    private void playEpisode(int index) {
        Log.d(TAG, "playEpisode index=" + index + " episodeUrls.size=" + episodeUrls.size());
        // An out-of-range index or a missing player returns without touching isChangingEpisode.
        if (index < 0 || index >= episodeUrls.size() || player == null) return;

        isChangingEpisode = true;
        currentEpisodeIndex = index;
        // The label is updated, and the history entry for the new episode is written with position
        // 0, before its URL is resolved.
        updateEpisodeInfo();

        // 记录观看历史
        saveShortDramaHistory(0);

        // 如果是第一集且HomeActivity已缓存了URL，直接使用（缓存的是该位置原来那部剧）
        if (index == 0 && getActivity() instanceof ShortDramaHomeActivity && getArguments() != null
                && videoItem.getId() == getArguments().getInt("video_id")) {
            // The host's pre-cached URL is trusted only for episode 0 and only while the drama
            // still matches the arguments' id, because setVideoItem may have replaced it.
            ShortDramaHomeActivity activity = (ShortDramaHomeActivity) getActivity();
            String preCachedUrl = activity.getPreCachedUrl(positionInPager);
            if (preCachedUrl != null) {
                Log.d(TAG, "using preCachedUrl for position=" + positionInPager);
                cachedRealUrls.put(index, preCachedUrl);
            }
        }

        // Fixes the index for the callback, since currentEpisodeIndex can change before the parse
        // returns.
        final int cacheIndex = index;
        String realUrl = cachedRealUrls.get(index);
        if (realUrl != null) {
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(realUrl));
            player.setMediaItem(mediaItem);
            // playWhenReady is set before prepare, so playback starts as soon as the player
            // becomes ready. No pre-caching is started on this cached path.
            player.setPlayWhenReady(true);
            player.prepare();
            showLoading(false);
            isChangingEpisode = false;
            return;
        }

        // The loading view stays visible until the parse callback hides it.
        showLoading(true);
        String rawUrl = episodeUrls.get(index);
        Log.d(TAG, "rawUrl=" + rawUrl + " playBs=" + playBs);
        // The callbacks move to the UI thread through the activity before they touch the player or
        // the views.
        VideoUrlParser.parseVideoUrl(rawUrl, playBs, new VideoUrlParser.OnParseListener() {
            @Override
            public void onSuccess(String parsedUrl) {
                Log.d(TAG, "parseVideoUrl onSuccess realUrl=" + parsedUrl);
                // A result that arrives after detaching is dropped and not cached.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // The URL is cached before the player check, so the result is kept even if the
                    // player was released during the parse.
                    cachedRealUrls.put(cacheIndex, parsedUrl);
                    // 解析期间播放器可能已被释放
                    if (player == null) return;
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(parsedUrl));
                    player.setMediaItem(mediaItem);
                    player.setPlayWhenReady(true);
                    player.prepare();
                    showLoading(false);
                    isChangingEpisode = false;
                    // 预缓存下一集
                    preCacheNextEpisodes(cacheIndex);
                });
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "parseVideoUrl onFailure error=" + error);
                if (getActivity() == null) return;
                // A failed episode is not cached, and playback moves on from currentEpisodeIndex
                // as it stands when the failure arrives. Repeated failures therefore chain forward
                // until one episode resolves or the last one fails and the host is notified.
                getActivity().runOnUiThread(() -> {
                    showLoading(false);
                    isChangingEpisode = false;
                    // 解析失败，继续播放下一集或通知Activity
                    int nextIndex = currentEpisodeIndex + 1;
                    if (nextIndex < episodeUrls.size()) {
                        playEpisode(nextIndex);
                    } else {
                        if (getActivity() instanceof OnPlaybackCompleteListener) {
                            ((OnPlaybackCompleteListener) getActivity()).onAllEpisodesFinished(positionInPager);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reached from STATE_ENDED. It does nothing while a switch is in progress.
     */
    private void playNextEpisode() {
        if (isChangingEpisode) return;
        int nextIndex = currentEpisodeIndex + 1;
        if (nextIndex < episodeUrls.size()) {
            playEpisode(nextIndex);
        } else {
            // 所有集播完，通知Activity
            if (getActivity() instanceof OnPlaybackCompleteListener) {
                ((OnPlaybackCompleteListener) getActivity()).onAllEpisodesFinished(positionInPager);
            }
        }
    }

    private void preCacheNextEpisodes(int currentIndex) {
        // 预缓存后面3集
        for (int i = 1; i <= 3; i++) {
            // Resolves at most the 3 episodes after currentIndex and skips those already cached.
            // For example, with 6 episodes and currentIndex 4, only index 5 is parsed. Failures
            // are ignored, so playEpisode parses that episode again when it is reached.
            final int idx = currentIndex + i;
            if (idx >= episodeUrls.size()) break;
            if (cachedRealUrls.containsKey(idx)) continue;

            VideoUrlParser.parseVideoUrl(episodeUrls.get(idx), playBs, new VideoUrlParser.OnParseListener() {
                @Override
                public void onSuccess(String parsedUrl) {
                    cachedRealUrls.put(idx, parsedUrl);
                }
                @Override
                public void onFailure(String error) {
                    // 预缓存失败不影响当前播放
                }
            });
        }
    }

    /**
     * Builds "第N集" from the zero-based index plus one, with the blurb appended after " | " when
     * present; for example, index 2 with a blurb gives "第3集 | blurb".
     */
    private void updateEpisodeInfo() {
        if (tvVideoDesc == null || videoItem == null) return;
        StringBuilder desc = new StringBuilder();
        desc.append("第").append(currentEpisodeIndex + 1).append("集");
        if (videoItem.getBlurb() != null && !videoItem.getBlurb().isEmpty()) {
            desc.append(" | ").append(videoItem.getBlurb());
        }
        tvVideoDesc.setText(desc.toString());
    }

    /**
     * Records the drama with its converted image URL, the current episode index, the episode count
     * and the position in milliseconds.
     */
    private void saveShortDramaHistory(long position) {
        if (videoItem == null || shortDramaHistoryManager == null) return;
        String imageUrl = AppConfigManager.getDuanjuImageUrl(videoItem.getPic());
        shortDramaHistoryManager.addHistory(
            videoItem.getId(),
            videoItem.getName(),
            imageUrl,
            currentEpisodeIndex,
            episodeUrls.size(),
            position
        );
    }

    private void showLoading(boolean show) {
        if (llLoading != null) {
            llLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * dp转px
     */
    private int dpToPx(int dp) {
        // Falls back to a density of 1 when detached and rounds to the nearest pixel; for example,
        // 76 dp at density 2 gives 152.5, stored as 152.
        float density = getContext() != null ? getContext().getResources().getDisplayMetrics().density : 1f;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Created once, so the same instance can be posted and later removed from the handler.
     */
    private void initHideControlsRunnable() {
        if (hideControlsRunnable == null) {
            hideControlsRunnable = this::hideControls;
        }
    }

    /**
     * Any pending hide is removed first, so only one timer runs. A new one is posted only while
     * playing, which keeps paused controls on screen.
     */
    private void resetHideControlsTimer() {
        cancelHideControlsTimer();
        if (player != null && player.isPlaying()) {
            handler.postDelayed(hideControlsRunnable, 15000);
        }
    }

    private void cancelHideControlsTimer() {
        if (hideControlsRunnable != null) {
            handler.removeCallbacks(hideControlsRunnable);
        }
    }

    private void toggleControlsVisibility() {
        if (isControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Does nothing outside fullscreen, so a timer that fires after leaving fullscreen has no
     * effect.
     */
    private void hideControls() {
        if (!isFullscreen) return;
        llTopLandscape.setVisibility(View.GONE);
        llBottomLandscape.setVisibility(View.GONE);
        isControlsVisible = false;
    }

    /**
     * Each call also restarts the hide timer.
     */
    private void showControls() {
        if (!isFullscreen) return;
        llTopLandscape.setVisibility(View.VISIBLE);
        llBottomLandscape.setVisibility(View.VISIBLE);
        isControlsVisible = true;
        resetHideControlsTimer();
    }

    /**
     * Uses the same 0..1000 scale as the portrait bar and also fills the mm:ss labels.
     */
    private void updateFullscreenProgress() {
        if (player == null) return;
        long position = player.getCurrentPosition();
        long duration = player.getDuration();

        if (duration > 0) {
            int progress = (int) (1000 * position / duration);
            sbProgressLandscape.setProgress(progress);
            tvCurrentTimeLandscape.setText(formatTime(position));
            tvTotalTimeLandscape.setText(formatTime(duration));
        }
    }

    /**
     * Minutes are not wrapped into hours; for example, 125000 ms gives "02:05" and 3725000 ms
     * gives "62:05".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 跳转前退出全屏，确保方向锁定不粘在子页面
     */
    private void exitFullscreenBeforeNavigate() {
        // Only the state flags and orientation are reset here. The fullscreen UI is not rebuilt:
        // its buttons that lead here are hidden once it is applied. A pending auto-fullscreen is
        // dropped, so it cannot apply behind the next screen.
        isAutoFullscreen = false;
        if (!isFullscreen) return;
        isFullscreen = false;
        if (getActivity() != null) {
            // Portrait is requested and the bottom navigation is restored, but the fullscreen
            // views are left as they are.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (getActivity() instanceof ShortDramaHomeActivity) {
                ((ShortDramaHomeActivity) getActivity()).setBottomNavVisible(true);
            }
        }
    }

    /**
     * The flags are updated before the activity check, so the state changes even when detached.
     * Clearing isAutoFullscreen cancels a pending auto-fullscreen runnable.
     */
    private void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
        isAutoFullscreen = false;

        if (getActivity() == null) return;

        // Entering requests landscape at once and applies the UI 300 ms later. Leaving requests
        // portrait and restores the UI immediately.
        if (fullscreen) {
            // 进入全屏：先立即切换横屏，再延迟更新UI
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // 延迟更新UI，等待横屏方向生效
            handler.postDelayed(() -> {
                // If fullscreen was left within the 300 ms, isFullscreen is false and the UI is
                // not applied.
                if (isFullscreen && !isAutoFullscreen) {
                    applyFullscreenUI(true);
                }
            }, 300);
        } else {
            // 退出全屏：恢复竖屏并还原UI
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            applyFullscreenUI(false);
        }
    }

    private void applyFullscreenUI(boolean fullscreen) {
        // Returns without any change once the view is destroyed, because onDestroyView sets
        // playerView to null.
        if (playerView == null || llEpisodeInfo == null) return;

        // 隐藏系统状态栏和导航栏
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // 隐藏/显示底部导航栏
            if (getActivity() instanceof ShortDramaHomeActivity) {
                ((ShortDramaHomeActivity) getActivity()).setBottomNavVisible(!fullscreen);
            }
        }

        // 更新PlayerView布局
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) playerView.getLayoutParams();

        // A zero bottom margin lets the player fill the screen; the portrait-only views are hidden
        // and the landscape bars are shown.
        if (fullscreen) {
            // 全屏模式
            params.bottomMargin = 0;
            llEpisodeInfo.setVisibility(View.GONE);
            llBottomBar.setVisibility(View.GONE);
            llRightActions.setVisibility(View.GONE);
            llFullscreen.setVisibility(View.GONE);

            // 显示横屏专用控件
            llTopLandscape.setVisibility(View.VISIBLE);
            llBottomLandscape.setVisibility(View.VISIBLE);
            sbProgress.setVisibility(View.GONE);
            // The controls start visible, and the hide timer starts only if the player is playing.
            isControlsVisible = true;
            // 初始化并启动隐藏计时器
            initHideControlsRunnable();
            resetHideControlsTimer();

            // 更新标题
            if (videoItem != null) {
                tvTitleLandscape.setText(videoItem.getName());
            }

            // 隐藏竖屏控制栏
            if (llTopTabs != null) {
                llTopTabs.setVisibility(View.GONE);
            }
            if (ivSearch != null) {
                ivSearch.setVisibility(View.GONE);
            }
            if (llTabButtons != null) {
                llTabButtons.setVisibility(View.GONE);
            }
            if (ivPlayPause != null) {
                ivPlayPause.setVisibility(View.GONE);
            }
        } else {
            // 竖屏模式
            params.bottomMargin = dpToPx(76);
            llEpisodeInfo.setVisibility(View.VISIBLE);
            llBottomBar.setVisibility(View.VISIBLE);
            llRightActions.setVisibility(View.VISIBLE);
            // The fullscreen entry comes back only for a landscape video.
            llFullscreen.setVisibility(isLandscapeVideo ? View.VISIBLE : View.GONE);

            // 隐藏横屏专用控件
            llTopLandscape.setVisibility(View.GONE);
            llBottomLandscape.setVisibility(View.GONE);
            ivPauseFullscreen.setVisibility(View.GONE);
            sbProgress.setVisibility(View.VISIBLE);

            // 显示竖屏控制栏
            if (llTopTabs != null) {
                llTopTabs.setVisibility(View.VISIBLE);
            }
            if (ivSearch != null) {
                ivSearch.setVisibility(View.VISIBLE);
            }
            if (llTabButtons != null) {
                llTabButtons.setVisibility(View.VISIBLE);
            }
            // On return to portrait, a paused player shows the play icon, and a playing one hides
            // it.
            if (player != null && ivPlayPause != null) {
                if (player.isPlaying()) {
                    ivPlayPause.setVisibility(View.GONE);
                } else {
                    ivPlayPause.setVisibility(View.VISIBLE);
                    ivPlayPause.setImageResource(R.drawable.ic_play);
                }
            }

            // 取消隐藏计时器
            cancelHideControlsTimer();
        }

        // The changed margin only takes effect once the params are set back on the view.
        playerView.setLayoutParams(params);
    }

    /**
     * Removing before posting keeps exactly one progress loop, even though READY and
     * onIsPlayingChanged can both start it.
     */
    private void startProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void stopProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Saves the episode index along with pausing, so a later setupVideo resumes the same episode.
     */
    public void pausePlayer() {
        if (player != null) {
            savedEpisodeIndex = currentEpisodeIndex;
            player.setPlayWhenReady(false);
        }
    }

    public void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * 如果播放器未准备好则加载当前集，否则继续播放
     */
    public void startPlaybackIfReady() {
        // An IDLE player holding a valid episode index is loaded through playEpisode. In every
        // other state with a player, only playWhenReady is set; without a player, nothing happens.
        if (player != null && episodeUrls.size() > currentEpisodeIndex
                && !player.isPlaying() && player.getPlaybackState() == Player.STATE_IDLE) {
            // 播放器未准备好，触发播放
            playEpisode(currentEpisodeIndex);
        } else if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Called from onDestroy and when setVideoItem switches dramas. After it, player is null, so
     * the next setupVideo builds a new one.
     */
    public void releasePlayer() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            savedEpisodeIndex = currentEpisodeIndex;
            // History records the real position at release, only for a page whose episode was
            // played (a preloaded neighbour has none). resumePosition and savedEpisodeIndex are
            // kept so setupVideo and the READY listener can restore them.
            if (player.getCurrentMediaItem() != null) saveShortDramaHistory(player.getCurrentPosition());
            player.release();
            player = null;
        }
        // The progress loop is stopped even when no player existed.
        stopProgressUpdate();
    }

    @Override
    public void onResume() {
        // Rebinds the player when the view was recreated. Only the host's current page resumes
        // playback; any other page is kept paused.
        super.onResume();
        if (player != null) {
            if (playerView != null && playerView.getPlayer() != player) {
                playerView.setPlayer(player);
            }
            // 只在当前页面时恢复播放
            boolean isCurrentPage = false;
            if (getActivity() instanceof ShortDramaHomeActivity) {
                ShortDramaHomeActivity activity = (ShortDramaHomeActivity) getActivity();
                isCurrentPage = (activity.getCurrentPagePosition() == positionInPager);
            }
            if (isCurrentPage) {
                // 如果播放器没准备好，重新准备
                if (player.getPlaybackState() == Player.STATE_IDLE) {
                    // 恢复播放位置
                    if (resumePosition > 0) {
                        // For an idle player, the saved position is applied before prepare and
                        // then cleared; savedEpisodeIndex is left unchanged.
                        player.seekTo(resumePosition);
                        resumePosition = -1;
                    }
                    player.prepare();
                }
                player.setPlayWhenReady(true);
            } else {
                // 非当前页面，暂停播放
                player.setPlayWhenReady(false);
            }
        }
        // 恢复横竖屏监听
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            // Devices that cannot detect orientation keep the listener disabled, so
            // auto-fullscreen never triggers on them.
            orientationListener.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also saves the episode index, and the listener is disabled so a rotation in the
        // background cannot enter fullscreen.
        pausePlayer();
        // 暂停横竖屏监听
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player survives the view. Only its position and episode are saved and the view is
        // unbound, so onViewCreated and setupVideo can reattach it.
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            savedEpisodeIndex = currentEpisodeIndex;
            // 解绑视图但不释放播放器
            playerView.setPlayer(null);
        }
        // Setting this to null makes applyFullscreenUI return early for the old view.
        playerView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released only when the fragment itself is destroyed, which also writes the
        // final history position.
        releasePlayer();
    }
}
