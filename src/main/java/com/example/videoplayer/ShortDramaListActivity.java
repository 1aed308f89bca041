/*
 * Shows short dramas of one type in a three-column grid, paged 24 at a time from the server and
 * sorted by time, hits or score, always descending. onCreate reads the type and title from the
 * Intent, wires the sort tabs and an infinite-scroll listener, then loads page 1. Changing the
 * sort clears the list and restarts paging, and a request serial lets only the latest request's
 * callback update the list, paging state and loading flag. Tapping an item opens the player with
 * the item's id.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 短剧列表Activity - 使用 RecyclerView 3列网格
 */
public class ShortDramaListActivity extends AppCompatActivity {
    private RecyclerView rvVideos;
    private TextView tvSortNew, tvSortHot, tvSortScore;

    private VideoAdapter videoAdapter;
    private List<VideoItem> videoList = new ArrayList<>();

    /**
     * Read from the "typeId" extra, defaulting to 0, and sent with every list request.
     */
    private int typeId = 0;

    private String sortBy = "vod_time"; // 排序字段
    private String sortOrder = "DESC";  // 排序顺序

    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    /**
     * Every loadVideos call increments this; callbacks whose captured serial differs return at
     * once without touching isLoading or the list.
     */
    private int loadSerial = 0; // 最新一次请求的序号，旧请求的回调将被忽略

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_drama_list);

        ((App) getApplication()).trackScreen("/short_drama_list", "短剧列表");

        // 接收参数
        Intent intent = getIntent();
        typeId = intent.getIntExtra("typeId", 0);
        String title = intent.getStringExtra("title");

        // 初始化视图
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title != null ? title : "短剧");

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        // 筛选栏
        tvSortNew = findViewById(R.id.tv_sort_new);
        tvSortHot = findViewById(R.id.tv_sort_hot);
        tvSortScore = findViewById(R.id.tv_sort_score);

        tvSortNew.setOnClickListener(v -> updateSort("vod_time"));
        tvSortHot.setOnClickListener(v -> updateSort("vod_hits"));
        tvSortScore.setOnClickListener(v -> updateSort("vod_score"));

        // 初始化 RecyclerView (3列网格)
        rvVideos = findViewById(R.id.rv_videos);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        rvVideos.setLayoutManager(layoutManager);

        videoAdapter = new VideoAdapter(this, videoList, this::onVideoClick, 0, true);
        rvVideos.setAdapter(videoAdapter);

        // 添加加载更多
        setupLoadMore(layoutManager);

        // 加载数据
        loadVideos(1);
    }

    /**
     * 更新排序
     */
    private void updateSort(String sort) {
        // The tapped tab is highlighted in orange and the other two in the secondary text colour;
        // the order is reset to descending on every change.
        sortBy = sort;
        sortOrder = "DESC";

        // 更新UI颜色
        tvSortNew.setTextColor(getResources().getColor(sort.equals("vod_time") ? R.color.orange_500 : R.color.text_secondary));
        tvSortHot.setTextColor(getResources().getColor(sort.equals("vod_hits") ? R.color.orange_500 : R.color.text_secondary));
        tvSortScore.setTextColor(getResources().getColor(sort.equals("vod_score") ? R.color.orange_500 : R.color.text_secondary));

        // 重新加载
        currentPage = 1;
        // Resets paging and clears the grid before reloading. A request still running under the
        // old sort is superseded: loadVideos(1) starts anyway and the older response is ignored.
        hasMoreData = true;
        // Clearing before notifying keeps the adapter and the list in step while the new first
        // page loads.
        videoList.clear();
        videoAdapter.notifyDataSetChanged();
        // Cleared by hand so loadVideos(1) is not blocked by the superseded request, whose
        // callback will no longer reset the flag.
        isLoading = false;
        loadVideos(1);
    }

    /**
     * 设置加载更多
     */
    private void setupLoadMore(GridLayoutManager layoutManager) {
        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Skips while a request runs or after a short page has marked the end.
                if (isLoading || !hasMoreData) return;

                if (dy > 0) { // 向下滚动
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Only downward scrolls trigger; with 24 items loaded, a last visible position
                    // of 18 or more loads page 2.
                    if (lastVisibleItem >= totalItemCount - LOAD_MORE_THRESHOLD) {
                        loadVideos(currentPage + 1);
                    }
                }
            }
        });
    }

    /**
     * Number of items from the end at which the next page is requested.
     */
    private static final int LOAD_MORE_THRESHOLD = 6; // 预加载6个item

    /**
     * 加载视频列表
     */
    private void loadVideos(int page) {
        if (isLoading) return;

        isLoading = true;
        // The serial is captured before enqueueing, so a later call, such as from a sort change,
        // makes this one stale.
        final int serial = ++loadSerial;

        // 分页加载：limit 设为 24
        RetrofitClient.getApiService().getDuanjuVodList(page, 24, typeId, null, sortBy, sortOrder)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        // Stale responses are dropped entirely, so an old sort's page never lands
                        // in the new list.
                        if (serial != loadSerial) return;
                        isLoading = false;
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            PageResponse<VideoItem> body = response.body();
                            if (body.getData() != null) {
                                List<VideoItem> items = body.getData().getItems();
                                if (items != null && !items.isEmpty()) {
                                    videoList.addAll(items);
                                    currentPage = page;
                                    // A page shorter than the requested 24 is taken as the last.
                                    hasMoreData = items.size() >= 24; // 根据实际返回数量判断
                                    // 刷新显示
                                    videoAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty page stops further scroll loading until the sort is
                                    // changed.
                                    hasMoreData = false;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                        // A current failure clears isLoading but keeps hasMoreData, so the next
                        // scroll near the end retries the same page.
                        if (serial != loadSerial) return;
                        isLoading = false;
                        Toast.makeText(ShortDramaListActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 点击视频
     */
    private void onVideoClick(VideoItem video) {
        Intent intent = new Intent(this, ShortDramaPlayerActivity.class);
        // Only the id is passed; no episode or progress extras are set here.
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }
}
