/*
 * Runs the search screen: keyword search, a horizontal "like" row that pages on refresh, and a
 * recommendation list shown in the results area. videoList backs the results adapter and holds
 * either search results or a copy of recommendList; isShowingRecommend records which one.
 * Recommendations replace the results when the keyword is empty, a search returns nothing, or a
 * search fails. A "keyword" extra in the launch intent triggers an immediate search. Shortcut rows
 * open the rank, main, category and short-drama screens.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.adapter.LikeVideoAdapter;
import com.example.videoplayer.adapter.SearchResultAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {

    private EditText etSearch;
    private RecyclerView rvSearchResult, rvLike;
    private TextView tvResultTitle, tvLikeTitle;
    /**
     * Shared with the results adapter and refilled in place, either from a search response or by
     * copying recommendList.
     */
    private List<VideoItem> videoList = new ArrayList<>();
    /**
     * Filled by loadRecommendVideos and copied into videoList by showRecommendVideos, so the
     * results area can fall back to it without a new request.
     */
    private List<VideoItem> recommendList = new ArrayList<>();
    private List<VideoItem> likeList = new ArrayList<>();
    private SearchResultAdapter searchResultAdapter;
    private LikeVideoAdapter likeAdapter;

    private String keyword = "";
    /**
     * While a search is in flight, any further search is dropped, not queued. Both callbacks clear
     * the flag.
     */
    private boolean isLoading = false;
    /**
     * loadRecommendVideos reads this flag to decide whether a late recommendation response may
     * take over the results area.
     */
    private boolean isShowingRecommend = false;
    /**
     * Starts at 1, advances on each refresh and wraps back to 1 when a later page is empty or
     * fails.
     */
    private int likePage = 1;
    private int itemWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews may already start a search from the intent keyword. Recommendations load
        // afterwards and only take over the results if no keyword is set or they are already
        // showing.
        setContentView(R.layout.activity_search);
        ((App) getApplication()).trackScreen("/search", "搜索");
        initViews();
        setupSearchListener();
        loadLikeVideos();
        loadRecommendVideos();
    }

    private void initViews() {
        etSearch = findViewById(R.id.et_search);
        rvSearchResult = findViewById(R.id.rv_search_result);
        rvLike = findViewById(R.id.rv_like);
        tvResultTitle = findViewById(R.id.tv_result_title);
        tvLikeTitle = findViewById(R.id.tv_like_title);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        float density = getResources().getDisplayMetrics().density;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // For example, at density 3 and a width of 1080 px, spacing is 4*3*3 = 36 px, giving (1080
        // - 36) / 3 = 348 px per item.
        int spacing = (int) (4 * density * 3);
        itemWidth = (screenWidth - spacing) / 3;

        searchResultAdapter = new SearchResultAdapter(this, videoList, this::onVideoClick, true);
        rvSearchResult.setLayoutManager(new LinearLayoutManager(this));
        rvSearchResult.setAdapter(searchResultAdapter);

        likeAdapter = new LikeVideoAdapter(this, likeList, this::onVideoClick);
        rvLike.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvLike.setAdapter(likeAdapter);

        // Moves to the next page; loadLikeVideos returns to page 1 when that page is empty.
        findViewById(R.id.iv_refresh_like).setOnClickListener(v -> {
            likePage++;
            loadLikeVideos();
        });

        findViewById(R.id.ll_rank).setOnClickListener(v -> startActivity(new Intent(this, RankActivity.class)));
        findViewById(R.id.ll_new).setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class).putExtra("fragment", "special")));
        findViewById(R.id.ll_category).setOnClickListener(v -> startActivity(new Intent(this, CategoryListActivity.class).putExtra("typeId", 2).putExtra("title", "电视剧")));
        findViewById(R.id.ll_short_drama).setOnClickListener(v -> startActivity(new Intent(this, ShortDramaHomeActivity.class)));

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("keyword")) {
            keyword = intent.getStringExtra("keyword");
            etSearch.setText(keyword);
            searchVideos(keyword);
        }
    }

    private void setupSearchListener() {
        // Only the IME search action is consumed (true). Other actions return false and keep their
        // default handling.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimming makes input of only spaces count as empty, which shows recommendations
                // instead of searching.
                keyword = etSearch.getText().toString().trim();
                if (!keyword.isEmpty()) {
                    searchVideos(keyword);
                } else {
                    showRecommendVideos();
                }
                return true;
            }
            return false;
        });

        findViewById(R.id.iv_search).setOnClickListener(v -> {
            keyword = etSearch.getText().toString().trim();
            if (!keyword.isEmpty()) {
                searchVideos(keyword);
            } else {
                showRecommendVideos();
            }
        });
    }

    private void searchVideos(String query) {
        if (isLoading) return;
        isLoading = true;
        // Cleared before the request, so a recommendation response that arrives while a keyword is
        // set does not overwrite the search results.
        isShowingRecommend = false;

        // Fetches only the first page of 20 results; no further pages are requested.
        RetrofitClient.getApiService().searchVod(query, 1, 20)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        isLoading = false;
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // Cleared even when the body has no items, so a successful but empty
                            // response falls through to the recommendations.
                            videoList.clear();
                            if (response.body().getData() != null && response.body().getData().getItems() != null) {
                                videoList.addAll(response.body().getData().getItems());
                            }

                            if (videoList.isEmpty()) {
                                showRecommendVideos();
                            } else {
                                tvResultTitle.setText("检索结果如下：");
                                searchResultAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(SearchActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                            showRecommendVideos();
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                        isLoading = false;
                        Toast.makeText(SearchActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                        showRecommendVideos();
                    }
                });
    }

    private void loadLikeVideos() {
        // The fourth argument is read from config key "so_cnxs_level" (default 9), while the
        // category id is 0.
        int typeId = AppConfigManager.getInstance().getInt("so_cnxs_level", 9);

        // Requests page likePage, 18 items, in descending order by vod_hits.
        RetrofitClient.getApiService().getVodList(likePage, 18, 0, typeId, "vod_hits", "DESC", null, null, null)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // A non-empty page replaces the row. An empty page beyond 1 resets to
                            // page 1 and reloads; an empty page 1 changes nothing, so this cannot
                            // loop. For example, if pages 1 to 3 have items, refreshing to page 4
                            // gets nothing and reloads page 1.
                            if (response.body().getData() != null && response.body().getData().getItems() != null && !response.body().getData().getItems().isEmpty()) {
                                likeList.clear();
                                likeList.addAll(response.body().getData().getItems());
                                likeAdapter.notifyDataSetChanged();
                            } else if (likePage > 1) {
                                likePage = 1;
                                loadLikeVideos();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                        // A failure on page 1 stops here, which prevents an endless retry loop.
                        if (likePage > 1) {
                            likePage = 1;
                            loadLikeVideos();
                        }
                    }
                });
    }

    private void loadRecommendVideos() {
        // Reads config key "so_wntj_level" (default 8) and fetches 10 items in descending order by
        // vod_time.
        int typeId = AppConfigManager.getInstance().getInt("so_wntj_level", 8);

        RetrofitClient.getApiService().getVodList(1, 10, 0, typeId, "vod_time", "DESC", null, null, null)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            if (response.body().getData() != null && response.body().getData().getItems() != null) {
                                recommendList.clear();
                                recommendList.addAll(response.body().getData().getItems());
                                // Shows recommendations only when no keyword is set or they are
                                // already on screen, so live search results are not replaced.
                                if (keyword.isEmpty() || isShowingRecommend) {
                                    showRecommendVideos();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                    }
                });
    }

    /**
     * Can run before recommendList has loaded and show an empty list. The later
     * loadRecommendVideos response fills it in because this flag is then true.
     */
    private void showRecommendVideos() {
        isShowingRecommend = true;
        tvResultTitle.setText("为你推荐");
        videoList.clear();
        // Copies the items, so clearing videoList for a later search leaves recommendList intact.
        videoList.addAll(recommendList);
        searchResultAdapter.notifyDataSetChanged();
    }

    private void onVideoClick(VideoItem video) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        // Only the id is passed, unlike the rank screen, which sends the full set of fields.
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }
}
