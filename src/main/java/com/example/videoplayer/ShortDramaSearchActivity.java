/*
 * Short-drama search screen that shows either search results or a fallback recommendation list in
 * one shared list. On create it reads an optional "keyword" extra and searches at once, then
 * starts fetching six hot-ranked recommendations without waiting for that search. searchVideos
 * fills videoList with results. showRecommendVideos overwrites videoList with recommendList when
 * the query is blank, the search is empty or the request fails. The isShowingRecommend flag
 * decides whether a late recommendation response may redraw the list. Tapping an item opens the
 * short-drama player with that item's id.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.adapter.DuanjuSearchResultAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 短剧搜索页面（不带底栏）
 */
public class ShortDramaSearchActivity extends AppCompatActivity {

    private EditText etSearch;
    private RecyclerView rvSearchResult;
    private TextView tvResultTitle;
    private DuanjuSearchResultAdapter searchResultAdapter;
    /**
     * Backing list handed to the adapter; it is always cleared and refilled in place, never
     * reassigned, and the adapter is then notified.
     */
    private List<VideoItem> videoList = new ArrayList<>();
    /**
     * Cache of the latest recommendation fetch; showRecommendVideos copies it into videoList, so
     * clearing videoList for a search never empties this cache.
     */
    private List<VideoItem> recommendList = new ArrayList<>();
    private String keyword = "";
    /**
     * Lets only one search request be pending; a search started while another is in flight is
     * dropped, not queued.
     */
    private boolean isLoading = false;
    /**
     * True while recommendations are on screen, so a recommendation response that arrives late
     * refreshes them but never replaces real search results.
     */
    private boolean isShowingRecommend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_drama_search);

        ((App) getApplication()).trackScreen("/short_drama_search", "短剧搜索");

        // initViews may already start a search before recommendations are requested; if that
        // search fails first, an empty recommendation list is shown until loadRecommendVideos'
        // response redraws it.
        initViews();
        setupSearchListener();
        loadRecommendVideos();
    }

    private void initViews() {
        etSearch = findViewById(R.id.et_search);
        rvSearchResult = findViewById(R.id.rv_search_result);
        tvResultTitle = findViewById(R.id.tv_result_title);

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        // 初始化搜索结果列表
        searchResultAdapter = new DuanjuSearchResultAdapter(this, videoList, this::onVideoClick);
        rvSearchResult.setLayoutManager(new LinearLayoutManager(this));
        rvSearchResult.setAdapter(searchResultAdapter);

        // 获取搜索关键词
        Intent intent = getIntent();
        // With no "keyword" extra, keyword stays empty, which also lets the recommendation
        // callback show its list.
        if (intent != null && intent.hasExtra("keyword")) {
            keyword = intent.getStringExtra("keyword");
            etSearch.setText(keyword);
            searchVideos(keyword);
        }
    }

    private void setupSearchListener() {
        // 搜索框回车事件
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimmed, so input of only spaces counts as empty and shows recommendations
                // instead of searching.
                keyword = etSearch.getText().toString().trim();
                if (!keyword.isEmpty()) {
                    searchVideos(keyword);
                } else {
                    showRecommendVideos();
                }
                // Returning true consumes the search action; other editor actions return false and
                // keep their default handling.
                return true;
            }
            return false;
        });

        // 搜索按钮点击事件
        ImageView ivSearch = findViewById(R.id.iv_search);
        ivSearch.setOnClickListener(v -> {
            keyword = etSearch.getText().toString().trim();
            if (!keyword.isEmpty()) {
                searchVideos(keyword);
            } else {
                showRecommendVideos();
            }
        });
    }

    /**
     * The parameter shadows the keyword field. Only page 1 with 20 items is ever requested; there
     * is no further paging here.
     */
    private void searchVideos(String keyword) {
        if (isLoading) return;
        isLoading = true;
        // Cleared before the request so a recommendation response arriving meanwhile does not
        // redraw over the pending search.
        isShowingRecommend = false;

        Call<PageResponse<VideoItem>> call = RetrofitClient.getApiService()
                .searchDuanjuVod(keyword, 1, 20);

        call.enqueue(new Callback<PageResponse<VideoItem>>() {
            @Override
            public void onResponse(Call<PageResponse<VideoItem>> call,
                                   Response<PageResponse<VideoItem>> response) {
                // Reset before inspecting the response so any outcome, success or not, allows the
                // next search.
                isLoading = false;
                // A non-2xx status, a missing body or a body reporting failure all take the
                // toast-and-recommend path.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    videoList.clear();
                    if (response.body().getData() != null && response.body().getData().getItems() != null) {
                        videoList.addAll(response.body().getData().getItems());
                    }

                    // 如果搜索结果为空，切换到推荐
                    if (videoList.isEmpty()) {
                        showRecommendVideos();
                    } else {
                        tvResultTitle.setText("检索结果如下：");
                        // A full refresh is used because the list contents were replaced, not
                        // appended.
                        searchResultAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(ShortDramaSearchActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                    showRecommendVideos();
                }
            }

            @Override
            public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                isLoading = false;
                Toast.makeText(ShortDramaSearchActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                showRecommendVideos();
            }
        });
    }

    private void loadRecommendVideos() {
        Call<PageResponse<VideoItem>> call = RetrofitClient.getApiService()
                .getDuanjuVodList(1, 6, 0, null, "vod_hits", "DESC");

        call.enqueue(new Callback<PageResponse<VideoItem>>() {
            @Override
            public void onResponse(Call<PageResponse<VideoItem>> call,
                                   Response<PageResponse<VideoItem>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    if (response.body().getData() != null && response.body().getData().getItems() != null) {
                        recommendList.clear();
                        recommendList.addAll(response.body().getData().getItems());

                        // 如果当前在推荐状态，更新显示
                        if (keyword.isEmpty() || isShowingRecommend) {
                            showRecommendVideos();
                        }
                    }
                }
            }

            // On failure recommendList stays empty, so every later fallback shows an empty list
            // under the recommendation title.
            @Override
            public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                // 加载推荐失败，静默处理
            }
        });
    }

    /**
     * Sets the flag first so a recommendation response arriving later knows it may redraw.
     */
    private void showRecommendVideos() {
        isShowingRecommend = true;
        tvResultTitle.setText("为你推荐");
        videoList.clear();
        videoList.addAll(recommendList);
        searchResultAdapter.notifyDataSetChanged();
    }

    private void onVideoClick(VideoItem video) {
        // 跳转到短剧播放页
        Intent intent = new Intent(this, ShortDramaPlayerActivity.class);
        // Only the id is passed; the player screen must load everything else itself.
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }
}
