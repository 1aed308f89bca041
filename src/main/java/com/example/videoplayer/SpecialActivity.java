/*
 * Topic (special) detail screen with a header, a paged three-column video grid and a horizontal
 * row of other topics. Title and cover from the intent extras are shown at once. Three independent
 * requests then run: topic detail, the first video page and the topic list. The detail response
 * and the first page both rewrite the header, so the title and cover end up from whichever arrives
 * last. The grid sits inside a NestedScrollView whose scroll listener fetches the next page near
 * the bottom. isLoadingMore and hasMoreData gate it, and the page callbacks update both. Tapping a
 * video opens the detail screen; tapping a topic opens a new instance of this screen.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.adapter.SpecialAdapter;
import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.Special;
import com.example.videoplayer.model.SpecialResponse;
import com.example.videoplayer.model.SpecialVideosResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SpecialActivity extends AppCompatActivity {
    private ImageView ivCover;
    /**
     * Taken from the "specialId" extra, 0 when absent; both the detail and the video page requests
     * use it.
     */
    private int specialId;
    private TextView tvTitle, tvSpecialName, tvSubTitle, tvScore, tvRecommendTitle;
    private LinearLayout llInfo;
    private RecyclerView rvVideos, rvRecommend;
    private NestedScrollView scrollView;
    private SpecialAdapter recommendAdapter;
    private List<VideoItem> videoList = new ArrayList<>();
    private List<Special> recommendList = new ArrayList<>();

    // 分页加载
    private int currentPage = 1;
    /**
     * Page size sent to the server; a page returning fewer than 9 items is treated as the last
     * one.
     */
    private static final int PAGE_SIZE = 9;
    /**
     * True only while a later page is in flight; the first-page load in onCreate never sets it.
     */
    private boolean isLoadingMore = false;
    /**
     * Set false on a short page, null data or list, unsuccessful response or network failure, and
     * never set back to true, so paging stops for the rest of this screen's life.
     */
    private boolean hasMoreData = true;
    private VideoAdapter videoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special);

        // 上报页面埋点
        ((App) getApplication()).trackScreen("/special", "专题");

        ivCover = findViewById(R.id.iv_cover);
        tvTitle = findViewById(R.id.tv_title);
        tvSpecialName = findViewById(R.id.tv_special_name);
        tvSubTitle = findViewById(R.id.tv_sub_title);
        tvScore = findViewById(R.id.tv_score);
        llInfo = findViewById(R.id.ll_info);
        tvRecommendTitle = findViewById(R.id.tv_recommend_title);
        scrollView = findViewById(R.id.scroll_view);

        // 使用GridLayoutManager，一行3个
        rvVideos = findViewById(R.id.rv_videos);
        videoAdapter = new VideoAdapter(this, videoList, this::onVideoClick);
        rvVideos.setLayoutManager(new GridLayoutManager(this, 3));
        rvVideos.setAdapter(videoAdapter);
        // Nested scrolling is off so the grid scrolls with the outer NestedScrollView; paging is
        // therefore driven by that scroll view's listener, not by the RecyclerView.
        rvVideos.setNestedScrollingEnabled(false);

        rvRecommend = findViewById(R.id.rv_recommend);

        // 计算卡片宽度：(屏幕宽度 - 24dp) / 3
        float density = getResources().getDisplayMetrics().density;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: density 3.0 and width 1080 px give (1080 - 72) / 3 = 336 px per recommendation
        // card.
        int cardWidth = (int) ((screenWidth - 24 * density) / 3);

        recommendAdapter = new SpecialAdapter(this, recommendList, this::onRecommendClick, cardWidth);
        rvRecommend.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvRecommend.setAdapter(recommendAdapter);

        // 返回按钮
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        // 初始化底栏和导航处理
        CustomBottomNavBar bottomNavBar = findViewById(R.id.bottom_nav);
        BottomNavHelper.setup(this, bottomNavBar);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; the requests are still sent with that id.
        specialId = intent.getIntExtra("specialId", 0);

        String title = intent.getStringExtra("title");
        String coverUrl = intent.getStringExtra("coverUrl");

        // The extra title is only a first display; both loadSpecialDetail and page 1 may overwrite
        // it.
        if (title != null) {
            tvTitle.setText(title);
        }

        if (coverUrl != null && !coverUrl.isEmpty()) {
            Glide.with(this)
                    .load(AppConfigManager.getImageUrl(coverUrl))
                    .placeholder(R.drawable.ic_placeholder)
                    .into(ivCover);
        }

        // 设置滚动监听
        setupScrollListener();

        // 加载专题详情
        loadSpecialDetail(specialId);
        // 分页加载专题视频
        loadSpecialVideosPage(1);
        // 加载推荐专题
        loadRecommended();
    }

    private void setupScrollListener() {
        // No listener is attached when the layout lacks the scroll view, which disables paging
        // beyond page 1.
        if (scrollView == null) return;
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Scroll position 0 means the view is at the top, so no load is considered there.
            if (scrollY != 0) {
                View contentView = v.getChildAt(0);
                if (contentView != null) {
                    int contentHeight = contentView.getMeasuredHeight();
                    int scrollViewHeight = v.getHeight();
                    // When content is no taller than the viewport, nothing can scroll, so no
                    // further page is requested by this listener.
                    if (contentHeight > scrollViewHeight) {
                        int maxScroll = contentHeight - scrollViewHeight;
                        // Example: content 3000 px in a 1800 px view gives maxScroll 1200 and
                        // threshold 1000; any scrollY of 1000 or more triggers a load if one is
                        // allowed.
                        int threshold = maxScroll - 200;
                        if (scrollY >= threshold && !isLoadingMore && hasMoreData) {
                            loadMoreVideos();
                        }
                    }
                }
            }
        });
    }

    private void loadMoreVideos() {
        isLoadingMore = true;
        // Pre-increment: the page number advances before the request, so page 1 is followed by
        // page 2.
        loadSpecialVideosPage(++currentPage);
    }

    private void loadSpecialDetail(int id) {
        RetrofitClient.getApiService().getSpecialDetail(id).enqueue(new Callback<SpecialResponse>() {
            @Override
            public void onResponse(Call<SpecialResponse> call, Response<SpecialResponse> response) {
                // Skips UI work once the activity is finishing or destroyed, since the callback
                // can arrive after the user has left.
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Special> data = response.body().getData();
                    if (data != null && !data.isEmpty()) {
                        // Only the first element of the returned list is used for the header.
                        Special special = data.get(0);
                        tvTitle.setText(special.getTitle());
                        String coverUrl = special.getCoverUrl();
                        if (coverUrl != null && !coverUrl.isEmpty()) {
                            Glide.with(SpecialActivity.this)
                                    .load(AppConfigManager.getImageUrl(coverUrl))
                                    .placeholder(R.drawable.ic_placeholder)
                                    .into(ivCover);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SpecialResponse> call, Throwable t) {
                // 静默处理
            }
        });
    }

    private void loadSpecialVideosPage(int page) {
        RetrofitClient.getApiService().getSpecialVideosByPage(specialId, page, PAGE_SIZE)
                .enqueue(new Callback<SpecialVideosResponse>() {
                    @Override
                    public void onResponse(Call<SpecialVideosResponse> call, Response<SpecialVideosResponse> response) {
                        if (isFinishing() || isDestroyed()) return;
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            SpecialVideosResponse.SpecialData data = response.body().getData();
                            if (data != null) {
                                // 第一页加载时提取专题元数据
                                if (page == 1) {
                                    videoList.clear();
                                    if (data.getZtname() != null) {
                                        tvSpecialName.setText(data.getZtname());
                                        tvTitle.setText(data.getZtname());
                                    }
                                    if (data.getSub() != null && !data.getSub().isEmpty()) {
                                        tvSubTitle.setText(data.getSub());
                                        tvSubTitle.setVisibility(View.VISIBLE);
                                    } else {
                                        tvSubTitle.setVisibility(View.GONE);
                                    }
                                    if (data.getPic() != null && !data.getPic().isEmpty()) {
                                        Glide.with(SpecialActivity.this)
                                                .load(AppConfigManager.getImageUrl(data.getPic()))
                                                .placeholder(R.drawable.ic_placeholder)
                                                .into(ivCover);
                                    }
                                    if (data.getScore() != null && !data.getScore().isEmpty()) {
                                        llInfo.setVisibility(View.VISIBLE);
                                        tvScore.setVisibility(View.VISIBLE);
                                        tvScore.setText("评分 " + data.getScore());
                                    }
                                }
                                if (data.getList() != null) {
                                    // Size before appending, used as the insertion start for
                                    // incremental updates.
                                    int prevSize = videoList.size();
                                    videoList.addAll(data.getList());
                                    // 追加加载（page > 1）时使用增量更新
                                    if (page > 1 && prevSize > 0) {
                                        videoAdapter.notifyItemRangeInserted(prevSize, data.getList().size());
                                    } else {
                                        videoAdapter.notifyDataSetChanged();
                                    }
                                    // A full page of exactly 9 keeps hasMoreData true, so one more
                                    // request is made and ends paging when it comes back short or
                                    // empty.
                                    if (data.getList().size() < PAGE_SIZE) {
                                        hasMoreData = false;
                                    }
                                } else {
                                    hasMoreData = false;
                                }
                            } else {
                                hasMoreData = false;
                            }
                        } else {
                            hasMoreData = false;
                        }
                        // Reset after every response outcome so the scroll listener can request
                        // again when hasMoreData allows.
                        isLoadingMore = false;
                    }

                    @Override
                    public void onFailure(Call<SpecialVideosResponse> call, Throwable t) {
                        // A network failure also ends paging; scrolling will not retry.
                        isLoadingMore = false;
                        hasMoreData = false;
                    }
                });
    }

    private void loadRecommended() {
        // The row and its title are made visible only when the response has at least one topic;
        // otherwise they keep their layout visibility.
        RetrofitClient.getApiService().getSpecialList(10).enqueue(new Callback<SpecialResponse>() {
            @Override
            public void onResponse(Call<SpecialResponse> call, Response<SpecialResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Special> data = response.body().getData();
                    if (data != null && !data.isEmpty()) {
                        recommendList.clear();
                        recommendList.addAll(data);
                        recommendAdapter.notifyDataSetChanged();
                        tvRecommendTitle.setVisibility(View.VISIBLE);
                        rvRecommend.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<SpecialResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Passes the video's fields as extras so the detail screen can render before loading anything
     * itself.
     */
    private void onVideoClick(VideoItem video) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("video_id", video.getId());
        intent.putExtra("videoTitle", video.getName());
        intent.putExtra("videoUrl", video.getVideoUrl());
        intent.putExtra("coverUrl", video.getPic());
        intent.putExtra("rating", video.getScore());
        intent.putExtra("viewCount", video.getHits());
        intent.putExtra("releaseDate", video.getYear());
        intent.putExtra("category", video.getTypeName());
        intent.putExtra("description", video.getBlurb());
        startActivity(intent);
    }

    /**
     * Starts a new copy of this screen on top of the current one, using the same extras that
     * onCreate reads.
     */
    private void onRecommendClick(Special special) {
        // 跳转到专题详情页面
        Intent intent = new Intent(this, SpecialActivity.class);
        intent.putExtra("specialId", special.getId());
        intent.putExtra("title", special.getTitle());
        intent.putExtra("coverUrl", special.getCoverUrl());
        intent.putExtra("description", special.getDescription());
        startActivity(intent);
    }

    /**
     * 处理底栏导航点击事件，索引0时关闭当前页面
     * @param navIndex 导航项索引
     */
    public void handleDefaultNavClick(int navIndex) {
        // Any index other than 0 falls through with no action here.
        switch (navIndex) {
            case 0:
                finish();
                break;
        }
    }
}
