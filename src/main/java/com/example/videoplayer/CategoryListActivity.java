/*
 * Shows a three-column grid of videos for one channel, fetched page by page from the list API with
 * sort, sub-category, area, year and letter filters. onCreate reads the starting type id from the
 * intent, builds the tags and the scroll listener, then calls loadVideos for page 1. Every filter
 * change goes through resetAndLoad, which bumps loadSerial, empties the grid and refetches page 1;
 * both loaders capture the serial at request time and drop responses whose serial no longer
 * matches. Scrolling further into the list appends pages through loadMoreVideos and also collapses
 * the area/year block into a one-line summary, which scrolling back restores. Channel tabs replace
 * originalTypeId, clear every filter except sort, and refetch the sub-category tags.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.adapter.VideoAdapter;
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

public class CategoryListActivity extends AppCompatActivity {

    private TextView tvTitle, tvSortNew, tvSortHot, tvSortScore;
    private ImageView ivBack;
    private RecyclerView rvVideos;
    private LinearLayout llLetters, llSubCategorySection, llSubCategories;
    private ScrollView svContent;
    private VideoAdapter videoAdapter;
    /**
     * This list object is handed to VideoAdapter once and is never reassigned; the loaders clear
     * or append to it in place and then notify the adapter.
     */
    private List<VideoItem> videoList = new ArrayList<>();

    private int typeId = 1;  // 当前分类ID，切换子分类时会改变
    private int originalTypeId = 1;  // 原始进入的分类ID，用于判断是否为可筛选频道
    private String title = "";
    /**
     * Last page number accepted from the server; loadMoreVideos asks for currentPage + 1 and only
     * moves it forward when a higher page comes back.
     */
    private int currentPage = 1;
    /**
     * Page count reported by the server; after each accepted response hasMoreData becomes
     * currentPage < totalPages, so page 3 of 3 stops further load-more calls.
     */
    private int totalPages = 0;
    private String sortBy = "vod_time";
    /**
     * Never reassigned in this class, so every request is sent with this order whichever sort tab
     * is active.
     */
    private String sortOrder = "DESC";
    /**
     * For the letter, year, area and sub-type fields an empty string means no filter; the loaders
     * turn empty into null before building the request.
     */
    private String selectedLetter = "";
    private String selectedYear = "";  // 年份筛选
    private String selectedArea = "";  // 地区筛选
    /**
     * Kept as a string so it can be compared with equals against String.valueOf of each TypeItem
     * id in selectSubType and updateFilterSummary.
     */
    private String selectedSubTypeId = "";  // 子分类筛选ID（空表示全部）
    /**
     * Guards the scroll listener so that only one load-more request is outstanding; set by
     * loadMoreVideos and cleared by its callbacks and by resetAndLoad.
     */
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    private int loadSerial = 0;  // resetAndLoad 每次加一，回调据此丢弃旧筛选条件的结果

    // 子分类列表（从type/list获取）
    private List<TypeItem> subTypeList = new ArrayList<>();

    // 5个频道Tab
    private TextView tvChannelJingxuan, tvChannelDianshiju, tvChannelDianying,
            tvChannelDongman, tvChannelZongyi;
    /**
     * Tabs are added in the same order as CHANNEL_TYPE_IDS and CHANNEL_NAMES, so one index
     * addresses all three in setupChannelTabs and switchChannel.
     */
    private final List<TextView> channelTabs = new ArrayList<>();

    // 频道对应的typeId和名称（首页频道 = 分类）
    private static final int[] CHANNEL_TYPE_IDS = {0, 2, 1, 3, 4};  // 0=无筛选（精选）
    private int currentChannelIndex = 0;

    // 地区&年份筛选模块可见性（向上滑动收起并显示筛选摘要，向下滑动或切换频道时恢复）
    private View llFilterSections;
    private TextView tvFilterSummary;
    private boolean isFilterVisible = true;
    /**
     * Pixels of scroll counted since the last reset; cleared when a toggle fires, when the
     * cooldown rejects a toggle, or when an event reports dy of zero.
     */
    private int scrollAccumulator = 0;
    /**
     * Wall-clock milliseconds of the last accepted hide or show, read by checkToggleCooldown.
     */
    private long lastToggleTime = 0;
    private static final int SCROLL_THRESHOLD = 30;       // 累计滚动距离阈值（像素）
    private static final long TOGGLE_COOLDOWN_MS = 500;    // 切换冷却时间（毫秒）
    private boolean isScrollListenerSetup = false;          // 防止重复绑定

    // 频道名称
    private static final String[] CHANNEL_NAMES = {"精选", "电视剧", "电影", "动漫", "综艺"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);

        ((App) getApplication()).trackScreen("/category_list", "分类列表");

        Intent intent = getIntent();
        // Falls back to 1 when the caller passed no typeId extra.
        typeId = intent.getIntExtra("typeId", 1);
        originalTypeId = typeId;  // 保存原始分类ID，用于判断是否为可筛选频道
        // May be null if the extra is missing; initViews shows it and then replaces it with the
        // channel name whenever the type id matches a channel.
        title = intent.getStringExtra("title");

        // initViews must run first because the listener and tag setup below use the views it looks
        // up, and setupChannelTabs inside it reads originalTypeId set just above.
        initViews();
        setupClickListeners();
        setupLetters();
        setupSubCategories();  // 构建子分类标签（从type/list接口获取类型列表）
        setupLoadMore();
        // This first request runs with loadSerial 0, page 1 and no filters except the default
        // sort.
        loadVideos(currentPage);
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        EditText etSearch = findViewById(R.id.et_search);
        TextView tvSearchButton = findViewById(R.id.tv_search_button);

        // 搜索按钮点击
        View.OnClickListener searchListener = v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            String keyword = etSearch.getText().toString().trim();
            if (!keyword.isEmpty()) intent.putExtra("keyword", keyword);
            startActivity(intent);
        };
        tvSearchButton.setOnClickListener(searchListener);
        etSearch.setOnClickListener(searchListener);

        // 键盘回车搜索
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Intent intent = new Intent(this, SearchActivity.class);
                String keyword = etSearch.getText().toString().trim();
                if (!keyword.isEmpty()) intent.putExtra("keyword", keyword);
                startActivity(intent);
                return true;
            }
            return false;
        });

        // 排序标签
        tvSortNew = findViewById(R.id.tv_sort_new);
        tvSortHot = findViewById(R.id.tv_sort_hot);
        tvSortScore = findViewById(R.id.tv_sort_score);

        // 布局引用
        llLetters = findViewById(R.id.ll_letters);
        llSubCategorySection = findViewById(R.id.ll_sub_category_section);
        llSubCategories = findViewById(R.id.ll_sub_categories);
        svContent = findViewById(R.id.sv_content);

        // RecyclerView
        rvVideos = findViewById(R.id.rv_videos);
        // The adapter receives the shared videoList and routes taps to onVideoClick.
        videoAdapter = new VideoAdapter(this, videoList, this::onVideoClick);
        rvVideos.setLayoutManager(new GridLayoutManager(this, 3));
        rvVideos.setAdapter(videoAdapter);

        // ========== 5个频道Tab ==========
        tvChannelJingxuan = findViewById(R.id.tv_channel_jingxuan);
        tvChannelDianshiju = findViewById(R.id.tv_channel_dianshiju);
        tvChannelDianying = findViewById(R.id.tv_channel_dianying);
        tvChannelDongman = findViewById(R.id.tv_channel_dongman);
        tvChannelZongyi = findViewById(R.id.tv_channel_zongyi);

        // Insertion order must match CHANNEL_TYPE_IDS, since switchChannel maps a tab index
        // straight to a type id.
        channelTabs.add(tvChannelJingxuan);
        channelTabs.add(tvChannelDianshiju);
        channelTabs.add(tvChannelDianying);
        channelTabs.add(tvChannelDongman);
        channelTabs.add(tvChannelZongyi);
        setupChannelTabs();

        // 根据 originalTypeId 设置对应频道的标题
        for (int i = 0; i < CHANNEL_TYPE_IDS.length; i++) {
            if (CHANNEL_TYPE_IDS[i] == originalTypeId) {
                tvTitle.setText(CHANNEL_NAMES[i]);
                break;
            }
        }

        // ========== 地区&年份筛选模块 ==========
        llFilterSections = findViewById(R.id.ll_filter_sections);
        tvFilterSummary = findViewById(R.id.tv_filter_summary);
    }

    /**
     * Clears the row first so the tags are never duplicated, then adds the "字母" all tag followed
     * by one tag per letter A–Z.
     */
    private void setupLetters() {
        llLetters.removeAllViews();

        // 添加"字母"标签（全部）
        TextView tvAll = (TextView) LayoutInflater.from(this).inflate(R.layout.item_filter_tag, llLetters, false);
        tvAll.setText("字母");
        // The all tag starts highlighted because selectedLetter starts empty.
        updateTagStyle(tvAll, true);
        tvAll.setOnClickListener(v -> selectLetter("", tvAll));
        llLetters.addView(tvAll);

        // 添加A-Z字母
        String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

        for (String letter : letters) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.item_filter_tag, llLetters, false);
            tv.setText(letter);
            tv.setTextColor(getResources().getColor(R.color.text_secondary));
            tv.setOnClickListener(v -> selectLetter(letter, tv));
            llLetters.addView(tv);
        }
    }

    /**
     * Unhighlights every tag in the row, including the all tag, before highlighting the tapped
     * one, so exactly one letter tag stays selected.
     */
    private void selectLetter(String letter, TextView view) {
        // 清除其他选中状态
        for (int i = 0; i < llLetters.getChildCount(); i++) {
            TextView tv = (TextView) llLetters.getChildAt(i);
            updateTagStyle(tv, false);
        }

        // 设置当前选中
        updateTagStyle(view, true);
        selectedLetter = letter;
        resetAndLoad();
        // Runs after the field changes so the collapsed summary shows the new letter.
        updateFilterSummary();  // 更新筛选摘要（如果已收起）
    }

    /**
     * Highlights the tab whose type id equals originalTypeId and binds each tab to switchChannel;
     * if no id matches, currentIdx stays 0 and the first tab is highlighted.
     */
    private void setupChannelTabs() {
        // 根据当前频道找到对应的索引
        int currentIdx = 0;
        for (int i = 0; i < CHANNEL_TYPE_IDS.length; i++) {
            if (CHANNEL_TYPE_IDS[i] == originalTypeId) {
                currentIdx = i;
                break;
            }
        }

        for (int i = 0; i < channelTabs.size(); i++) {
            final int index = i;
            TextView tab = channelTabs.get(i);
            boolean isSelected = (i == currentIdx);
            updateChannelTabStyle(tab, isSelected);
            tab.setOnClickListener(v -> switchChannel(index));
        }
    }


    /**
     * Rejects out-of-range indexes, then ignores a tap whose type id equals the current channel,
     * so tapping the active tab neither clears filters nor reloads.
     */
    private void switchChannel(int index) {
        if (index < 0 || index >= channelTabs.size()) return;

        int targetTypeId = CHANNEL_TYPE_IDS[index];
        if (targetTypeId == originalTypeId) return; // 同一频道不重复切换

        currentChannelIndex = index;

        // 更新Tab样式
        for (int i = 0; i < channelTabs.size(); i++) {
            updateChannelTabStyle(channelTabs.get(i), i == index);
        }

        // 更新频道
        originalTypeId = targetTypeId;
        typeId = targetTypeId;
        tvTitle.setText(CHANNEL_NAMES[index]);

        // 清除筛选条件
        selectedSubTypeId = "";
        selectedLetter = "";
        selectedYear = "";
        selectedArea = "";

        // 频道切换时隐藏并清空分类行
        llSubCategorySection.setVisibility(View.GONE);
        llSubCategories.removeAllViews();

        // 重置筛选标签状态
        resetFilterTagStyles();

        // 重新获取子分类
        setupSubCategories();

        // Called after the fields are cleared so the new page 1 request carries no leftover
        // filters.
        resetAndLoad();

        // 频道切换时恢复筛选模块显示
        if (!isFilterVisible) {
            showFilterSections();
        }
    }

    /**
     * Channel tabs use drawable resources for their background, unlike filter tags, which get a
     * drawable built in updateTagStyle.
     */
    private void updateChannelTabStyle(TextView tv, boolean isSelected) {
        if (isSelected) {
            tv.setTextColor(getResources().getColor(R.color.white));
            tv.setBackgroundResource(R.drawable.bg_channel_tab_selected);
        } else {
            tv.setTextColor(getResources().getColor(R.color.text_secondary));
            tv.setBackgroundResource(R.drawable.bg_channel_tab);
        }
    }

    /**
     * Highlights only the "all" tag in the area and year rows and index 0 in the letter row; the
     * null checks skip ids the layout may not contain.
     */
    private void resetFilterTagStyles() {
        // 重置地区标签
        int[] areaTagIds = {R.id.tv_area_all, R.id.tv_area_1, R.id.tv_area_2, R.id.tv_area_3,
                R.id.tv_area_4, R.id.tv_area_5, R.id.tv_area_6};
        for (int id : areaTagIds) {
            TextView tv = findViewById(id);
            if (tv != null) updateTagStyle(tv, id == R.id.tv_area_all);
        }

        // 重置年份标签
        int[] yearTagIds = {R.id.tv_year_all, R.id.tv_year_1, R.id.tv_year_2, R.id.tv_year_3,
                R.id.tv_year_4, R.id.tv_year_5, R.id.tv_year_6, R.id.tv_year_7,
                R.id.tv_year_8, R.id.tv_year_9, R.id.tv_year_10, R.id.tv_year_11,
                R.id.tv_year_12, R.id.tv_year_13, R.id.tv_year_14};
        for (int i = 0; i < yearTagIds.length; i++) {
            TextView tv = findViewById(yearTagIds[i]);
            if (tv != null) updateTagStyle(tv, yearTagIds[i] == R.id.tv_year_all);
        }

        // 重置字母标签（第一个"字母"高亮）
        for (int i = 0; i < llLetters.getChildCount(); i++) {
            TextView tv = (TextView) llLetters.getChildAt(i);
            updateTagStyle(tv, i == 0);
        }
    }

    private void setupClickListeners() {
        // 排序标签点击
        tvSortNew.setOnClickListener(v -> {
            sortBy = "vod_time";
            updateSortStyle();
            resetAndLoad();
            updateFilterSummary();  // 更新筛选摘要
        });

        tvSortHot.setOnClickListener(v -> {
            sortBy = "vod_hits";
            updateSortStyle();
            resetAndLoad();
            updateFilterSummary();  // 更新筛选摘要
        });

        tvSortScore.setOnClickListener(v -> {
            sortBy = "vod_score";
            updateSortStyle();
            resetAndLoad();
            updateFilterSummary();  // 更新筛选摘要
        });

        // 底部导航
        CustomBottomNavBar bottomNav = findViewById(R.id.bottom_nav);
        BottomNavHelper.setup(this, bottomNav);

        // 地区筛选
        setupAreaFilters();

        // 年份筛选
        setupYearFilters();
    }

    /**
     * The "all" tag starts highlighted and sends an empty area; each other tag sends its label
     * text as the area value.
     */
    private void setupAreaFilters() {
        TextView tvAreaAll = findViewById(R.id.tv_area_all);
        updateTagStyle(tvAreaAll, true);

        TextView tvArea1 = findViewById(R.id.tv_area_1);
        TextView tvArea2 = findViewById(R.id.tv_area_2);
        TextView tvArea3 = findViewById(R.id.tv_area_3);
        TextView tvArea4 = findViewById(R.id.tv_area_4);
        TextView tvArea5 = findViewById(R.id.tv_area_5);
        TextView tvArea6 = findViewById(R.id.tv_area_6);

        tvAreaAll.setOnClickListener(v -> selectArea("", tvAreaAll));
        tvArea1.setOnClickListener(v -> selectArea("大陆", tvArea1));
        tvArea2.setOnClickListener(v -> selectArea("香港", tvArea2));
        tvArea3.setOnClickListener(v -> selectArea("台湾", tvArea3));
        tvArea4.setOnClickListener(v -> selectArea("美国", tvArea4));
        tvArea5.setOnClickListener(v -> selectArea("韩国", tvArea5));
        tvArea6.setOnClickListener(v -> selectArea("其他", tvArea6));
    }

    /**
     * Clears all seven area tags, highlights the tapped one, then stores the area and reloads from
     * page 1.
     */
    private void selectArea(String area, TextView view) {
        int[] areaTagIds = {R.id.tv_area_all, R.id.tv_area_1, R.id.tv_area_2, R.id.tv_area_3,
                R.id.tv_area_4, R.id.tv_area_5, R.id.tv_area_6};
        for (int id : areaTagIds) {
            TextView tv = findViewById(id);
            updateTagStyle(tv, false);
        }
        updateTagStyle(view, true);
        selectedArea = area;
        resetAndLoad();
        updateFilterSummary();  // 更新筛选摘要（如果已收起）
    }

    /**
     * The "all" tag starts highlighted and sends an empty year; the other tags send their year
     * string unchanged, including the non-numeric last one.
     */
    private void setupYearFilters() {
        TextView tvYearAll = findViewById(R.id.tv_year_all);
        updateTagStyle(tvYearAll, true);

        TextView tvYear1 = findViewById(R.id.tv_year_1);
        TextView tvYear2 = findViewById(R.id.tv_year_2);
        TextView tvYear3 = findViewById(R.id.tv_year_3);
        TextView tvYear4 = findViewById(R.id.tv_year_4);
        TextView tvYear5 = findViewById(R.id.tv_year_5);
        TextView tvYear6 = findViewById(R.id.tv_year_6);
        TextView tvYear7 = findViewById(R.id.tv_year_7);
        TextView tvYear8 = findViewById(R.id.tv_year_8);
        TextView tvYear9 = findViewById(R.id.tv_year_9);
        TextView tvYear10 = findViewById(R.id.tv_year_10);
        TextView tvYear11 = findViewById(R.id.tv_year_11);
        TextView tvYear12 = findViewById(R.id.tv_year_12);
        TextView tvYear13 = findViewById(R.id.tv_year_13);
        TextView tvYear14 = findViewById(R.id.tv_year_14);

        tvYearAll.setOnClickListener(v -> selectYear("", tvYearAll));
        tvYear1.setOnClickListener(v -> selectYear("2027", tvYear1));
        tvYear2.setOnClickListener(v -> selectYear("2026", tvYear2));
        tvYear3.setOnClickListener(v -> selectYear("2025", tvYear3));
        tvYear4.setOnClickListener(v -> selectYear("2024", tvYear4));
        tvYear5.setOnClickListener(v -> selectYear("2023", tvYear5));
        tvYear6.setOnClickListener(v -> selectYear("2022", tvYear6));
        tvYear7.setOnClickListener(v -> selectYear("2021", tvYear7));
        tvYear8.setOnClickListener(v -> selectYear("2020", tvYear8));
        tvYear9.setOnClickListener(v -> selectYear("2019", tvYear9));
        tvYear10.setOnClickListener(v -> selectYear("2018", tvYear10));
        tvYear11.setOnClickListener(v -> selectYear("2017", tvYear11));
        tvYear12.setOnClickListener(v -> selectYear("2016", tvYear12));
        tvYear13.setOnClickListener(v -> selectYear("2015", tvYear13));
        tvYear14.setOnClickListener(v -> selectYear("更早", tvYear14));
    }

    /**
     * Same pattern as selectArea over the fifteen year tags: clear all, highlight the tapped tag,
     * store the value, reload page 1, refresh the summary.
     */
    private void selectYear(String year, TextView view) {
        int[] yearTagIds = {R.id.tv_year_all, R.id.tv_year_1, R.id.tv_year_2, R.id.tv_year_3,
                R.id.tv_year_4, R.id.tv_year_5, R.id.tv_year_6, R.id.tv_year_7,
                R.id.tv_year_8, R.id.tv_year_9, R.id.tv_year_10, R.id.tv_year_11,
                R.id.tv_year_12, R.id.tv_year_13, R.id.tv_year_14};
        for (int id : yearTagIds) {
            TextView tv = findViewById(id);
            updateTagStyle(tv, false);
        }
        updateTagStyle(view, true);
        selectedYear = year;
        resetAndLoad();
        updateFilterSummary();  // 更新筛选摘要（如果已收起）
    }

    /**
     * Colours orange the one tab whose value equals sortBy and the other two in the secondary
     * colour.
     */
    private void updateSortStyle() {
        tvSortNew.setTextColor(getResources().getColor(
                sortBy.equals("vod_time") ? R.color.orange_500 : R.color.text_secondary));
        tvSortHot.setTextColor(getResources().getColor(
                sortBy.equals("vod_hits") ? R.color.orange_500 : R.color.text_secondary));
        tvSortScore.setTextColor(getResources().getColor(
                sortBy.equals("vod_score") ? R.color.orange_500 : R.color.text_secondary));
    }

    /**
     * Builds a new rounded drawable on every call, so no two tags share a background object;
     * selected tags get white text on orange, others secondary text on transparent.
     */
    private void updateTagStyle(TextView tv, boolean isSelected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(12));

        if (isSelected) {
            tv.setTextColor(getResources().getColor(R.color.white));
            bg.setColor(getResources().getColor(R.color.orange_500));
        } else {
            tv.setTextColor(getResources().getColor(R.color.text_secondary));
            bg.setColor(Color.TRANSPARENT);
        }

        tv.setBackground(bg);
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 12dp gives 31.5 + 0.5 = 32.0, so 32px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    // ==================== 子分类筛选 ====================

    /**
     * 构建子分类标签（动态从type/list获取）
     * 如果API返回了子分类数据，则显示标签；否则不显示分类行。
     * 频道切换时（switchChannel）会自动隐藏并清空旧标签。
     */
    private void setupSubCategories() {
        // Channel 0 and any other id outside 1–4 make no request, so no sub-category row is shown
        // for them.
        if (originalTypeId != 1 && originalTypeId != 2
                && originalTypeId != 3 && originalTypeId != 4) {
            return; // 仅电视剧/电影/动漫/综艺获取子分类
        }

        // 从type/list获取子类型列表
        int channelTypeId = originalTypeId;
        RetrofitClient.getApiService().getTypeList(1, channelTypeId)
                .enqueue(new Callback<TypeResponse>() {
                    @Override
                    public void onResponse(Call<TypeResponse> call, Response<TypeResponse> response) {
                        // A response for a channel the user has already left would otherwise put
                        // the wrong tags in the new channel's row.
                        if (channelTypeId != originalTypeId) return;  // 已切换频道，丢弃旧频道的子分类
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // The old list is replaced only on a successful response; an empty
                            // result leaves the row hidden because buildSubCategoryTags is not
                            // called.
                            subTypeList.clear();
                            if (response.body().getData() != null) {
                                subTypeList.addAll(response.body().getData());
                            }
                            if (!subTypeList.isEmpty()) {
                                buildSubCategoryTags();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TypeResponse> call, Throwable t) {
                        // 失败时不影响基本功能，静默处理
                    }
                });
    }

    /**
     * 构建子分类标签（从type/list返回的真实数据构建）
     * 只显示type/list返回的子分类，没有的则不显示
     */
    private void buildSubCategoryTags() {
        // Makes the row visible and rebuilds it from subTypeList, with the "类型" all tag first and
        // highlighted, matching the empty selectedSubTypeId left by switchChannel.
        llSubCategorySection.setVisibility(View.VISIBLE);
        llSubCategories.removeAllViews();

        // 添加"类型"标签（全部）
        TextView tvAll = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.item_filter_tag, llSubCategories, false);
        tvAll.setText("类型");
        updateTagStyle(tvAll, true);
        tvAll.setOnClickListener(v -> selectSubType("", tvAll));
        llSubCategories.addView(tvAll);

        // 从type/list返回的真实数据构建子分类标签
        for (TypeItem item : subTypeList) {
            TextView tv = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.item_filter_tag, llSubCategories, false);
            tv.setText(item.getName());
            tv.setTextColor(getResources().getColor(R.color.text_secondary));
            // Each tag captures its own id string, later parsed back into typeId by selectSubType.
            tv.setOnClickListener(v -> selectSubType(String.valueOf(item.getId()), tv));
            llSubCategories.addView(tv);
        }
    }

    /**
     * 选择子分类
     * 全部：typeId恢复为originalTypeId（大分类下所有内容，可点其他筛选）
     * 子分类：typeId变为子分类id（子分类下内容，已选地区/年份等传给接口，接口应用组合筛选）
     */
    private void selectSubType(String subTypeId, TextView view) {
        // 清除其他选中状态
        for (int i = 0; i < llSubCategories.getChildCount(); i++) {
            TextView tv = (TextView) llSubCategories.getChildAt(i);
            updateTagStyle(tv, false);
        }
        // 设置当前选中
        updateTagStyle(view, true);

        // 如果选中同一个分类，不重复请求
        if (selectedSubTypeId.equals(subTypeId)) {
            return;
        }

        selectedSubTypeId = subTypeId;

        // The string always comes from String.valueOf of an int id or is empty, so parseInt cannot
        // fail; example: tag id 13 sets typeId to 13 while originalTypeId stays on the channel, so
        // the "类型" tag can return to it.
        if (subTypeId.isEmpty()) {
            // 全部 - typeId恢复为访问该分类的id
            typeId = originalTypeId;
        } else {
            // 选子分类 - typeId变为子分类id
            typeId = Integer.parseInt(subTypeId);
        }

        // 重新加载视频（其他筛选条件保持不变，传给接口做组合筛选）
        resetAndLoad();
        updateFilterSummary();  // 更新筛选摘要（如果已收起）
    }

    /**
     * Starts a fresh result set for the current filters; every filter change and channel switch
     * ends here.
     */
    private void resetAndLoad() {
        // Bumping the serial makes pending callbacks from both loaders return early instead of
        // touching the list.
        loadSerial++;
        currentPage = 1;
        hasMoreData = true;
        // A load-more callback with an old serial returns before it clears isLoading, so this
        // reset is what releases the guard for the new filters.
        isLoading = false;
        videoList.clear();
        // Emptying the grid right away keeps old results from showing while the new page 1 is in
        // flight.
        videoAdapter.notifyDataSetChanged();
        loadVideos(currentPage);
    }

    /**
     * Registers one scroll listener that both toggles the filter block and triggers load-more.
     */
    private void setupLoadMore() {
        // 防止重复绑定滚动监听器
        if (isScrollListenerSetup) return;
        isScrollListenerSetup = true;

        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // ===== 上拉收起/下拉展开筛选模块（带防抖） =====
                if (dy > 0) {
                    // 向上滑动（手指上推，内容向上滚动）→ 累计收起
                    scrollAccumulator += dy;
                    // checkToggleCooldown is last because it records the toggle time and resets
                    // the counter; the short-circuit keeps it from running unless the other two
                    // conditions hold.
                    if (scrollAccumulator >= SCROLL_THRESHOLD && isFilterVisible
                            && checkToggleCooldown()) {
                        scrollAccumulator = 0;
                        hideFilterSections();
                    }
                } else if (dy < 0) {
                    // 向下滑动（手指下拉，内容向下滚动）→ 累计展开
                    scrollAccumulator -= dy;
                    if (scrollAccumulator >= SCROLL_THRESHOLD && !isFilterVisible
                            && checkToggleCooldown()) {
                        scrollAccumulator = 0;
                        showFilterSections();
                    }
                } else {
                    // dy == 0 方向未知，重置累计
                    scrollAccumulator = 0;
                }

                // ===== 加载更多数据 =====
                if (!isLoading && hasMoreData) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // 提前12个item开始预加载
                    if (lastVisibleItem >= totalItemCount - 12 && dy > 0) {
                        loadMoreVideos(true);
                    }
                }
            }
        });
    }

    /**
     * 检查滚动切换冷却时间，防止快速切换导致模块闪烁
     * @return true 表示可以执行切换；false 表示仍在冷却期内
     */
    private boolean checkToggleCooldown() {
        // Example: a toggle accepted at 1000 ms blocks one at 1300 ms (300 < 500) and resets the
        // counter, while one at 1600 ms is accepted and becomes the new reference time.
        long now = System.currentTimeMillis();
        if (now - lastToggleTime < TOGGLE_COOLDOWN_MS) {
            scrollAccumulator = 0;  // 冷却期内重置累计
            return false;
        }
        lastToggleTime = now;
        return true;
    }

    /**
     * 收起筛选模块区域（使用渐变动画过渡）
     */
    private void hideFilterSections() {
        // Returns if already hidden, so repeated calls do not restart the fade.
        if (!isFilterVisible) return;
        isFilterVisible = false;

        // 取消可能正在进行的动画，避免冲突
        tvFilterSummary.animate().cancel();
        llFilterSections.animate().cancel();

        // 筛选数据区域渐变淡出
        llFilterSections.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> llFilterSections.setVisibility(View.GONE));
        llFilterSections.setTranslationY(0);

        // 更新并渐变显示摘要
        updateFilterSummary();
        tvFilterSummary.setAlpha(0f);
        tvFilterSummary.setVisibility(View.VISIBLE);
        tvFilterSummary.animate().alpha(1f).setDuration(200);
    }

    /**
     * 展开筛选模块区域（使用渐变动画过渡）
     */
    private void showFilterSections() {
        // Returns if already shown, mirroring the guard in hideFilterSections.
        if (isFilterVisible) return;
        isFilterVisible = true;

        // 取消可能正在进行的动画，避免冲突
        tvFilterSummary.animate().cancel();
        llFilterSections.animate().cancel();

        // 摘要渐变消失
        tvFilterSummary.animate()
                .alpha(0f)
                .setDuration(150)
                .withEndAction(() -> {
                    tvFilterSummary.setVisibility(View.GONE);
                    tvFilterSummary.setAlpha(1f);
                });

        // 筛选数据区域渐变显示
        llFilterSections.setAlpha(0f);
        llFilterSections.setVisibility(View.VISIBLE);
        llFilterSections.animate().alpha(1f).setDuration(200);
    }

    /**
     * 更新筛选摘要文字
     */
    private void updateFilterSummary() {
        // Builds the collapsed one-line summary in a fixed order: sort, sub-category, area, year,
        // letter; example: hot sort, area 香港 and year 2024 give "按最热 - 香港 - 2024".
        StringBuilder sb = new StringBuilder();

        // 排序方式
        if (sortBy.equals("vod_time")) {
            sb.append("按最新");
        } else if (sortBy.equals("vod_hits")) {
            sb.append("按最热");
        } else if (sortBy.equals("vod_score")) {
            sb.append("按评分");
        }

        // 子分类
        if (!selectedSubTypeId.isEmpty()) {
            // The sub-category name is looked up in subTypeList; if the id is not found there,
            // nothing is appended for it.
            for (TypeItem item : subTypeList) {
                if (String.valueOf(item.getId()).equals(selectedSubTypeId)) {
                    sb.append(" - ").append(item.getName());
                    break;
                }
            }
        }

        // 地区
        if (!selectedArea.isEmpty()) {
            sb.append(" - ").append(selectedArea);
        }

        // 年份
        if (!selectedYear.isEmpty()) {
            sb.append(" - ").append(selectedYear);
        }

        // 字母
        if (!selectedLetter.isEmpty()) {
            sb.append(" - ").append(selectedLetter);
        }

        tvFilterSummary.setText(sb.toString());
    }

    private void loadMoreVideos() {
        loadMoreVideos(true);
    }

    private void loadMoreVideos(boolean fromScroll) {
        // Set before the request so the scroll listener does not send a second request for the
        // same page.
        isLoading = true;
        int nextPage = currentPage + 1;
        // Captured so the callback can tell whether resetAndLoad ran while this request was in
        // flight.
        int serial = loadSerial;

        // 筛选参数：非空才传（全部=不传该参数）
        String letter = selectedLetter.isEmpty() ? null : selectedLetter;
        String year = selectedYear.isEmpty() ? null : selectedYear;
        String area = selectedArea.isEmpty() ? null : selectedArea;

        // typeId始终传当前值：
        // - 全部时 typeId=originalTypeId（大分类），进一步筛选地区/年份/字母
        // - 子分类时 typeId=子分类id（子分类下内容），进一步筛选
        RetrofitClient.getApiService().getVodList(nextPage, 24, typeId, null, sortBy, sortOrder, letter, year, area)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        // Returning here leaves isLoading as it is; resetAndLoad has already
                        // cleared it for the new filters.
                        if (serial != loadSerial) return;  // 筛选条件已变，旧页不追加
                        isLoading = false;
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            PageResponse<VideoItem> data = response.body();
                            if (data.getData() != null) {
                                int returnedPage = data.getData().getPage();
                                // 只接受比当前页更大的页码，防止过期请求的重叠数据
                                if (returnedPage > currentPage) {
                                    currentPage = returnedPage;
                                    totalPages = data.getData().getPages();
                                    if (data.getData().getItems() != null) {
                                        videoList.addAll(data.getData().getItems());
                                        videoAdapter.notifyDataSetChanged();
                                    }
                                    // Recomputed only when a page is accepted, so an ignored
                                    // response cannot stop or restart paging.
                                    hasMoreData = currentPage < totalPages;
                                }
                                // 如果 returnedPage <= currentPage，说明是过期请求，不修改任何状态
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                        // Clearing the guard lets the next scroll retry the same next page, since
                        // currentPage did not move.
                        isLoading = false;
                        Toast.makeText(CategoryListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads a page that replaces the whole list instead of appending, and never reads or sets
     * isLoading.
     */
    private void loadVideos(int page) {
        // 筛选参数：非空才传（全部=不传该参数）
        String letter = selectedLetter.isEmpty() ? null : selectedLetter;
        String year = selectedYear.isEmpty() ? null : selectedYear;
        String area = selectedArea.isEmpty() ? null : selectedArea;
        // Captured so a response arriving after another resetAndLoad is dropped instead of
        // replacing the newer list.
        int serial = loadSerial;

        // typeId始终传当前值：
        // - 全部时 typeId=originalTypeId（大分类），进一步筛选地区/年份/字母
        // - 子分类时 typeId=子分类id（子分类下内容），进一步筛选
        RetrofitClient.getApiService().getVodList(page, 24, typeId, null, sortBy, sortOrder, letter, year, area)
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        if (serial != loadSerial) return;  // 筛选条件已变，旧结果不替换列表
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            PageResponse<VideoItem> data = response.body();
                            if (data.getData() != null) {
                                totalPages = data.getData().getPages();
                                // The page number is taken from the response, so load-more
                                // continues from the page the server actually returned.
                                currentPage = data.getData().getPage();
                                videoList.clear();
                                if (data.getData().getItems() != null) {
                                    videoList.addAll(data.getData().getItems());
                                }
                                videoAdapter.notifyDataSetChanged();
                                hasMoreData = currentPage < totalPages;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                        // No retry; the grid stays as resetAndLoad left it until the user changes
                        // a filter or scrolls again.
                        Toast.makeText(CategoryListActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Opens the detail screen with the tapped video's id under the "video_id" extra.
     */
    private void onVideoClick(VideoItem video) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }

    /**
     * Position 0 closes this screen; any other position does nothing here.
     */
    public void handleDefaultNavClick(int position) {
        switch (position) {
            case 0: finish(); break; // 关闭当前页面
        }
    }

    private void autoLoadMoreIfNeeded() {
    }
}
