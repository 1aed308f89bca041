/*
 * Builds a screen for browsing specials with three regions: a paged vertical list in rvSpecial,
 * recommendation rows in llRecommend driven by a comma-separated config string, and a ranked list
 * of up to ten entries in llWeight. onCreateView finds the views, wires the click handlers and
 * starts three independent Retrofit requests, and their callbacks fill lists and notify adapters.
 * Each row of the vertical list fetches its special's videos when it is first bound, page by page,
 * and shares the result with the adapter through videoCache, vodCountMap and loadingMap, all keyed
 * by special id. Scrolling near the bottom of the NestedScrollView asks for the next page, gated
 * by isLoading and hasMoreData.
 */
package com.example.videoplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.AppConfigManager;
import com.example.videoplayer.HistoryActivity;
import com.example.videoplayer.R;
import com.example.videoplayer.SearchActivity;
import com.example.videoplayer.SpecialActivity;
import com.example.videoplayer.adapter.SpecialAdapter;
import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.Special;
import com.example.videoplayer.model.SpecialData;
import com.example.videoplayer.model.SpecialItem;
import com.example.videoplayer.model.SpecialListResponse;
import com.example.videoplayer.model.SpecialVideosResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.ApiService;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fields below are read and written in view listeners and in Retrofit enqueue callbacks, which
 * Android delivers on the main thread, so the plain HashMaps and flags are used without locking.
 */
public class SpecialFragment extends Fragment {
    
    private RecyclerView rvSpecial;
    private EditText etSearch;
    private LinearLayout llRecommend;
    private LinearLayout llWeight;
    private NestedScrollView nestedScrollView;
    /**
     * The adapter reads specialList and the three maps directly, so those must be updated before
     * any notify call on it.
     */
    private SpecialListAdapter adapter;
    /**
     * Holds the specials in the order their pages arrived. It is cleared only when page 1 comes
     * back.
     */
    private List<Special> specialList = new ArrayList<>();
    
    // 缓存每个专题的视频数据
    private Map<Integer, List<VideoItem>> videoCache = new HashMap<>();
    // 缓存每个专题的真实视频总数
    private Map<Integer, Integer> vodCountMap = new HashMap<>();
    // 标记每个专题是否正在加载
    private Map<Integer, Boolean> loadingMap = new HashMap<>();
    
    // 分页参数
    private int currentPage = 0;
    /**
     * Set to true before a page request and back to false in both callbacks. The scroll listener
     * and loadSpecials both check it, so at most one page request is in flight at a time.
     */
    private boolean isLoading = false;
    /**
     * Recomputed on every non-empty page and set to false on an empty one. While it is false, the
     * scroll listener stops asking for pages.
     */
    private boolean hasMoreData = true;
    
    // 每个区块的卡片背景
    private int[] sectionCardBackgrounds = {
            R.drawable.bg_special_item_card_1,
            R.drawable.bg_special_item_card_2,
            R.drawable.bg_special_item_card_3,
            R.drawable.bg_special_item_card_4,
            R.drawable.bg_special_item_card_5
    };
    /**
     * Advances once per recommendation section to rotate backgrounds: section 0 gets card_1,
     * section 4 gets card_5, and section 5 wraps back to card_1 because 5 % 5 = 0.
     */
    private int sectionIndex = 0;

    /**
     * The adapter is attached before loadSpecials runs, because its callback calls
     * adapter.notifyDataSetChanged, and setupLoadMore needs nestedScrollView to be found first.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_special, container, false);
        
        // 初始化视图
        rvSpecial = view.findViewById(R.id.rv_special);
        etSearch = view.findViewById(R.id.et_search);
        llRecommend = view.findViewById(R.id.ll_recommend);
        llWeight = view.findViewById(R.id.ll_weight);
        nestedScrollView = view.findViewById(R.id.nested_scroll_view);
        
        // 返回按钮
        View ivBack = view.findViewById(R.id.iv_back);
        // The null check covers a click arriving after the fragment has been detached from its
        // activity.
        ivBack.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        // 历史记录按钮
        View ivHistory = view.findViewById(R.id.iv_history);
        ivHistory.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), HistoryActivity.class);
            startActivity(intent);
        });
        
        // 搜索框点击跳转到搜索页面
        etSearch.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            startActivity(intent);
        });
        
        // 搜索框Enter键点击事件
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed (returns true). Any other editor action returns
            // false, so the default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = etSearch.getText().toString().trim();
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // With a blank or whitespace-only entry, SearchActivity opens without the keyword
                // extra.
                if (!keyword.isEmpty()) {
                    intent.putExtra("keyword", keyword);
                }
                startActivity(intent);
                return true;
            }
            return false;
        });
        
        // 设置适配器
        adapter = new SpecialListAdapter();
        // A vertical manager, so the whole list is laid out inside the outer NestedScrollView,
        // which does the scrolling.
        rvSpecial.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSpecial.setAdapter(adapter);
        
        // 设置上滑加载更多
        setupLoadMore();
        
        // 加载数据
        loadSpecials(1);
        
        // 加载推荐区域
        loadRecommendSpecials();
        
        // 加载重量级专题区域
        loadWeightSpecials();
        
        return view;
    }
    
    /**
     * 设置上滑加载更多
     */
    private void setupLoadMore() {
        // The cast picks NestedScrollView's own listener type. Without it, the five-argument
        // lambda would be ambiguous with View's setOnScrollChangeListener overload.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) 
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Skips while a page is in flight or after the last page, so fast scrolling does not
            // queue duplicate requests.
            if (isLoading || !hasMoreData) return;
            
            // The first child is the scroll content, and its measured height is the total
            // scrollable length.
            View child = v.getChildAt(0);
            if (child != null) {
                int childHeight = child.getMeasuredHeight();
                // The trigger fires within 200 pixels of the bottom. With a child of 3000 px and a
                // viewport of 1000 px, scrollY must reach 3000 - 1000 - 200 = 1800.
                int scrollViewHeight = v.getHeight();
                
                // 检查是否滑到底部
                if (scrollY >= childHeight - scrollViewHeight - 200) {
                    // currentPage only advances on a non-empty page, so after a failure the next
                    // scroll asks for the same page again.
                    loadSpecials(currentPage + 1);
                }
            }
        });
    }
    
    /**
     * 加载专题列表数据
     */
    private void loadSpecials(int page) {
        // A second call while one is running is dropped, not queued.
        if (isLoading) return;
        isLoading = true;
        
        ApiService apiService = RetrofitClient.getApiService();
        // The page size of 10 matches the full-page test that sets hasMoreData below.
        apiService.getSpecialsByPage(page, 10).enqueue(new Callback<SpecialListResponse>() {
            @Override
            public void onResponse(Call<SpecialListResponse> call, Response<SpecialListResponse> response) {
                // Cleared first so that every response outcome, including a non-200 body code,
                // frees the gate for the next request.
                isLoading = false;
                
                // Requires both HTTP success and a body code of 200. Otherwise nothing changes,
                // and hasMoreData keeps its previous value.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                    SpecialData data = response.body().getData();
                    if (data != null && data.getList() != null && !data.getList().isEmpty()) {
                        List<SpecialItem> items = data.getList();
                        
                        // Page 1 replaces everything. Clearing the caches makes every row fetch
                        // its videos again when it is next bound.
                        if (page == 1) {
                            specialList.clear();
                            videoCache.clear();
                            vodCountMap.clear();
                            loadingMap.clear();
                        }
                        
                        // 转换数据
                        for (SpecialItem item : items) {
                            // Converts each list item into the model the adapter binds. Only the
                            // fields set here, plus a video count, are carried over.
                            Special special = new Special(
                                    item.getId(),
                                    item.getName(),
                                    item.getPic()
                            );
                            special.setSub(item.getSub());
                            special.setBlurb(item.getBlurb());
                            special.setScore(item.getScore());
                            special.setHits(item.getHits());
                            special.setType(item.getType());
                            
                            // 缓存专题列表已有的视频数量（用于"共N个视频"显示）
                            if (item.getVodCount() > 0) {
                                vodCountMap.put(item.getId(), item.getVodCount());
                            }
                            
                            specialList.add(special);
                        }
                        
                        // Recorded only after a page with items, so it always names the last page
                        // that actually added rows.
                        currentPage = page;
                        // A full page of 10 assumes more may follow; 7 items marks the end. An
                        // exact multiple of 10 costs one more request, which returns empty and
                        // then sets the flag to false.
                        hasMoreData = items.size() >= 10;
                        
                        // A full refresh. Rows bound for specials that are not yet cached start
                        // their video loads from onBindViewHolder.
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty or missing list ends paging and leaves currentPage unchanged.
                        hasMoreData = false;
                    }
                }
            }
            
            @Override
            public void onFailure(Call<SpecialListResponse> call, Throwable t) {
                // A network failure only releases the gate, so the next scroll near the bottom
                // retries the same page.
                isLoading = false;
            }
        });
    }
    
    /**
     * 加载专题的视频列表（支持分页，拉取全部视频）
     */
    private void loadVideosForSpecial(int position, Special special) {
        // Called from onBindViewHolder. The checks below keep repeated bindings of the same row
        // from starting a second fetch chain.
        int specialId = special.getId();
        
        // 已有缓存或正在加载中，跳过
        if (videoCache.containsKey(specialId) || loadingMap.containsKey(specialId)) {
            return;
        }
        
        // 标记正在加载
        loadingMap.put(specialId, true);
        
        // 分页拉取全部视频：第1页先拉，获取总数后再拉剩余页
        loadPageForSpecial(position, special, specialId, 1, new ArrayList<>());
    }
    
    /**
     * 分页拉取专题视频（辅助方法）
     */
    private void loadPageForSpecial(int position, Special special, int specialId, int page, List<VideoItem> accumulated) {
        // Fetches one page of 9 videos and, from inside its callback, calls itself for the next
        // page. The accumulated list is shared by every page of the chain and is the object
        // finally stored in videoCache.
        ApiService apiService = RetrofitClient.getApiService();
        apiService.getSpecialVideosByPage(specialId, page, 9).enqueue(new Callback<SpecialVideosResponse>() {
            @Override
            public void onResponse(Call<SpecialVideosResponse> call, Response<SpecialVideosResponse> response) {
                // Success here means HTTP success and the body's own isSuccess flag.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SpecialVideosResponse.SpecialData data = response.body().getData();
                    if (data != null && data.getList() != null) {
                        // 第1页时更新专题信息（名称、副标题、评分）
                        if (page == 1) {
                            // Only the first page refreshes the header fields. The name is
                            // replaced only by a non-empty value, while sub and score are replaced
                            // by any non-null value, including an empty string.
                            if (data.getZtname() != null && !data.getZtname().isEmpty()) {
                                special.setName(data.getZtname());
                            }
                            if (data.getSub() != null) {
                                special.setSub(data.getSub());
                            }
                            if (data.getScore() != null) {
                                special.setScore(data.getScore());
                            }
                        }
                        
                        // 更新视频总数缓存
                        int vodCount = data.getVodCount() > 0 ? data.getVodCount() : data.getList().size();
                        // The count is the server's vodCount when positive, otherwise the size of
                        // this page. A count already stored from the list response or an earlier
                        // page is kept. For example, a first page with vodCount 0 and 9 items
                        // stores 9.
                        if (vodCount > 0 && !vodCountMap.containsKey(specialId)) {
                            vodCountMap.put(specialId, vodCount);
                        }
                        
                        // 累积视频数据
                        accumulated.addAll(data.getList());
                        // The running total is compared to the stored count. With a count of 20:
                        // page 1 gives 9 < 20, page 2 gives 18 < 20, page 3 adds 2 to reach 20,
                        // and the chain stops.
                        int totalCount = vodCountMap.containsKey(specialId) ? vodCountMap.get(specialId) : accumulated.size();
                        
                        // 判断是否需要继续加载下一页（空页时停止）
                        if (!data.getList().isEmpty() && accumulated.size() < totalCount) {
                            // loadingMap still holds the id during the chain, so rebinding this
                            // row does not start a parallel chain.
                            loadPageForSpecial(position, special, specialId, page + 1, accumulated);
                        } else {
                            // 全部拉取完毕，缓存并刷新
                            videoCache.put(specialId, accumulated);
                            loadingMap.remove(specialId);
                            adapter.notifyItemChanged(position);
                        }
                    } else {
                        // 接口返回空数据
                        if (!accumulated.isEmpty()) {
                            videoCache.put(specialId, accumulated);
                            adapter.notifyItemChanged(position);
                        }
                        loadingMap.remove(specialId);
                    }
                } else {
                    // 请求失败但可能已有部分数据
                    if (!accumulated.isEmpty()) {
                        videoCache.put(specialId, accumulated);
                        adapter.notifyItemChanged(position);
                    }
                    loadingMap.remove(specialId);
                }
            }
            
            @Override
            public void onFailure(Call<SpecialVideosResponse> call, Throwable t) {
                // 失败时使用已拉取的数据（空或部分）
                if (!accumulated.isEmpty()) {
                    videoCache.put(specialId, accumulated);
                    adapter.notifyItemChanged(position);
                }
                loadingMap.remove(specialId);
            }
        });
    }
    
    /**
     * 加载推荐区域 - 根据 home_zt_tj 配置加载专题分类
     */
    private void loadRecommendSpecials() {
        // When no config manager is available, or the config value is empty, no sections are built
        // and llRecommend keeps its layout visibility.
        AppConfigManager configManager = AppConfigManager.getInstance();
        String homeZtTj = configManager != null ? configManager.getHomeZtTj() : "";
        
        if (homeZtTj.isEmpty()) {
            return;
        }
        
        // 解析 home_zt_tj 类型列表
        String[] typeArray = homeZtTj.split(",");
        // Entries are trimmed and blank ones skipped. For example, "A, B,,C" yields three
        // sections, A, B and C, each with its own request.
        for (String typeName : typeArray) {
            typeName = typeName.trim();
            if (!typeName.isEmpty()) {
                createRecommendSection(typeName);
            }
        }
    }
    
    /**
     * 创建推荐区块
     */
    private void createRecommendSection(String typeName) {
        // Sections are only built while the fragment has a context, because every view below is
        // created from it.
        if (getContext() == null) return;
        
        // 设置推荐区域可见
        llRecommend.setVisibility(View.VISIBLE);
        
        // The inflater is used for the header so it picks up the layout parameters of
        // sectionLayout.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        
        // 创建区块容器
        LinearLayout sectionLayout = new LinearLayout(getContext());
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        // Backgrounds rotate through the five drawables using the shared sectionIndex.
        sectionLayout.setBackgroundResource(sectionCardBackgrounds[sectionIndex % sectionCardBackgrounds.length]);
        sectionIndex++;
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // A 12 dp margin on the top and sides, and none at the bottom, so the stacked sections are
        // separated only by their top margins.
        layoutParams.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), 0);
        sectionLayout.setLayoutParams(layoutParams);
        sectionLayout.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        
        // 区块标题栏
        View headerView = inflater.inflate(R.layout.item_category_header, sectionLayout, false);
        // The section title is the trimmed type name from the config string.
        TextView tvSectionTitle = headerView.findViewById(R.id.tv_type_name);
        tvSectionTitle.setText(typeName);
        
        sectionLayout.addView(headerView);
        
        // 专题列表 RecyclerView（水平滚动）
        RecyclerView rvSpecials = new RecyclerView(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvSpecials.setLayoutManager(layoutManager);
        // Turned off so this horizontal list does not take part in the outer NestedScrollView's
        // nested scrolling.
        rvSpecials.setNestedScrollingEnabled(false);
        rvSpecials.setPadding(0, 0, 0, 0);
        rvSpecials.setClipToPadding(false);
        
        RecyclerView.LayoutParams recyclerParams = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rvSpecials.setLayoutParams(recyclerParams);
        
        // 计算卡片宽度：(屏幕宽度 - 24dp) / 3
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Fits three cards across. On a 1080 px screen with density 3, dpToPx(24) is 72, so each
        // card is (1080 - 72) / 3 = 336 px.
        int cardWidth = (screenWidth - dpToPx(24)) / 3;
        
        List<Special> sectionList = new ArrayList<>();
        // sectionList starts empty and is the same instance that loadRecommendData fills later. A
        // tap opens SpecialActivity with the special's id, title, cover and description.
        SpecialAdapter sectionAdapter = new SpecialAdapter(getContext(), sectionList, special -> {
            if (getContext() != null) {
                Intent intent = new Intent(getContext(), SpecialActivity.class);
                intent.putExtra("specialId", special.getId());
                intent.putExtra("title", special.getTitle());
                intent.putExtra("coverUrl", special.getCoverUrl());
                intent.putExtra("description", special.getDescription());
                getContext().startActivity(intent);
            }
        }, cardWidth);
        rvSpecials.setAdapter(sectionAdapter);
        
        // The list goes under the header in the vertical section container.
        sectionLayout.addView(rvSpecials);
        
        // 添加到推荐区域
        llRecommend.addView(sectionLayout);
        
        // 加载数据
        loadRecommendData(typeName, sectionList, sectionAdapter);
    }
    
    /**
     * 加载推荐区域数据
     */
    private void loadRecommendData(String typeName, List<Special> sectionList, SpecialAdapter sectionAdapter) {
        // Unlike the paged list, this accepts any successful HTTP response with a non-null list
        // and does not check the body's code.
        RetrofitClient.getApiService().getSpecialsByTopicType(typeName)
                .enqueue(new Callback<SpecialListResponse>() {
                    @Override
                    public void onResponse(Call<SpecialListResponse> call, Response<SpecialListResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            SpecialData data = response.body().getData();
                            if (data != null && data.getList() != null) {
                                List<SpecialItem> items = data.getList();
                                // The list is cleared and refilled in place because the adapter
                                // holds this same instance, so notifyDataSetChanged is enough to
                                // show the new items.
                                sectionList.clear();
                                for (SpecialItem item : items) {
                                    // Built with setters, and it carries level and time, which the
                                    // paged list does not.
                                    Special special = new Special();
                                    special.setId(item.getId());
                                    special.setName(item.getName());
                                    special.setSub(item.getSub());
                                    special.setPic(item.getPic());
                                    special.setBlurb(item.getBlurb());
                                    special.setType(item.getType());
                                    special.setLevel(item.getLevel());
                                    special.setHits(item.getHits());
                                    special.setScore(item.getScore());
                                    special.setTime(item.getTime());
                                    sectionList.add(special);
                                }
                                sectionAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    // On failure the section keeps its header and shows an empty list.
                    @Override
                    public void onFailure(Call<SpecialListResponse> call, Throwable t) {
                        // 静默处理
                    }
                });
    }
    
    /**
     * 加载重量级专题区域
     */
    private void loadWeightSpecials() {
        AppConfigManager configManager = AppConfigManager.getInstance();
        // ztWz is sent as the level filter and falls back to 0 when there is no config manager.
        // The second argument caps the request at 10 items.
        int ztWz = configManager != null ? configManager.getZtWz() : 0;
        
        RetrofitClient.getApiService().getSpecialsByLevel(ztWz, 10)
                .enqueue(new Callback<SpecialListResponse>() {
                    @Override
                    public void onResponse(Call<SpecialListResponse> call, Response<SpecialListResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            SpecialData data = response.body().getData();
                            if (data != null && data.getList() != null) {
                                List<SpecialItem> items = data.getList();
                                // llWeight becomes visible only when at least one item comes back,
                                // so an empty or failed response leaves the region as the layout
                                // set it.
                                if (!items.isEmpty()) {
                                    llWeight.setVisibility(View.VISIBLE);
                                    buildWeightSection(items);
                                }
                            }
                        }
                    }
                    
                    // Failures leave the region untouched.
                    @Override
                    public void onFailure(Call<SpecialListResponse> call, Throwable t) {
                        // 静默处理
                    }
                });
    }
    
    /**
     * 构建重量级专题区域（排行榜样式）
     */
    private void buildWeightSection(List<SpecialItem> items) {
        // The callback can arrive after the fragment has detached. Without a context nothing is
        // inflated.
        if (getContext() == null) return;
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        
        // 添加标题栏
        View headerView = inflater.inflate(R.layout.item_category_header, llWeight, false);
        // The shared category header is reused, with its icon replaced and tinted.
        ImageView ivIcon = headerView.findViewById(R.id.iv_section_icon);
        ivIcon.setImageResource(R.drawable.ic_playing);
        ivIcon.setColorFilter(0xFF00BCD4); // 青色图标
        TextView tvHeaderTitle = headerView.findViewById(R.id.tv_type_name);
        // The header text is fixed and does not depend on the config.
        tvHeaderTitle.setText("实时观看推荐");
        llWeight.addView(headerView);
        
        // 排名数字颜色
        int[] rankColors = {
                0xFFFF9800, 0xFFE91E63, 0xFF9C27B0, 0xFF2196F3,
                0xFF00BCD4, 0xFF4CAF50, 0xFFFF5722, 0xFF795548,
                0xFF607D8B, 0xFFFFC107
        };
        
        // At most ten rows are built, even if the server returns more.
        for (int i = 0; i < Math.min(items.size(), 10); i++) {
            SpecialItem item = items.get(i);
            View itemView = inflater.inflate(R.layout.item_weight_special, llWeight, false);
            
            // 排名
            TextView tvRank = itemView.findViewById(R.id.tv_rank);
            // The rank shown starts at 1. The color cycles through the ten-entry table by index.
            tvRank.setText(String.valueOf(i + 1));
            tvRank.setTextColor(rankColors[i % rankColors.length]);
            tvRank.setTypeface(null, android.graphics.Typeface.BOLD);
            
            // 封面
            ImageView ivCover = itemView.findViewById(R.id.iv_cover);
            String imageUrl = item.getPic();
            // With no picture URL, Glide is not called and the cover keeps whatever the layout
            // sets.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Glide.with(getContext())
                        .load(AppConfigManager.getImageUrl(imageUrl))
                        .placeholder(R.drawable.ic_placeholder)
                        .error(R.drawable.ic_placeholder)
                        .into(ivCover);
            }
            
            // 标题（加粗显示）
            TextView tvTitle = itemView.findViewById(R.id.tv_title);
            tvTitle.setText(item.getName());
            tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            
            // 展开视频列表
            RecyclerView rvVideos = itemView.findViewById(R.id.rv_videos);
            ImageView ivExpand = itemView.findViewById(R.id.iv_expand);
            int specialId = item.getId();
            // One-element arrays let the click lambda change per-row state, because Java lambdas
            // cannot reassign captured local variables. Each loop pass gets its own pair.
            List<VideoItem>[] videoListHolder = new List[]{null};
            boolean[] videoVisible = new boolean[]{false};
            
            // The first tap fetches the videos. Once videoListHolder is filled, later taps only
            // toggle the list's visibility and flip the arrow between 0 and 180 degrees.
            itemView.findViewById(R.id.ll_weight_item).setOnClickListener(v -> {
                if (videoListHolder[0] != null) {
                    videoVisible[0] = !videoVisible[0];
                    rvVideos.setVisibility(videoVisible[0] ? View.VISIBLE : View.GONE);
                    ivExpand.setRotation(videoVisible[0] ? 180 : 0);
                } else {
                    // The arrow turns before the request completes. If the request fails, the
                    // holder stays null, so the next tap tries again.
                    ivExpand.setRotation(180);
                    loadWeightVideos(specialId, rvVideos, videoListHolder, ivExpand, videoVisible);
                }
            });
            
            // Rows are appended below the header in rank order.
            llWeight.addView(itemView);
        }
    }
    
    /**
     * 加载重量级专题的视频列表
     */
    private void loadWeightVideos(int specialId, RecyclerView rvVideos, List<VideoItem>[] videoListHolder, ImageView ivExpand, boolean[] videoVisible) {
        ApiService apiService = RetrofitClient.getApiService();
        // Only the first page of 9 videos is fetched here, unlike the full paging used for the
        // vertical list.
        apiService.getSpecialVideosByPage(specialId, 1, 9).enqueue(new Callback<SpecialVideosResponse>() {
            @Override
            public void onResponse(Call<SpecialVideosResponse> call, Response<SpecialVideosResponse> response) {
                // Returns without touching any views when the fragment is no longer attached.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SpecialVideosResponse.SpecialData data = response.body().getData();
                    if (data != null && data.getList() != null) {
                        // Storing the list switches the row's click handler from loading to
                        // toggling, and the list starts out expanded.
                        videoListHolder[0] = data.getList();
                        videoVisible[0] = true;
                        rvVideos.setVisibility(View.VISIBLE);
                        
                        // getResources() needs an attached fragment; the guard at the top of this
                        // callback ensures it.
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        // Uses the same three-across width formula as the other horizontal lists.
                        int cardWidth = (screenWidth - dpToPx(24)) / 3;
                        
                        // A tap opens VideoDetailActivity with the video's fields passed as
                        // extras.
                        VideoAdapter videoAdapter = new VideoAdapter(getContext(), videoListHolder[0], video -> {
                            Intent intent = new Intent(getActivity(), com.example.videoplayer.VideoDetailActivity.class);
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
                        }, cardWidth);
                        
                        // A new horizontal manager and adapter are attached once, when the data
                        // arrives.
                        rvVideos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        rvVideos.setAdapter(videoAdapter);
                    }
                }
            }
            
            @Override
            public void onFailure(Call<SpecialVideosResponse> call, Throwable t) {
                // 静默处理
            }
        });
    }
    
    /**
     * The cast truncates toward zero. At density 2.75, 12 dp gives 33 px and 24 dp gives 66 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
    
    // 专题列表适配器
    private class SpecialListAdapter extends RecyclerView.Adapter<SpecialListAdapter.ViewHolder> {
        
        /**
         * The same five backgrounds used for recommendation sections, picked here by row position.
         */
        private int[] cardBackgrounds = {
                R.drawable.bg_special_item_card_1,
                R.drawable.bg_special_item_card_2,
                R.drawable.bg_special_item_card_3,
                R.drawable.bg_special_item_card_4,
                R.drawable.bg_special_item_card_5
        };
        // 屏幕宽度，用于计算视频卡片宽度
        private int screenWidth;
        
        /**
         * Reads getResources, so the adapter must be built while the fragment is attached, as it
         * is in onCreateView.
         */
        SpecialListAdapter() {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated against the parent without attaching it, as RecyclerView
            // requires.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_special_list, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Reads the shared list, so the position must match specialList as it was at the last
            // notify call.
            Special special = specialList.get(position);
            
            // 卡片背景色（循环使用）
            holder.itemView.setBackgroundResource(cardBackgrounds[position % cardBackgrounds.length]);
            
            // 加载封面
            String imageUrl = special.getCoverUrl();
            // With no cover URL, Glide is not called, so a reused holder can keep the previous
            // row's image.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Glide.with(getContext())
                        .load(AppConfigManager.getImageUrl(imageUrl))
                        .placeholder(R.drawable.ic_placeholder)
                        .error(R.drawable.ic_placeholder)
                        .into(holder.ivCover);
            }
            
            // 标题
            holder.tvTitle.setText(special.getTitle());
            
            // 副标题
            boolean hasSub = special.getSub() != null && !special.getSub().isEmpty();
            // A score string that is empty counts as missing, just like a null one.
            boolean hasScore = special.getScore() != null && !special.getScore().isEmpty();
            
            // GONE, not INVISIBLE, so the row closes up when there is no subtitle.
            if (hasSub) {
                holder.tvSub.setVisibility(View.VISIBLE);
                holder.tvSub.setText(special.getSub());
            } else {
                holder.tvSub.setVisibility(View.GONE);
            }
            
            // 评分
            if (hasScore) {
                holder.tvScore.setVisibility(View.VISIBLE);
                // The score is shown as text after a fixed label. No number formatting is applied.
                holder.tvScore.setText("评分 " + special.getScore());
            } else {
                holder.tvScore.setVisibility(View.GONE);
            }
            
            // 查看全部按钮
            holder.tvMore.setOnClickListener(v -> {
                // The "more" link and the cover open the same SpecialActivity with the same four
                // extras.
                Intent intent = new Intent(getActivity(), SpecialActivity.class);
                intent.putExtra("specialId", special.getId());
                intent.putExtra("title", special.getTitle());
                intent.putExtra("coverUrl", special.getCoverUrl());
                intent.putExtra("description", special.getDescription());
                startActivity(intent);
            });
            
            // 封面点击进入详情
            holder.ivCover.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), SpecialActivity.class);
                intent.putExtra("specialId", special.getId());
                intent.putExtra("title", special.getTitle());
                intent.putExtra("coverUrl", special.getCoverUrl());
                intent.putExtra("description", special.getDescription());
                startActivity(intent);
            });
            
            // 计算视频卡片宽度：(屏幕宽度 - 24dp) / 3
            int cardWidth = (screenWidth - dpToPx(24)) / 3;
            
            // 获取视频列表（如果已缓存）
            List<VideoItem> videos = videoCache.get(special.getId());
            // A cached entry, even a partial one, means loading is finished for this special, so
            // the video row is built from it.
            if (videos != null) {
                // 显示真实视频总数（从缓存的vodCount中获取）
                Integer vodCount = vodCountMap.get(special.getId());
                // The stored total is preferred and its number is highlighted through
                // Html.fromHtml. Without it, the size of the cached list is shown as plain text.
                if (vodCount != null && vodCount > 0) {
                    holder.tvVideoCount.setText(android.text.Html.fromHtml("共<font color='#FF9800'>" + vodCount + "</font>个视频"));
                } else {
                    // 如果没有vodCount缓存，使用videos.size()作为降级
                    holder.tvVideoCount.setText("共" + videos.size() + "个视频");
                }
                
                // 视频适配器
                VideoAdapter videoAdapter = new VideoAdapter(getContext(), videos, video -> {
                    // A tap opens VideoDetailActivity with the same extras as the ranked list's
                    // video cards.
                    Intent intent = new Intent(getActivity(), com.example.videoplayer.VideoDetailActivity.class);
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
                }, cardWidth);
                
                // A new adapter and manager are created on each bind, so the row always reflects
                // the current cache entry.
                holder.rvVideos.setAdapter(videoAdapter);
                holder.rvVideos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            } else {
                // A reused holder may still show another special's videos and count.
                holder.tvVideoCount.setText("");
                // Clearing the adapter keeps another special's videos from showing. The row stays
                // empty until the fetch chain calls notifyItemChanged, and if a fetch is already
                // running, the call below returns at once.
                holder.rvVideos.setAdapter(null);
                // 触发加载该专题的视频数据
                loadVideosForSpecial(position, special);
            }
        }
        
        @Override
        public int getItemCount() {
            // The row count follows specialList, which grows by up to 10 per page.
            return specialList.size();
        }
        
        /**
         * Caches the view lookups so binding does not search the row layout each time.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivCover;
            TextView tvTitle;
            TextView tvSub;
            TextView tvScore;
            TextView tvVideoCount;
            TextView tvMore;
            RecyclerView rvVideos;
            
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivCover = itemView.findViewById(R.id.iv_cover);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvSub = itemView.findViewById(R.id.tv_sub);
                tvScore = itemView.findViewById(R.id.tv_score);
                tvVideoCount = itemView.findViewById(R.id.tv_video_count);
                tvMore = itemView.findViewById(R.id.tv_more);
                rvVideos = itemView.findViewById(R.id.rv_videos);
            }
        }
    }
}
