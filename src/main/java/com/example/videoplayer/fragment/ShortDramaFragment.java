/*
 * Shows a short-drama browsing screen made of server-loaded type tabs, a fixed row of class tags,
 * a three-column video grid loaded page by page, and a "continue watching" banner for the first
 * history entry. onCreateView wires the views, then loadTypesData builds the tabs and calls
 * selectTab(0), which starts the first list load, so the grid stays empty if the type request
 * fails. Every filter change goes through resetAndReload, which clears the grid and requests page
 * 1 with currentTypeId and currentClass. isLoadingMore allows one list request at a time, and
 * loadSerial makes callbacks from superseded requests return without effect.
 */
package com.example.videoplayer.fragment;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.App;
import com.example.videoplayer.BottomNavHelper;
import com.example.videoplayer.HistoryActivity;
import com.example.videoplayer.R;
import com.example.videoplayer.ShortDramaHistoryManager;
import com.example.videoplayer.ShortDramaPlayerActivity;
import com.example.videoplayer.ShortDramaSearchActivity;
import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.ShortDramaHistoryItem;
import com.example.videoplayer.model.TypeItem;
import com.example.videoplayer.model.TypeResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShortDramaFragment extends Fragment {

    private LinearLayout llNavTabs;
    private LinearLayout llClasses;
    private RecyclerView rvContent;
    private TextView tvSearch;
    private EditText etSearch;
    private ImageView ivHistory;

    private FrameLayout flContinueWatch;
    private ImageView ivCwCover;
    private TextView tvCwTitle;
    private TextView tvCwProgress;
    private TextView tvCwBtn;
    private ImageView ivCwClose;
    /**
     * History entry shown in the banner; the resume button's listener reads it when clicked.
     */
    private ShortDramaHistoryItem cwItem;
    /**
     * Kept so hideContinueWatch and onDestroyView can cancel the pending auto-hide; stays null
     * when no banner was shown.
     */
    private Runnable cwDismissRunnable;
    /**
     * Main-looper handler, so the delayed hide runs on the UI thread.
     */
    private Handler cwHandler = new Handler(Looper.getMainLooper());

    private VideoAdapter videoAdapter;
    private List<VideoItem> videoList = new ArrayList<>();
    private List<TypeItem> typeList = new ArrayList<>();
    /**
     * 0 for the 推荐 tab, otherwise the id of the selected TypeItem; sent with every list request.
     */
    private int currentTypeId = 0;
    /**
     * Last page that returned items; loadMore asks for currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * Guards page-1 loads as well as later pages: set when a request starts and cleared only by
     * the callback of the latest request.
     */
    private boolean isLoadingMore = false;
    /**
     * Turns false once a page returns fewer than 18 items or none, which stops the scroll listener
     * from loading more.
     */
    private boolean hasNextPage = true;
    private int loadSerial = 0; // 最新一次列表请求的序号，旧请求的回调将被忽略

    /**
     * Tag at index i is shown as child i + 1 of llClasses, after 精选; the selected label is sent as
     * the class filter.
     */
    private static final String[] CLASS_LIST = {
            "爱情", "甜宠", "都市", "职场", "创业", "古装", "穿越", "神医",
            "悬疑", "探案", "家庭", "伦理", "宫斗", "权谋", "种田",
            "爽剧", "亲情", "穿书", "团宠", "战争", "奇幻", "仙侠",
            "科幻", "重生", "打脸", "复仇", "系统", "空间", "末世",
            "逆袭", "乡村", "虐恋", "搞笑", "惊悚", "恐怖", "现实", "剧情"
    };
    private String currentClass = null;
    /**
     * -1 means no tag is chosen and 精选 is highlighted.
     */
    private int selectedClassIndex = -1;
    private int currentTab = 0; // 0=推荐, 1+=各分类

    /**
     * Sort field and order are sent unchanged with every list request.
     */
    private String currentSortField = "vod_hits";
    private String currentSortOrder = "DESC";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_short_drama, container, false);

        ((App) requireActivity().getApplication()).trackScreen("/short_drama", "短剧");

        llNavTabs = view.findViewById(R.id.ll_nav_container);
        llClasses = view.findViewById(R.id.ll_class_container);
        rvContent = view.findViewById(R.id.rv_videos);
        etSearch = view.findViewById(R.id.et_search);
        tvSearch = view.findViewById(R.id.tv_search_button);
        ivHistory = view.findViewById(R.id.iv_history);

        ivHistory.setOnClickListener(v -> startActivity(new Intent(getActivity(), HistoryActivity.class)));

        view.findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                // The back icon switches the bottom navigation to index 0 instead of closing
                // anything; the null check skips this once the fragment is detached.
                BottomNavHelper.setSelectedIndex(getActivity(), 0);
            }
        });

        tvSearch.setOnClickListener(v -> openSearch());
        etSearch.setOnClickListener(v -> openSearch());
        // Only the IME search action opens the search page; returning false for other actions
        // leaves them to default handling.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                openSearch();
                return true;
            }
            return false;
        });

        flContinueWatch = view.findViewById(R.id.fl_continue_watch);
        ivCwCover = view.findViewById(R.id.iv_cw_cover);
        tvCwTitle = view.findViewById(R.id.tv_cw_title);
        tvCwProgress = view.findViewById(R.id.tv_cw_progress);
        tvCwBtn = view.findViewById(R.id.tv_cw_btn);
        ivCwClose = view.findViewById(R.id.iv_cw_close);

        // Order matters: the banner views must be found first, and the adapter must exist before
        // loadTypesData, because its response leads to resetAndReload, which notifies
        // videoAdapter.
        setupContinueWatch();
        setupContentRecyclerView();
        createClassButtons();
        loadTypesData();

        return view;
    }

    // 打开搜索页，输入框非空时带上关键字
    private void openSearch() {
        Intent intent = new Intent(getActivity(), ShortDramaSearchActivity.class);
        // Trimmed, so input made only of spaces opens search without a keyword.
        String keyword = etSearch.getText().toString().trim();
        if (!keyword.isEmpty()) {
            intent.putExtra("keyword", keyword);
        }
        startActivity(intent);
    }

    // 显示最近一条观看记录的"继续观看"提示
    private void setupContinueWatch() {
        ShortDramaHistoryManager historyManager = ShortDramaHistoryManager.getInstance(requireContext());
        // With no history the method returns before any listener or auto-hide task is set up.
        if (historyManager == null || historyManager.getCount() == 0) return;
        // Entry 0 is taken as the latest watch.
        cwItem = historyManager.getAllHistory().get(0);
        if (cwItem == null) return;

        tvCwTitle.setText(cwItem.getTitle());
        // For example, a progress of 125400 ms gives "已观看 2分5秒".
        String progressText = "已观看 " + formatDuration(cwItem.getProgress());
        int totalEpisodes = cwItem.getTotalEpisodes();
        if (totalEpisodes > 0) {
            // Episode index is zero-based: index 2 of 10 shows "第3/10集"; the part is skipped when
            // the total is unknown (0 or less).
            progressText += " · 第" + (cwItem.getEpisodeIndex() + 1) + "/" + totalEpisodes + "集";
        }
        tvCwProgress.setText(progressText);

        // A null or empty cover URL leaves the image view as the layout set it.
        if (cwItem.getCoverUrl() != null && !cwItem.getCoverUrl().isEmpty()) {
            Glide.with(this).load(cwItem.getCoverUrl()).into(ivCwCover);
        }

        // Hides the banner first, which also cancels the auto-hide, then opens the player with the
        // saved episode and position.
        tvCwBtn.setOnClickListener(v -> {
            hideContinueWatch();
            Intent intent = new Intent(getActivity(), ShortDramaPlayerActivity.class);
            intent.putExtra("video_id", cwItem.getVideoId());
            intent.putExtra("resume_episode", cwItem.getEpisodeIndex());
            intent.putExtra("resume_progress", cwItem.getProgress());
            startActivity(intent);
        });
        ivCwClose.setOnClickListener(v -> hideContinueWatch());

        cwDismissRunnable = this::hideContinueWatch;
        flContinueWatch.setVisibility(View.VISIBLE);
        // 10 秒后自动隐藏
        cwHandler.postDelayed(cwDismissRunnable, 10000);
    }

    private void hideContinueWatch() {
        // The runnable is null when the banner was never shown, for example when onVideoClick runs
        // without history; then only the visibility changes.
        if (cwDismissRunnable != null) {
            cwHandler.removeCallbacks(cwDismissRunnable);
        }
        flContinueWatch.setVisibility(View.GONE);
    }

    private String formatDuration(long millis) {
        // Integer division truncates: 125400 ms is 125 s, which gives "2分5秒", and 59999 ms gives
        // "59秒" because minutes is 0.
        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        if (minutes > 0) {
            return minutes + "分" + seconds + "秒";
        }
        return seconds + "秒";
    }

    private void setupContentRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        rvContent.setLayoutManager(gridLayoutManager);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // 24 dp is taken from the screen width before splitting it into three columns. At 1080 px
        // and density 3 that is 1008 px, so each item is 336 px wide and 504 px tall (2:3).
        int availableWidth = screenWidth - dpToPx(24);
        int itemWidth = availableWidth / 3;
        int itemHeight = itemWidth * 3 / 2;

        videoAdapter = new VideoAdapter(getContext(), videoList, this::onVideoClick, itemWidth, itemHeight, true);
        rvContent.setAdapter(videoAdapter);

        rvContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Loads only on a downward scroll, with no request pending and more pages
                // expected.
                if (dy > 0 && !isLoadingMore && hasNextPage) {
                    int lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = gridLayoutManager.getItemCount();
                    // Triggers within six items, two rows, of the end: with 18 items, a last
                    // visible position of 12 starts loadMore.
                    if (lastVisibleItem >= totalItemCount - 6) {
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * Builds 精选 as child 0 followed by one tag per CLASS_LIST entry; the color loops rely on this
     * order.
     */
    private void createClassButtons() {
        llClasses.removeAllViews();

        TextView btnJingxuan = new TextView(getContext());
        btnJingxuan.setText("精选");
        btnJingxuan.setTextSize(13);
        btnJingxuan.setPadding(0, 0, dpToPx(20), 0);
        btnJingxuan.setClickable(true);
        btnJingxuan.setFocusable(true);
        btnJingxuan.setTextColor(getResources().getColor(R.color.orange_500));
        btnJingxuan.setOnClickListener(v -> clearClassSelection());
        llClasses.addView(btnJingxuan);

        for (int i = 0; i < CLASS_LIST.length; i++) {
            final String className = CLASS_LIST[i];
            TextView btn = new TextView(getContext());
            btn.setText(className);
            btn.setTextSize(13);
            btn.setPadding(0, 0, dpToPx(20), 0);
            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setTextColor(getResources().getColor(R.color.text_secondary));
            final int index = i;
            btn.setOnClickListener(v -> selectClassTag(index));
            llClasses.addView(btn);
        }
    }

    /**
     * Reloads even when no tag was selected before.
     */
    private void clearClassSelection() {
        selectedClassIndex = -1;
        currentClass = null;
        // Child 0 (精选) turns orange, and every tag is reset to the secondary color.
        for (int i = 0; i < llClasses.getChildCount(); i++) {
            ((TextView) llClasses.getChildAt(i)).setTextColor(getResources().getColor(i == 0 ? R.color.orange_500 : R.color.text_secondary));
        }
        resetAndReload();
    }

    private void selectClassTag(int index) {
        // 再次点击已选中的分类则取消选择
        if (selectedClassIndex == index) {
            selectedClassIndex = -1;
            currentClass = null;
        } else {
            selectedClassIndex = index;
            currentClass = CLASS_LIST[index];
        }
        // 第 0 个子 View 是"精选"，分类按钮从 1 开始
        for (int j = 0; j < llClasses.getChildCount(); j++) {
            TextView child = (TextView) llClasses.getChildAt(j);
            if (j == 0) {
                child.setTextColor(getResources().getColor(selectedClassIndex == -1 ? R.color.orange_500 : R.color.text_secondary));
            } else {
                // Tag index 3 highlights child 4, because 精选 takes child 0.
                child.setTextColor(getResources().getColor(j == selectedClassIndex + 1 ? R.color.orange_500 : R.color.text_secondary));
            }
        }
        resetAndReload();
    }

    // 清空列表并从第一页重新加载
    private void resetAndReload() {
        // Clearing right away removes the old filter's items from the grid before the new response
        // arrives.
        videoList.clear();
        videoAdapter.notifyDataSetChanged();
        currentPage = 1;
        hasNextPage = true;
        // Resetting the guard lets the new filter's page 1 start even while an older request is
        // still pending. That older response is ignored when it arrives.
        isLoadingMore = false;
        loadContentData(1);
    }

    private void loadTypesData() {
        RetrofitClient.getApiService().getDuanjuTypeList(0).enqueue(new Callback<TypeResponse>() {
            @Override
            public void onResponse(Call<TypeResponse> call, Response<TypeResponse> response) {
                // The callback can arrive after the fragment is detached, when its views and
                // resources must not be used.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<TypeItem> types = response.body().getData();
                    // A null list keeps the previous tabs and starts no list load; an unsuccessful
                    // response likewise changes nothing.
                    if (types != null) {
                        typeList.clear();
                        typeList.addAll(types);
                        createNavTabs();
                    }
                }
            }

            @Override
            public void onFailure(Call<TypeResponse> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "加载栏目失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Child 0 is 推荐 and child i + 1 maps to typeList[i]; the final selectTab(0) starts the first
     * list load.
     */
    private void createNavTabs() {
        llNavTabs.removeAllViews();

        TextView recommendTab = new TextView(getContext());
        recommendTab.setText("推荐");
        recommendTab.setTextSize(14);
        recommendTab.setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(6));
        recommendTab.setClickable(true);
        recommendTab.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, dpToPx(8), 0);
        recommendTab.setLayoutParams(params);
        updateTabStyle(recommendTab, true);
        recommendTab.setOnClickListener(v -> selectTab(0));
        llNavTabs.addView(recommendTab);

        for (int i = 0; i < typeList.size(); i++) {
            TypeItem type = typeList.get(i);
            TextView tabView = new TextView(getContext());
            tabView.setText(type.getName());
            tabView.setTextSize(14);
            tabView.setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(6));
            tabView.setClickable(true);
            tabView.setFocusable(true);
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabParams.setMargins(0, 0, dpToPx(8), 0);
            tabView.setLayoutParams(tabParams);
            updateTabStyle(tabView, false);
            final int index = i + 1;
            tabView.setOnClickListener(v -> selectTab(index));
            llNavTabs.addView(tabView);
        }

        selectTab(0);
    }

    private void updateTabStyle(TextView tab, boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(14));
        if (selected) {
            background.setColor(getResources().getColor(R.color.orange_500));
            tab.setTextColor(getResources().getColor(R.color.white));
        } else {
            background.setColor(0x33FFFFFF);
            tab.setTextColor(getResources().getColor(R.color.text_secondary));
        }
        tab.setBackground(background);
    }

    /**
     * Maps the tab position to a type id: position 2 uses typeList.get(1).getId(). Selecting the
     * current tab again still reloads.
     */
    private void selectTab(int position) {
        currentTab = position;
        for (int i = 0; i < llNavTabs.getChildCount(); i++) {
            updateTabStyle((TextView) llNavTabs.getChildAt(i), i == position);
        }

        if (position == 0) {
            currentTypeId = 0;
        } else {
            currentTypeId = typeList.get(position - 1).getId();
        }

        resetAndReload();
    }

    private void loadContentData(int page) {
        // A call made while a request is pending is dropped; resetAndReload clears the flag first,
        // so page 1 of a new filter is not dropped.
        if (isLoadingMore) return;
        isLoadingMore = true;
        // Each request takes a new serial, so callbacks of earlier requests compare unequal and
        // return before touching isLoadingMore or the list.
        final int serial = ++loadSerial;

        // Page size 18 matches the threshold used for hasNextPage below.
        RetrofitClient.getApiService().getDuanjuVodList(page, 18, currentTypeId, currentClass, currentSortField, currentSortOrder).enqueue(new Callback<PageResponse<VideoItem>>() {
            @Override
            public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                if (serial != loadSerial) return;
                isLoadingMore = false;
                // On an unsuccessful response the flag is cleared but hasNextPage is unchanged, so
                // a later scroll can retry the same page.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().getData() != null) {
                    List<VideoItem> items = response.body().getData().getItems();
                    if (items != null && !items.isEmpty()) {
                        // Page 1 clears again so the grid holds only this filter's first page.
                        if (page == 1) {
                            videoList.clear();
                        }
                        videoList.addAll(items);
                        // currentPage advances only when a page actually returns items.
                        currentPage = page;
                        // A full page of 18 keeps paging on; 7 items mean this was the last page.
                        hasNextPage = items.size() >= 18;
                        videoAdapter.notifyDataSetChanged();
                    } else {
                        hasNextPage = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                if (serial != loadSerial) return;
                isLoadingMore = false;
                // The flag is cleared before the isAdded check, so the state stays consistent even
                // when the toast is skipped.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadMore() {
        // Relies on loadContentData's guard to drop calls while a request is pending.
        loadContentData(currentPage + 1);
    }

    private void onVideoClick(VideoItem video) {
        // Opens the player with only the video id, so playback starts without the banner's resume
        // extras.
        hideContinueWatch();
        Intent intent = new Intent(getActivity(), ShortDramaPlayerActivity.class);
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending auto-hide so it does not run after this view is destroyed.
        if (cwDismissRunnable != null) {
            cwHandler.removeCallbacks(cwDismissRunnable);
        }
    }

    private int dpToPx(int dp) {
        // Without a context the dp value is returned unchanged; otherwise adding 0.5 rounds, so 14
        // dp at density 2.75 gives 38.5 + 0.5 = 39 px.
        if (getContext() == null) return dp;
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
