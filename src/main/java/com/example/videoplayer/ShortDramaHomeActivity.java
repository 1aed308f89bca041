/*
 * Hosts a vertically paged, full-screen feed of short dramas, one ShortDramaHomeFragment per
 * VideoItem, plus a continue-watching banner built from the first saved history entry. Pages of
 * ten random items are fetched and appended to videoList, which backs the pager adapter. Each page
 * change pauses the page left behind, starts the new one, may fetch the next page and resolves
 * play addresses for the next two items in the background. Fragments call back for the resolved
 * addresses (getPreCachedUrl) and for auto-advance (onAllEpisodesFinished).
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.example.videoplayer.fragment.ShortDramaHomeFragment;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.ShortDramaHistoryItem;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;
import com.example.videoplayer.network.VideoUrlParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 短剧首页 - 滑动播放
 */
public class ShortDramaHomeActivity extends AppCompatActivity implements ShortDramaHomeFragment.OnPlaybackCompleteListener {
    private static final String TAG = "ShortDramaHome";

    private CustomBottomNavBar bottomNav;
    private ViewPager2 viewPager;

    private VideoPagerAdapter adapter;
    /**
     * Backing list for the pager adapter; items are only appended, so a position keeps pointing at
     * the same item for the life of the screen.
     */
    private List<VideoItem> videoList = new ArrayList<>();

    /**
     * Last page that returned items; a failed or empty fetch leaves it unchanged, so the next
     * load-more asks for the same next page again.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean hasMoreData = true;

    // 预缓存的解析视频地址，key=position, value=parsedUrl
    private java.util.Map<Integer, String> preCachedUrls = new java.util.HashMap<>();

    // 续播提示
    private android.widget.FrameLayout flContinueWatch;
    private android.widget.ImageView ivCwCover, ivCwClose;
    private android.widget.TextView tvCwTitle, tvCwProgress, tvCwBtn;
    /**
     * History entry shown in the banner; captured by the continue button's click listener.
     */
    private ShortDramaHistoryItem cwItem;
    /**
     * Bound to the main looper, so the delayed auto-hide runs on the UI thread.
     */
    private android.os.Handler cwHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Stays null when no banner is shown, so hideContinueWatch and onDestroy have no callback to
     * remove.
     */
    private Runnable cwDismissRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_drama_home);

        ((App) getApplication()).trackScreen("/short_drama_home", "短剧首页");

        // 常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 全屏沉浸
        applyImmersiveMode();

        // 初始化视图
        viewPager = findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(1);  // 只预加载相邻页面

        // 底部导航
        bottomNav = findViewById(R.id.bottom_nav);
        BottomNavHelper.setup(this, bottomNav);

        // 初始化 ViewPager2
        adapter = new VideoPagerAdapter();
        viewPager.setAdapter(adapter);

        // 监听页面切换
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The old page is paused before the new one starts, so two players never run at
                // once; lastPagePosition starts at 0, matching the first selected page.
                super.onPageSelected(position);
                // 暂停上一页
                pauseFragmentAt(lastPagePosition);
                lastPagePosition = position;
                // 恢复当前页
                resumeFragmentAt(position);

                // 检查是否需要加载更多
                if (position >= videoList.size() - 3 && !isLoading && hasMoreData) {
                    // Fetches ahead once the user is within three pages of the end: with 10 items
                    // loaded, selecting position 7 requests the next page.
                    loadMoreData();
                }

                // 预缓存接下来的2个视频解析地址
                preCacheNextVideos(position);
            }
        });

        // 系统返回：优先处理全屏，否则返回上一级
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The current fragment gets the first chance to consume back (leaving fullscreen);
                // only when it returns false does the screen close.
                Fragment current = getCurrentFragment();
                if (current instanceof ShortDramaHomeFragment) {
                    if (((ShortDramaHomeFragment) current).handleFullscreenBack()) {
                        return;
                    }
                }
                setResult(RESULT_OK);
                finish();
            }
        });

        // 初始化续播提示
        initContinueWatch();

        // 加载第一页数据
        loadData(1);
    }

    private void initContinueWatch() {
        flContinueWatch = findViewById(R.id.fl_continue_watch);
        // Without the banner container in the layout the whole feature is skipped and
        // cwDismissRunnable stays null.
        if (flContinueWatch == null) {
            return;
        }
        ivCwCover = findViewById(R.id.iv_cw_cover);
        tvCwTitle = findViewById(R.id.tv_cw_title);
        tvCwProgress = findViewById(R.id.tv_cw_progress);
        tvCwBtn = findViewById(R.id.tv_cw_btn);
        ivCwClose = findViewById(R.id.iv_cw_close);

        ShortDramaHistoryManager historyManager = ShortDramaHistoryManager.getInstance(this);
        // No history means no banner; the container keeps whatever visibility the layout gives it.
        if (historyManager == null || historyManager.getCount() == 0) {
            return;
        }

        // Uses the first entry the history manager returns.
        cwItem = historyManager.getAllHistory().get(0);
        if (cwItem == null) {
            return;
        }

        // 填充数据
        tvCwTitle.setText(cwItem.getTitle());
        // For a progress of 125000 ms this gives "已观看 2分5秒".
        String progressText = "已观看 " + formatDuration(cwItem.getProgress());
        int epIndex = cwItem.getEpisodeIndex();
        int totalEp = cwItem.getTotalEpisodes();
        if (totalEp > 0) {
            // Episode index is zero-based, so index 0 of 20 is shown as "第1/20集"; the episode part
            // is omitted when the total is not positive.
            progressText += " · 第" + (epIndex + 1) + "/" + totalEp + "集";
        }
        tvCwProgress.setText(progressText);

        if (cwItem.getCoverUrl() != null && !cwItem.getCoverUrl().isEmpty()) {
            com.bumptech.glide.Glide.with(this).load(cwItem.getCoverUrl()).into(ivCwCover);
        }

        // 点击继续观看
        tvCwBtn.setOnClickListener(v -> {
            // Hiding first also cancels the pending auto-hide before leaving for the player.
            hideContinueWatch();
            Intent intent = new Intent(this, ShortDramaPlayerActivity.class);
            intent.putExtra("video_id", cwItem.getVideoId());
            intent.putExtra("resume_episode", cwItem.getEpisodeIndex());
            intent.putExtra("resume_progress", cwItem.getProgress());
            startActivity(intent);
        });

        // 关闭
        ivCwClose.setOnClickListener(v -> hideContinueWatch());

        // 10秒后自动隐藏
        cwDismissRunnable = this::hideContinueWatch;
        flContinueWatch.setVisibility(View.VISIBLE);
        // If the user does not act within 10000 ms the banner hides itself.
        cwHandler.postDelayed(cwDismissRunnable, 10000);
    }

    private void hideContinueWatch() {
        // Removing the pending callback keeps a manual close and the timer from both running.
        if (cwDismissRunnable != null) {
            cwHandler.removeCallbacks(cwDismissRunnable);
        }
        if (flContinueWatch != null) {
            flContinueWatch.setVisibility(View.GONE);
        }
    }

    private String formatDuration(long ms) {
        // Integer division drops leftover milliseconds: 125000 ms becomes 125 s, then 2 minutes
        // and 5 seconds; 45000 ms gives "45秒" because minutes is 0.
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes > 0) {
            return minutes + "分" + seconds + "秒";
        }
        return seconds + "秒";
    }

    /**
     * 加载数据
     */
    private void loadData(int page) {
        // Only one request runs at a time; a call made while one is pending is dropped, not
        // queued.
        if (isLoading) return;
        isLoading = true;
        Log.d(TAG, "loadData page=" + page);

        // Asks for 10 items per page in random order; the page size here must match the
        // hasMoreData check below.
        RetrofitClient.getApiService().getDuanjuHomeList(10, page, "rand")
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        // Cleared on every response, including unsuccessful ones, so a later page
                        // change can try again.
                        isLoading = false;
                        Log.d(TAG, "onResponse success=" + response.isSuccessful());
                        if (response.isSuccessful() && response.body() != null) {
                            Log.d(TAG, "code=" + response.body().getCode());
                            // A response that fails the body checks changes nothing but isLoading;
                            // hasMoreData stays true.
                            if (response.body().isSuccess() && response.body().getData() != null) {
                                List<VideoItem> items = response.body().getData().getItems();
                                Log.d(TAG, "items size=" + (items != null ? items.size() : 0));

                                if (items != null && !items.isEmpty()) {
                                    videoList.addAll(items);
                                    currentPage = page;
                                    // A short page (fewer than 10 items) is taken as the last one
                                    // and stops further load-more calls.
                                    hasMoreData = items.size() >= 10;
                                    Log.d(TAG, "total videoList size=" + videoList.size());

                                    // Items are only ever appended, so only the new range is
                                    // notified; a full refresh of the FragmentStateAdapter with
                                    // pages attached crashes ViewPager2 ("Design assumption
                                    // violated").
                                    adapter.notifyItemRangeInserted(videoList.size() - items.size(), items.size());
                                } else {
                                    // An empty page ends paging for the rest of the screen's life.
                                    hasMoreData = false;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                        // A network failure keeps hasMoreData, so selecting a page near the end
                        // retries the same page.
                        isLoading = false;
                        Log.e(TAG, "onFailure", t);
                        Toast.makeText(ShortDramaHomeActivity.this, "加载失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 加载更多
     */
    private void loadMoreData() {
        loadData(currentPage + 1);
    }

    /**
     * 预缓存接下来的视频解析地址
     */
    private void preCacheNextVideos(int currentPosition) {
        // 预缓存下一个视频
        int nextPosition = currentPosition + 1;
        // Positions already cached (or resolved earlier) are skipped; a failed parse stores
        // nothing, so that position is tried again on a later page change.
        if (nextPosition < videoList.size() && !preCachedUrls.containsKey(nextPosition)) {
            preCacheVideo(nextPosition, videoList.get(nextPosition));
        }
        // 预缓存下下一个视频
        int nextNextPosition = currentPosition + 2;
        if (nextNextPosition < videoList.size() && !preCachedUrls.containsKey(nextNextPosition)) {
            preCacheVideo(nextNextPosition, videoList.get(nextNextPosition));
        }
    }

    /**
     * 预缓存单个视频的解析地址
     */
    private void preCacheVideo(int position, VideoItem video) {
        // The play string is read as episodes separated by "#", each "name$url"; only the first
        // episode's address is resolved.
        String rawUrl = video.getPlayUrl();
        if (rawUrl == null || rawUrl.isEmpty()) return;

        rawUrl = rawUrl.replace("`", "").trim();
        String[] episodes = rawUrl.split("#");
        // A string made only of "#" splits to an empty array and ends here.
        if (episodes.length == 0) return;

        String firstEpisode = episodes[0].trim();
        String realUrl = firstEpisode;
        String[] parts = firstEpisode.split("\\$");
        if (parts.length >= 2) {
            realUrl = parts[1].trim();
        }
        // Anything not starting with "http" after cleanup, including an empty segment, is not sent
        // to the parser.
        if (realUrl.isEmpty() || !realUrl.startsWith("http")) return;

        String playBs = video.getPlayBs();
        String playFrom = "";
        if (playBs != null && !playBs.isEmpty()) {
            // The source list is split on "$$$" and only the first source is used, matching the
            // first episode taken above.
            playFrom = playBs.split("\\$\\$\\$")[0].trim();
        }

        VideoUrlParser.parseVideoUrl(realUrl, playFrom, new VideoUrlParser.OnParseListener() {
            @Override
            public void onSuccess(String parsedUrl) {
                // Stored under the pager position; the callback can arrive after the user has
                // already moved past it.
                preCachedUrls.put(position, parsedUrl);
                Log.d(TAG, "preCached position=" + position);
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "preCache fail position=" + position + " error=" + error);
            }
        });
    }

    /**
     * 应用沉浸式全屏模式 - 隐藏状态栏和导航栏
     */
    private void applyImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 暂停当前页和相邻页
        int current = viewPager.getCurrentItem();
        // With one offscreen page kept, the next page may hold a live fragment too, so it is
        // paused as well.
        pauseFragmentAt(current);
        if (current + 1 < adapter.getItemCount()) {
            pauseFragmentAt(current + 1);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        applyImmersiveMode();
        // Index 3 is re-selected in the bottom bar when returning to this screen, without firing
        // the listener (which would route to the item again).
        BottomNavHelper.setSelectedIndex(null, 3);
        bottomNav.setSelectedIndex(3, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume because leaving the screen can drop the keep-screen-on and
        // immersive flags.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the banner timer from firing after the activity is gone.
        if (cwDismissRunnable != null) {
            cwHandler.removeCallbacks(cwDismissRunnable);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be cleared when a dialog or the system bars take focus, so they are
        // set again when focus returns.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    @Override
    public void onAllEpisodesFinished(int position) {
        Log.d(TAG, "onAllEpisodesFinished position=" + position);
        // Advances with a smooth scroll, which goes through onPageSelected and so pauses, starts
        // and may load more; on the last loaded item nothing happens.
        int nextPosition = position + 1;
        if (nextPosition < videoList.size()) {
            viewPager.setCurrentItem(nextPosition, true);
        }
    }

    public String getPreCachedUrl(int position) {
        // Returns null for positions not yet resolved, still resolving or whose parse failed.
        return preCachedUrls.get(position);
    }

    /**
     * 设置底部导航栏可见性
     */
    public void setBottomNavVisible(boolean visible) {
        if (bottomNav != null) {
            bottomNav.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 获取当前页面位置
     */
    public int getCurrentPagePosition() {
        return viewPager.getCurrentItem();
    }

    private int lastPagePosition = 0;

    /**
     * 获取当前显示的 Fragment
     */
    private Fragment getCurrentFragment() {
        return getFragmentAt(viewPager.getCurrentItem());
    }

    private Fragment getFragmentAt(int position) {
        // Looks up the page by the tag FragmentStateAdapter gives attached pages, "f" plus the
        // item id, which by default equals the position.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + position);
        if (fragment == null) {
            // 兜底：如果 tag 没找到，尝试通过创建 Fragment 实例
            if (adapter != null && position < adapter.getItemCount()) {
                // The fallback builds a fresh fragment that is not added to the fragment manager.
                fragment = adapter.createFragment(position);
            }
        }
        return fragment;
    }

    private void pauseFragmentAt(int position) {
        Fragment f = getFragmentAt(position);
        // Pages of any other type, or a null result, are ignored.
        if (f instanceof ShortDramaHomeFragment) {
            ((ShortDramaHomeFragment) f).pausePlayer();
        }
    }

    private void resumeFragmentAt(int position) {
        Fragment f = getFragmentAt(position);
        if (f instanceof ShortDramaHomeFragment) {
            ((ShortDramaHomeFragment) f).startPlaybackIfReady();
        }
    }

    /**
     * 处理默认导航点击
     */
    public void handleDefaultNavClick(int index) {
        // Only index 0 closes this screen; every other index does nothing here.
        if (index == 0) {
            finish();
        }
    }

    /**
     * ViewPager 适配器
     */
    private class VideoPagerAdapter extends FragmentStateAdapter {

        public VideoPagerAdapter() {
            super(ShortDramaHomeActivity.this);
        }

        @Override
        public Fragment createFragment(int position) {
            // Each page gets its item and its position, the same position later passed back
            // through onAllEpisodesFinished and getPreCachedUrl.
            return ShortDramaHomeFragment.newInstance(videoList.get(position), position);
        }

        @Override
        public int getItemCount() {
            // The count follows videoList directly, so the list must only change together with a
            // matching adapter notification.
            return videoList.size();
        }
    }
}
