/*
 * Shows one channel (movie, tv, cartoon or show) as a row of category tabs above a column of video
 * grids. The "type" argument picks the channel id, loadTypes fetches its sub-categories, and on
 * success the tabs and sections are built. Each section is a header plus a 3-column RecyclerView
 * whose adapter shares one list stored in videoCache, keyed by type id, with -1 for the hot
 * section. rvCache holds the matching RecyclerView. The load callbacks fill those lists in place
 * and notify the adapter. Picking a tab sets selectedTypeId and rebuilds the content column from
 * scratch.
 */
package com.example.videoplayer.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.BottomNavHelper;
import com.example.videoplayer.CategoryListActivity;
import com.example.videoplayer.R;
import com.example.videoplayer.SearchActivity;
import com.example.videoplayer.VideoDetailActivity;
import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.TypeItem;
import com.example.videoplayer.model.TypeResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryFragment extends Fragment {

    private EditText etSearch;
    private TextView tvSearchButton;
    private ImageView ivBack;
    private TextView tvChannelName;
    private LinearLayout llContent;
    private HorizontalScrollView hsvCategories;
    private LinearLayout llCategoryTabs;

    /**
     * Channel id sent to the server. It is derived from currentType by getTypePid and must stay in
     * step with it.
     */
    private int currentPid = 1; // 默认电影
    private String currentType = "movie";

    // 栏目数据
    private List<TypeItem> typeList = new ArrayList<>();
    // 每个栏目的视频数据：key=typeId, value=视频列表
    private Map<Integer, List<VideoItem>> videoCache = new HashMap<>();
    // 每个栏目的RecyclerView引用
    private Map<Integer, RecyclerView> rvCache = new HashMap<>();
    // 当前选中的栏目ID（0=推荐/全部）
    private int selectedTypeId = 0;

    /**
     * The "type" argument is read back in onCreateView; without arguments the fragment stays on
     * the movie channel.
     */
    public static CategoryFragment newInstance(String type) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        etSearch = view.findViewById(R.id.et_search);
        tvSearchButton = view.findViewById(R.id.tv_search_button);
        ivBack = view.findViewById(R.id.iv_back);
        tvChannelName = view.findViewById(R.id.tv_channel_name);
        llContent = view.findViewById(R.id.ll_content);
        hsvCategories = view.findViewById(R.id.hsv_categories);
        llCategoryTabs = view.findViewById(R.id.ll_category_tabs);

        // Without arguments both fields keep their defaults, "movie" and 1.
        if (getArguments() != null) {
            currentType = getArguments().getString("type", "movie");
            currentPid = getTypePid(currentType);
        }

        tvChannelName.setText(getChannelName());

        // Back switches the bottom navigation to its first entry instead of popping anything.
        ivBack.setOnClickListener(v -> {
            if (getActivity() != null) {
                BottomNavHelper.setSelectedIndex(getActivity(), 0);
            }
        });

        // The search button, a tap on the field and the keyboard search action all open
        // SearchActivity the same way. The keyword extra is added only when the trimmed text is
        // non-empty, so "  " opens the search screen with no keyword.
        tvSearchButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            String keyword = etSearch.getText().toString().trim();
            if (!keyword.isEmpty()) {
                intent.putExtra("keyword", keyword);
            }
            startActivity(intent);
        });

        etSearch.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            String keyword = etSearch.getText().toString().trim();
            if (!keyword.isEmpty()) {
                intent.putExtra("keyword", keyword);
            }
            startActivity(intent);
        });

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                String keyword = etSearch.getText().toString().trim();
                if (!keyword.isEmpty()) {
                    intent.putExtra("keyword", keyword);
                }
                startActivity(intent);
                // Consuming only IME_ACTION_SEARCH leaves every other editor action to the default
                // handling.
                return true;
            }
            return false;
        });

        // Runs on every view creation, so tabs and sections are rebuilt from the network each time
        // the view is recreated.
        loadTypes(currentPid);
        return view;
    }

    private String getChannelName() {
        switch (currentType) {
            case "movie": return "电影";
            case "tv": return "电视剧";
            case "cartoon": return "动漫";
            case "show": return "综艺";
            default: return "电影";
        }
    }

    /**
     * An unknown type falls back to 1, matching the "电影" fallback in getChannelName, so the title
     * and the loaded channel agree.
     */
    private int getTypePid(String type) {
        switch (type) {
            case "movie": return 1;
            case "tv": return 2;
            case "cartoon": return 3;
            case "show": return 4;
            default: return 1;
        }
    }

    /**
     * 加载该频道的二级栏目列表
     */
    private void loadTypes(int pid) {
        RetrofitClient.getApiService().getTypeList(1, pid).enqueue(new Callback<TypeResponse>() {
            @Override
            public void onResponse(Call<TypeResponse> call, Response<TypeResponse> response) {
                // The callback can arrive after the fragment is detached, and the code below
                // inflates views and needs a context.
                if (!isAdded()) return;
                // On an unsuccessful or failed response the current tabs and sections are left
                // untouched.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    typeList.clear();
                    // A null data list leaves typeList empty. No tabs are drawn then, but
                    // createCategorySections still adds the hot section.
                    if (response.body().getData() != null) {
                        typeList.addAll(response.body().getData());
                    }
                    // All sections are built below, so "推荐" is the selected tab, also when the
                    // view is recreated after another tab had been picked.
                    selectedTypeId = 0;
                    populateCategoryTabs();
                    createCategorySections();
                }
            }

            @Override
            public void onFailure(Call<TypeResponse> call, Throwable t) {
                // A fragment detached by the time the call fails has no context for the toast.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "加载栏目失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 动态填充分类标签
     */
    private void populateCategoryTabs() {
        // With no sub-categories the method returns before touching the views, so not even the
        // "推荐" tab is added.
        if (llCategoryTabs == null || typeList.isEmpty()) return;
        llCategoryTabs.removeAllViews();
        hsvCategories.setVisibility(View.VISIBLE);

        // 先加"推荐"标签
        addCategoryTab("推荐", 0);

        for (TypeItem type : typeList) {
            addCategoryTab(type.getName(), type.getId());
        }
    }

    /**
     * Tabs carry their type id as the view tag, with 0 for "推荐". The click handler reads the tags
     * of all siblings to restyle them, so every child of llCategoryTabs must be a TextView added
     * here.
     */
    private void addCategoryTab(String label, int typeId) {
        TextView tv = new TextView(getContext());
        tv.setText(label);
        tv.setTextSize(13);
        tv.setPadding(dpToPx(14), dpToPx(4), dpToPx(14), dpToPx(4));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dpToPx(4));
        tv.setLayoutParams(params);

        // The tab is styled at creation, so the tab matching selectedTypeId is drawn highlighted.
        updateTabStyle(tv, typeId == selectedTypeId);

        tv.setOnClickListener(v -> {
            // The field is updated before the loop so the comparison highlights exactly the
            // clicked tab.
            selectedTypeId = typeId;
            // 更新所有tab样式
            for (int i = 0; i < llCategoryTabs.getChildCount(); i++) {
                View child = llCategoryTabs.getChildAt(i);
                if (child instanceof TextView) {
                    TextView tvChild = (TextView) child;
                    int tabTypeId = (int) child.getTag();
                    updateTabStyle(tvChild, tabTypeId == selectedTypeId);
                }
            }
            filterByCategory(typeId);
        });

        // The tag is set before any click can happen, so the unboxing cast in the click loop
        // always finds an Integer.
        tv.setTag(typeId);
        llCategoryTabs.addView(tv);
    }

    private void updateTabStyle(TextView tv, boolean selected) {
        // A new drawable for each call keeps tabs from sharing one mutable background.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(14));
        if (selected) {
            tv.setTextColor(Color.WHITE);
            bg.setColor(getResources().getColor(R.color.orange_500));
        } else {
            // ARGB: white with alpha 0xAA, about two thirds opaque.
            tv.setTextColor(0xAAFFFFFF);
            bg.setColor(Color.TRANSPARENT);
        }
        tv.setBackground(bg);
    }

    /**
     * 根据分类标签筛选显示的栏目
     */
    private void filterByCategory(int typeId) {
        // 清空内容区重新创建
        llContent.removeAllViews();
        // Clearing the maps means a response for a type no longer shown finds no list and is
        // dropped. A response for a type shown again fills the newly created list. Every tab
        // change therefore refetches its data.
        videoCache.clear();
        rvCache.clear();

        // Only "推荐" brings back the hot section; a single category shows just its own section. An
        // id matching no TypeItem leaves the column empty.
        if (typeId == 0) {
            // "推荐" - 显示所有栏目
            createCategorySections();
        } else {
            // 只显示选中的二级栏目
            for (TypeItem type : typeList) {
                if (type.getId() == typeId) {
                    createSection(type);
                    break;
                }
            }
        }
    }

    /**
     * The hot section is always first, followed by the sections in the order the server returned
     * them.
     */
    private void createCategorySections() {
        // 先创建"热播推荐"板块
        createHotSection();

        // 然后逐个创建各栏目板块
        for (TypeItem type : typeList) {
            createSection(type);
        }
    }

    /**
     * 热播推荐板块 - 用hits排序获取热门视频
     */
    private void createHotSection() {
        View headerView = LayoutInflater.from(getContext())
                .inflate(R.layout.item_category_header, llContent, false);
        TextView tvTypeName = headerView.findViewById(R.id.tv_type_name);
        tvTypeName.setText("热播推荐");
        llContent.addView(headerView);

        // Same grid setup as createSection, except that the hot header has no click target.
        RecyclerView rv = new RecyclerView(getContext());
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Disabling nested scrolling leaves scrolling to the enclosing container rather than to
        // each grid.
        rv.setNestedScrollingEnabled(false);
        rv.setBackgroundColor(getResources().getColor(R.color.black));

        // Key -1 keeps the hot list apart from real type ids.
        List<VideoItem> hotList = videoCache.get(-1);
        if (hotList == null) {
            hotList = new ArrayList<>();
            videoCache.put(-1, hotList);
        }

        VideoAdapter adapter = new VideoAdapter(getContext(), hotList, this::onVideoClick);
        rv.setAdapter(adapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(8);
        params.bottomMargin = dpToPx(8);
        rv.setLayoutParams(params);

        llContent.addView(rv);
        rvCache.put(-1, rv);

        // Loading starts after the adapter and rvCache entry exist, so the callback can always
        // find both unless filterByCategory cleared them first.
        loadHotVideos();
    }

    /**
     * 创建一个二级栏目板块
     */
    private void createSection(TypeItem type) {
        // 标题
        View headerView = LayoutInflater.from(getContext())
                .inflate(R.layout.item_category_header, llContent, false);
        TextView tvTypeName = headerView.findViewById(R.id.tv_type_name);
        tvTypeName.setText(type.getName());
        // The header opens the full list for this category, passing its id and name.
        headerView.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CategoryListActivity.class);
            intent.putExtra("typeId", type.getId());
            intent.putExtra("title", type.getName());
            startActivity(intent);
        });
        llContent.addView(headerView);

        // RecyclerView
        RecyclerView rv = new RecyclerView(getContext());
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rv.setNestedScrollingEnabled(false);
        rv.setBackgroundColor(getResources().getColor(R.color.black));

        // Reuses a list already stored under this id, otherwise creates and stores one before the
        // adapter is bound to it.
        List<VideoItem> videos = videoCache.get(type.getId());
        if (videos == null) {
            videos = new ArrayList<>();
            videoCache.put(type.getId(), videos);
        }

        VideoAdapter adapter = new VideoAdapter(getContext(), videos, this::onVideoClick);
        rv.setAdapter(adapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(8);
        params.bottomMargin = dpToPx(8);
        rv.setLayoutParams(params);

        llContent.addView(rv);
        rvCache.put(type.getId(), rv);

        // 加载该栏目的视频数据
        loadVideos(type.getId());
    }

    /**
     * Falls back to the raw dp value when detached. Adding 0.5 rounds to nearest: 14 dp at density
     * 2.75 gives 38.5 + 0.5, which becomes 39 px.
     */
    private int dpToPx(int dp) {
        if (getContext() == null) {
            return dp;
        }
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 加载热播推荐数据（用hits排序）
     */
    private void loadHotVideos() {
        // Filters by the channel id rather than a sub-category and sorts by "vod_hits" descending.
        RetrofitClient.getApiService()
                .getVodList(1, 9, currentPid, null, "vod_hits", "DESC", null, null, null)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // The list is looked up when the response arrives, not captured
                            // earlier, so only the list currently stored under -1 is refilled.
                            List<VideoItem> list = videoCache.get(-1);
                            if (list != null) {
                                list.clear();
                                if (response.body().getData() != null && response.body().getData().getItems() != null) {
                                    list.addAll(response.body().getData().getItems());
                                }
                                RecyclerView rv = rvCache.get(-1);
                                if (rv != null && rv.getAdapter() != null) {
                                    rv.getAdapter().notifyDataSetChanged();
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
     * 加载某个栏目下的视频数据
     */
    private void loadVideos(int typeId) {
        // Uses the sub-category id and sorts by "vod_time" descending. typeId is captured by the
        // callback to find its own list and grid.
        RetrofitClient.getApiService()
                .getVodList(1, 18, typeId, null, "vod_time", "DESC", null, null, null)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // A null result means filterByCategory removed this section in the
                            // meantime; the data is then discarded.
                            List<VideoItem> list = videoCache.get(typeId);
                            if (list != null) {
                                list.clear();
                                if (response.body().getData() != null && response.body().getData().getItems() != null) {
                                    list.addAll(response.body().getData().getItems());
                                }
                                RecyclerView rv = rvCache.get(typeId);
                                if (rv != null && rv.getAdapter() != null) {
                                    rv.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                    }
                });
    }

    private void onVideoClick(VideoItem video) {
        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
        // VideoDetailActivity receives the id under "video_id"; MineFragment uses the same key.
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }
}
