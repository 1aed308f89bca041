/*
 * Shows a ranked video list that can be filtered by category and switched between three ranking
 * orders. onCreate loads the layout, then wires the views and tabs, starts the category load and
 * requests the first ranking for category 0. Categories arrive in two stages: top-level types
 * first, then each parent's children, fetched one after another and spliced in right after their
 * parent. The chip row is drawn once that chain ends or any stage fails. Tab and chip clicks
 * update currentRankType and currentCategoryId, then reload; every rank request reads both fields,
 * and each response refills videoList in place for the adapter.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.adapter.RankVideoAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.TypeItem;
import com.example.videoplayer.model.TypeResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RankActivity extends AppCompatActivity {

    private LinearLayout llCategories;
    private RecyclerView rvRank;
    private TextView tvAll, tvMonth, tvWeek;
    private RankVideoAdapter videoAdapter;

    /**
     * Handed to the adapter in initViews and only ever cleared and refilled, never reassigned, so
     * notifyDataSetChanged shows the new contents.
     */
    private List<VideoItem> videoList = new ArrayList<>();
    /**
     * Index 0 is always the synthetic entry with id 0. Top-level types follow, and each parent's
     * subtypes are inserted directly after it.
     */
    private List<TypeItem> categoryList = new ArrayList<>();
    /**
     * Sent as the typeId of each rank request and compared with each TypeItem id in
     * renderCategories to decide which chip is highlighted.
     */
    private int currentCategoryId = 0; // 0 = 全部
    /**
     * Sent as the order field of every rank request; the three tabs set it to "vod_score", "month"
     * or "week".
     */
    private String currentRankType = "vod_score"; // vod_score = 全部排行

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the layout cannot be set, the activity finishes and returns, so none of the view
        // setup runs against views that do not exist.
        try {
            setContentView(R.layout.activity_rank);
            ((App) getApplication()).trackScreen("/rank", "排行榜");
        } catch (Exception e) {
            Log.e("RankActivity", "setContentView failed", e);
            finish();
            return;
        }

        try {
            // initViews must run first because setupRankTabs attaches listeners to tvAll, tvMonth
            // and tvWeek, which are assigned there. The initial loadRankData(0) matches the
            // starting currentCategoryId of 0.
            initViews();
            setupRankTabs();
            loadCategories();
            loadRankData(0);
        } catch (Exception e) {
            Log.e("RankActivity", "init failed", e);
        }
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        llCategories = findViewById(R.id.ll_categories);
        rvRank = findViewById(R.id.rv_rank);

        // The adapter shares videoList, and its item clicks open the detail screen through
        // onVideoClick.
        videoAdapter = new RankVideoAdapter(this, videoList, this::onVideoClick);
        rvRank.setLayoutManager(new LinearLayoutManager(this));
        // 禁用RecyclerView的嵌套滚动
        try {
            rvRank.setNestedScrollingEnabled(false);
        } catch (Exception ignored) {}
        rvRank.setAdapter(videoAdapter);

        tvAll = findViewById(R.id.tv_all);
        tvMonth = findViewById(R.id.tv_month);
        tvWeek = findViewById(R.id.tv_week);

        CustomBottomNavBar bottomNav = findViewById(R.id.bottom_nav);
        BottomNavHelper.setup(this, bottomNav);
    }

    private void setupRankTabs() {
        // Each tab changes only the rank type and keeps the selected category, so switching tabs
        // re-ranks within the same category.
        tvAll.setOnClickListener(v -> {
            currentRankType = "vod_score";
            updateRankTabs(tvAll, tvMonth, tvWeek);
            loadRankData(currentCategoryId);
        });

        tvMonth.setOnClickListener(v -> {
            currentRankType = "month";
            updateRankTabs(tvMonth, tvAll, tvWeek);
            loadRankData(currentCategoryId);
        });

        tvWeek.setOnClickListener(v -> {
            currentRankType = "week";
            updateRankTabs(tvWeek, tvAll, tvMonth);
            loadRankData(currentCategoryId);
        });
    }

    /**
     * The first argument is styled as selected. Its current typeface is kept and made bold, while
     * the other two revert to the default typeface in grey.
     */
    private void updateRankTabs(TextView selected, TextView other1, TextView other2) {
        try {
            selected.setTextColor(android.graphics.Color.parseColor("#FF9800"));
            selected.setTypeface(selected.getTypeface(), android.graphics.Typeface.BOLD);

            other1.setTextColor(android.graphics.Color.parseColor("#757575"));
            other1.setTypeface(null, android.graphics.Typeface.NORMAL);

            other2.setTextColor(android.graphics.Color.parseColor("#757575"));
            other2.setTypeface(null, android.graphics.Typeface.NORMAL);
        } catch (Exception ignored) {}
    }

    private void loadCategories() {
        // Clearing and re-adding the id 0 entry means a repeated call does not duplicate
        // categories.
        categoryList.clear();

        TypeItem allItem = new TypeItem();
        allItem.setId(0);
        allItem.setName("全部");
        categoryList.add(allItem);

        // 先加载一级分类
        RetrofitClient.getApiService().getTypeList(1, 0).enqueue(new Callback<TypeResponse>() {
            @Override
            public void onResponse(Call<TypeResponse> call, Response<TypeResponse> response) {
                try {
                    // A failed, empty or unsuccessful response renders only what is already in the
                    // list, which is the id 0 entry, so the row is never left blank.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        if (response.body().getData() != null) {
                            List<TypeItem> mainTypes = response.body().getData();
                            // 记录一级分类的起始位置
                            int mainStartIndex = categoryList.size();
                            // The parents are appended before their children are fetched, so each
                            // child request can find its parent by id in categoryList.
                            categoryList.addAll(mainTypes);

                            // 为每个一级分类加载二级分类
                            loadSubCategoriesForAll(mainTypes, mainStartIndex, 0);
                        } else {
                            renderCategories();
                        }
                    } else {
                        renderCategories();
                    }
                } catch (Exception e) {
                    Log.e("RankActivity", "loadCategories onResponse error", e);
                    renderCategories();
                }
            }

            @Override
            public void onFailure(Call<TypeResponse> call, Throwable t) {
                Log.e("RankActivity", "loadCategories failed", t);
                // A network failure still renders the row, so the id 0 chip appears.
                renderCategories();
            }
        });
    }

    /**
     * Fetches the subtypes for one parent per call and recurses from the callback with the next
     * index, so requests run strictly in sequence and renderCategories runs once after the last.
     * With three parents it makes three requests, then renders at index 3; an empty parent list
     * renders immediately.
     */
    private void loadSubCategoriesForAll(List<TypeItem> mainCategories, int startIndex, int currentIndex) {
        if (currentIndex >= mainCategories.size()) {
            renderCategories();
            return;
        }

        TypeItem mainCategory = mainCategories.get(currentIndex);
        int mainId = mainCategory.getId();

        RetrofitClient.getApiService().getTypeList(1, mainId).enqueue(new Callback<TypeResponse>() {
            @Override
            public void onResponse(Call<TypeResponse> call, Response<TypeResponse> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        if (response.body().getData() != null) {
                            List<TypeItem> subTypes = response.body().getData();
                            if (subTypes != null && !subTypes.isEmpty()) {
                                // 将二级分类插入到一级分类后面
                                int insertIdx = -1;
                                // The parent is looked up by id on every call because earlier
                                // insertions shift positions. For example, [All, A, B] becomes
                                // [All, A, a1, a2, B] after A's children are added, so B moves
                                // from index 2 to 4.
                                for (int i = 0; i < categoryList.size(); i++) {
                                    if (categoryList.get(i).getId() == mainId) {
                                        insertIdx = i;
                                        break;
                                    }
                                }
                                // If no entry matches the parent id, that parent's subtypes are
                                // dropped.
                                if (insertIdx != -1) {
                                    for (int i = 0; i < subTypes.size(); i++) {
                                        // Inserting at insertIdx + 1 + i keeps the subtypes in the
                                        // server's order, directly under their parent.
                                        categoryList.add(insertIdx + 1 + i, subTypes.get(i));
                                    }
                                }
                            }
                        }
                    }

                    // 递归加载下一个分类的子分类
                    loadSubCategoriesForAll(mainCategories, startIndex, currentIndex + 1);
                } catch (Exception e) {
                    // On an exception the chain still moves to the next parent, so the row is
                    // always rendered eventually.
                    Log.e("RankActivity", "loadSubCategoriesForAll error", e);
                    loadSubCategoriesForAll(mainCategories, startIndex, currentIndex + 1);
                }
            }

            @Override
            public void onFailure(Call<TypeResponse> call, Throwable t) {
                // A failed request is skipped in the same way, and the remaining parents still
                // load.
                Log.e("RankActivity", "loadSubCategoriesForAll failed", t);
                // 继续加载下一个
                loadSubCategoriesForAll(mainCategories, startIndex, currentIndex + 1);
            }
        });
    }

    /**
     * Rebuilds every chip from scratch. Chip clicks call it again, and that is how the highlight
     * moves to the new selection.
     */
    private void renderCategories() {
        try {
            llCategories.removeAllViews();
            for (int i = 0; i < categoryList.size(); i++) {
                TypeItem category = categoryList.get(i);
                // Copied to a final local so the click lambda captures this chip's id rather than
                // a later value.
                final int categoryId = category.getId();

                TextView tv = new TextView(this);
                tv.setText(category.getName() != null ? category.getName() : "");
                tv.setTextSize(14);
                tv.setPadding(20, 8, 20, 8);

                // 选中的分类使用选中背景和橙色文字，其他用默认背景
                if (currentCategoryId == category.getId()) {
                    // The highlight is chosen by id equality with currentCategoryId, so any entry
                    // that shares that id is highlighted too.
                    tv.setBackgroundResource(R.drawable.rank_category_selected);
                    tv.setTextColor(android.graphics.Color.parseColor("#FF9800"));
                } else {
                    tv.setBackgroundResource(R.drawable.rank_category_normal);
                    tv.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
                }

                // 二级分类添加缩进
                if (category.getPid() > 0) {
                    // Entries with pid > 0 get 40 px of left padding instead of 20, which indents
                    // them under their parent.
                    tv.setPadding(40, 8, 20, 8);
                }

                tv.setOnClickListener(v -> {
                    // Stores the selection, redraws the row to move the highlight, then loads the
                    // ranking for this category with the current rank type.
                    currentCategoryId = categoryId;
                    renderCategories();
                    loadRankData(categoryId);
                });

                llCategories.addView(tv);
            }
        } catch (Exception e) {
            Log.e("RankActivity", "renderCategories error", e);
        }
    }

    private void loadRankData(int typeId) {
        String orderField = currentRankType;

        // Uses the configured home top count when the manager exists. A missing or non-positive
        // value falls back to 30 items.
        int topCount = 30;
        if (AppConfigManager.getInstance() != null) {
            topCount = AppConfigManager.getInstance().getHomeTopCount();
        }
        if (topCount <= 0) topCount = 30;

        // Requests page 1 with topCount items for the category, in descending order by the current
        // rank type; a typeId of 0 is the "all" selection.
        RetrofitClient.getApiService().getVodList(1, topCount, typeId, null, orderField, "desc", null, null, null)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        try {
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                if (response.body().getData() != null && response.body().getData().getItems() != null) {
                                    // The list is replaced only when items are present, so an
                                    // empty or failed response keeps the previous ranking on
                                    // screen.
                                    videoList.clear();
                                    videoList.addAll(response.body().getData().getItems());
                                    videoAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("RankActivity", "loadRankData onResponse error", e);
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                        // A failed request only logs, and the current list stays unchanged.
                        Log.e("RankActivity", "loadRankData failed", t);
                    }
                });
    }

    /**
     * Passes the video's fields to the detail screen as extras. A null video starts the detail
     * screen with no extras.
     */
    private void onVideoClick(VideoItem video) {
        try {
            Intent intent = new Intent(this, VideoDetailActivity.class);
            if (video != null) {
                intent.putExtra("video_id", video.getId());
                intent.putExtra("videoTitle", video.getName());
                intent.putExtra("videoUrl", video.getVideoUrl());
                intent.putExtra("coverUrl", video.getPic());
                intent.putExtra("rating", video.getScore());
                intent.putExtra("viewCount", video.getHits());
                intent.putExtra("releaseDate", video.getYear());
                intent.putExtra("category", video.getTypeName());
                intent.putExtra("description", video.getBlurb());
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.e("RankActivity", "onVideoClick error", e);
        }
    }

    /**
     * An id of 0 closes the screen; any other id does nothing here.
     */
    public void handleDefaultNavClick(int id) {
        if (id == 0) {
            finish();
        }
    }
}
