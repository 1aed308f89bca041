/*
 * Builds a full-screen dialog that shows one short drama's details and lets the user pick an
 * episode, toggle a favorite or open a recommendation. The constructor stores the video, the
 * starting episode index and the favorites preferences, then initView fills the views from the
 * VideoItem, works out the episode total, lays out the group tabs and the grid for the selected
 * group, and requests recommendations. The selected group is shared state: setupGroupTabs sets
 * currentGroupIndex, switchGroup changes it, and loadEpisodes and updateGroupTabStyle read it
 * along with groupEnd. Picking an episode passes its zero-based index to the listener, if one is
 * set, and closes the dialog.
 */
package com.example.videoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Full-screen detail sheet for one short drama: cover, info, description, tags, favorite toggle,
 * episode picker in groups of 30 (the third tab holds every episode past 60) and up to three
 * recommendations. All views are built in the constructor.
 */
public class ShortDramaDetailDialog extends Dialog {

    private Context context;
    private VideoItem videoItem;
    /**
     * Zero-based index of the episode now playing; it picks the initially selected group and the
     * highlighted grid button.
     */
    private int currentEpisodeIndex;
    /**
     * Optional; grid clicks check it for null, so the dialog still closes when no listener was
     * set.
     */
    private OnEpisodeSelectListener episodeSelectListener;
    private SharedPreferences prefs;

    private static final String PREFS_FAVORITE = "favorite_list";
    /**
     * In-memory copy of the stored flag for this video, read once in initView and flipped by the
     * favorite button.
     */
    private boolean isFavorited = false;

    // 随机渐变背景资源
    private int[] gradientBackgrounds = {
        R.drawable.gradient_drama_detail,
        R.drawable.gradient_drama_detail_2,
        R.drawable.gradient_drama_detail_3
    };

    private static final int EPISODES_PER_GROUP = 30; // 每组30集
    private static final int COLUMN_COUNT = 6; // 每行6个选集按钮

    private TextView tvEpisodeGroup1;
    private TextView tvEpisodeGroup2;
    private TextView tvEpisodeGroup3;
    /**
     * Tabs in order, so tab i starts at episode i * 30 + 1.
     */
    private TextView[] groupTabs;
    private GridLayout llEpisodes;

    /**
     * Resolved once in initView before any group or grid code reads it.
     */
    private int totalEpisodes = 0;
    /**
     * Index of the selected tab, set by setupGroupTabs and changed only by switchGroup.
     */
    private int currentGroupIndex = 0;

    public interface OnEpisodeSelectListener {
        void onEpisodeSelect(int episodeIndex);
    }

    /**
     * The whole view tree is built here, but the listener is read only when a grid button is
     * clicked, so setting it after construction still takes effect.
     */
    public ShortDramaDetailDialog(Context context, VideoItem videoItem, int currentEpisodeIndex) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.videoItem = videoItem;
        this.currentEpisodeIndex = currentEpisodeIndex;
        // Favorites share the "favorite_list" file with the player and EpisodeSelectDialog, one
        // boolean per video under the key "fav_" plus the video id.
        this.prefs = context.getSharedPreferences(PREFS_FAVORITE, Context.MODE_PRIVATE);
        initView();
    }

    public void setOnEpisodeSelectListener(OnEpisodeSelectListener listener) {
        this.episodeSelectListener = listener;
    }

    private void initView() {
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the inflate and setContentView steps.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_short_drama_detail, null);
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        // 初始化控件
        ImageView ivBack = view.findViewById(R.id.iv_back);
        ImageView ivShare = view.findViewById(R.id.iv_share);
        ImageView ivMore = view.findViewById(R.id.iv_more);
        ImageView ivCover = view.findViewById(R.id.iv_cover);
        ImageView ivFavorite = view.findViewById(R.id.iv_favorite);
        TextView tvFavorite = view.findViewById(R.id.tv_favorite);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvCategory = view.findViewById(R.id.tv_category);
        TextView tvInfo = view.findViewById(R.id.tv_info);
        TextView tvLikeCount = view.findViewById(R.id.tv_like_count);
        TextView tvDesc = view.findViewById(R.id.tv_desc);
        TextView tvExpand = view.findViewById(R.id.tv_expand);
        TextView tvEpisodeCount = view.findViewById(R.id.tv_episode_count);
        TextView tvTag1 = view.findViewById(R.id.tv_tag_1);
        TextView tvTag2 = view.findViewById(R.id.tv_tag_2);
        TextView tvTag3 = view.findViewById(R.id.tv_tag_3);
        TextView tvTag4 = view.findViewById(R.id.tv_tag_4);
        tvEpisodeGroup1 = view.findViewById(R.id.tv_episode_group_1);
        tvEpisodeGroup2 = view.findViewById(R.id.tv_episode_group_2);
        tvEpisodeGroup3 = view.findViewById(R.id.tv_episode_group_3);
        llEpisodes = view.findViewById(R.id.ll_episodes);
        LinearLayout llRecommend = view.findViewById(R.id.ll_recommend);
        LinearLayout llFavorite = view.findViewById(R.id.ll_favorite);
        LinearLayout llPlay = view.findViewById(R.id.ll_play);

        // 初始化分组标签数组
        groupTabs = new TextView[]{tvEpisodeGroup1, tvEpisodeGroup2, tvEpisodeGroup3};

        // 随机设置渐变背景
        Random random = new Random();
        // Picks one of the three gradients each time the dialog is built.
        int randomIndex = random.nextInt(gradientBackgrounds.length);
        view.setBackgroundResource(gradientBackgrounds[randomIndex]);

        // 加载封面
        String picUrl = AppConfigManager.getDuanjuImageUrl(videoItem.getPic());
        // When the resolved cover URL is empty the image view keeps whatever the layout gives it.
        if (!picUrl.isEmpty()) {
            Glide.with(context).load(picUrl).into(ivCover);
        }

        // 设置标题
        tvTitle.setText(videoItem.getName());

        // 设置分类
        String typeName = videoItem.getTypeName();
        if (typeName != null && !typeName.isEmpty()) {
            tvCategory.setText(typeName);
            tvCategory.setVisibility(View.VISIBLE);
        } else {
            tvCategory.setVisibility(View.GONE);
        }

        // 设置点赞数
        tvLikeCount.setText(formatNumber(videoItem.getHits()));

        // 设置描述
        String desc = videoItem.getBlurb();
        // The blurb is preferred; content is used only when the blurb is null or empty.
        if (desc == null || desc.isEmpty()) {
            desc = videoItem.getContent();
        }
        // A 200-character text shows its first 150 characters plus "..." and reveals the expand
        // button; a null text shows the placeholder and hides it.
        if (desc != null && desc.length() > 150) {
            tvDesc.setText(desc.substring(0, 150) + "...");
            tvExpand.setVisibility(View.VISIBLE);
        } else {
            tvDesc.setText(desc != null ? desc : "暂无简介");
            tvExpand.setVisibility(View.GONE);
        }

        // 设置标签
        String className = videoItem.getClassName();
        if (className != null && !className.isEmpty()) {
            // Only the first four comma-separated tags are shown, each trimmed, so "A, B" fills
            // two tag views and leaves the other two as the layout sets them.
            String[] tags = className.split(",");
            if (tags.length > 0) { tvTag1.setText(tags[0].trim()); tvTag1.setVisibility(View.VISIBLE); }
            if (tags.length > 1) { tvTag2.setText(tags[1].trim()); tvTag2.setVisibility(View.VISIBLE); }
            if (tags.length > 2) { tvTag3.setText(tags[2].trim()); tvTag3.setVisibility(View.VISIBLE); }
            if (tags.length > 3) { tvTag4.setText(tags[3].trim()); tvTag4.setVisibility(View.VISIBLE); }
        }

        // 获取总集数：从playUrl解析，如果为0则使用total，仍为0则默认65集
        totalEpisodes = parseEpisodeCount(videoItem.getPlayUrl());
        if (totalEpisodes <= 0) {
            totalEpisodes = videoItem.getTotal();
        }
        if (totalEpisodes <= 0) {
            totalEpisodes = 65;
        }

        // 设置信息行：全N集 · 评分 · 年代 · 制片国家/地区
        String score = videoItem.getScore() != null ? videoItem.getScore() + "分" : "暂无评分";
        tvInfo.setText(String.format("全%s集 · %s · %s · %s",
                totalEpisodes,
                score,
                videoItem.getYear(),
                videoItem.getArea()));

        // With type name "X" and 80 episodes this reads "X 共80集"; without a type name it reads
        // "共80集".
        tvEpisodeCount.setText((typeName != null && !typeName.isEmpty() ? typeName + " " : "") + "共" + totalEpisodes + "集");

        // 设置分组标签（30集一组）
        setupGroupTabs();

        // 检查收藏状态
        String fullDesc = desc;
        // Same key as the favorite toggle writes, so the button reflects the last stored choice.
        isFavorited = prefs.getBoolean("fav_" + videoItem.getId(), false);
        updateFavoriteUI(ivFavorite, tvFavorite, llFavorite);

        // 加载当前集所在组的集数
        loadEpisodes(currentGroupIndex);

        // 加载推荐列表
        loadRecommendList(llRecommend);

        // 事件监听
        ivBack.setOnClickListener(v -> dismiss());
        ivShare.setOnClickListener(v -> { });
        ivMore.setOnClickListener(v -> { });

        // The lambda uses fullDesc because desc is reassigned above and lambdas capture only
        // effectively final locals; this button is visible only when the text was truncated, so
        // fullDesc is the long, non-null text here.
        tvExpand.setOnClickListener(v -> {
            tvDesc.setText(fullDesc);
            tvExpand.setVisibility(View.GONE);
        });

        // Each tap flips the flag, stores it with apply and restyles the button, so the stored
        // value and the UI change together.
        llFavorite.setOnClickListener(v -> {
            isFavorited = !isFavorited;
            prefs.edit().putBoolean("fav_" + videoItem.getId(), isFavorited).apply();
            updateFavoriteUI(ivFavorite, tvFavorite, llFavorite);
        });

        // Closes the dialog without calling the listener, leaving playback on the current episode.
        llPlay.setOnClickListener(v -> {
            dismiss();
        });

        // 分组标签点击事件
        tvEpisodeGroup1.setOnClickListener(v -> switchGroup(0));
        // Each tab maps to its fixed group index; tabs set to GONE take no touches, so only
        // existing groups can be chosen.
        tvEpisodeGroup2.setOnClickListener(v -> switchGroup(1));
        tvEpisodeGroup3.setOnClickListener(v -> switchGroup(2));
    }

    /**
     * Must run before loadEpisodes in initView because it sets tab visibility and chooses
     * currentGroupIndex, which the grid is built from.
     */
    private void setupGroupTabs() {
        // Ceiling division: 65 episodes give (65 + 29) / 30 = 3 groups, while 20 give 1, hiding
        // the second and third tabs.
        int groupCount = (totalEpisodes + EPISODES_PER_GROUP - 1) / EPISODES_PER_GROUP;
        for (int i = 0; i < groupTabs.length; i++) {
            if (i < groupCount) {
                int startEp = i * EPISODES_PER_GROUP + 1;
                // The last group ends at the total, so 65 episodes label the third tab "61-65"; the
                // third tab is the last one and holds the rest, so 95 episodes label it "61-95".
                int endEp = groupEnd(i);
                groupTabs[i].setText(startEp + "-" + endEp);
                groupTabs[i].setVisibility(View.VISIBLE);
            } else {
                groupTabs[i].setVisibility(View.GONE);
            }
        }
        // 选中当前集所在的组
        currentGroupIndex = Math.min(currentEpisodeIndex / EPISODES_PER_GROUP, groupTabs.length - 1);
        // Index 45 selects group 1 and index 100 is capped to group 2; with only 20 episodes,
        // index 45 gives group 1, which does not exist, so group 0 is used.
        if (currentGroupIndex >= groupCount) currentGroupIndex = 0;
        // Runs after visibility is set because the styling skips hidden tabs.
        updateGroupTabStyle();
    }

    /**
     * The group's last episode counted from 1, which is also one past its last zero-based index.
     * The last tab holds every episode left.
     */
    private int groupEnd(int groupIndex) {
        // With 65 episodes, group 1 ends at min(60, 65) = 60 and group 2, the last tab, ends at
        // 65.
        return groupIndex == groupTabs.length - 1 ? totalEpisodes : Math.min((groupIndex + 1) * EPISODES_PER_GROUP, totalEpisodes);
    }

    private void switchGroup(int groupIndex) {
        // Tapping the already selected tab returns early instead of rebuilding the grid.
        if (groupIndex == currentGroupIndex) return;
        currentGroupIndex = groupIndex;
        updateGroupTabStyle();
        loadEpisodes(groupIndex);
    }

    private void updateGroupTabStyle() {
        for (int i = 0; i < groupTabs.length; i++) {
            // Hidden tabs are left unstyled.
            if (groupTabs[i].getVisibility() == View.VISIBLE) {
                if (i == currentGroupIndex) {
                    groupTabs[i].setTextColor(context.getResources().getColor(R.color.orange_500));
                    groupTabs[i].setBackgroundResource(R.drawable.bg_episode_group_selected);
                } else {
                    groupTabs[i].setTextColor(Color.argb(179, 255, 255, 255));
                    groupTabs[i].setBackgroundResource(R.drawable.bg_episode_group_normal);
                }
            }
        }
    }

    /**
     * Clears the grid and adds one button per zero-based index in [start, end), labelled
     * one-based.
     */
    private void loadEpisodes(int groupIndex) {
        llEpisodes.removeAllViews();

        int startEp = groupIndex * EPISODES_PER_GROUP;
        // For group 2 of 65 episodes this covers indices 60 to 64, labelled 61 to 65.
        int endEp = groupEnd(groupIndex);

        float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int paddingHorizontal = (int)(32 * density); // 16dp*2
        int gap = (int)(8 * density);
        // Six gaps, because every button, including the last in a row, carries a right margin.
        int totalGaps = COLUMN_COUNT * gap; // 每个按钮右侧都有间距
        // On a 1080 px wide screen at density 3: (1080 - 96 - 144) / 6 = 140 px wide and 108 px
        // high.
        int btnWidth = (screenWidth - paddingHorizontal - totalGaps) / COLUMN_COUNT;
        int btnHeight = (int)(36 * density);

        for (int i = startEp; i < endEp; i++) {
            TextView tv = new TextView(context);
            tv.setText(String.valueOf(i + 1));
            tv.setTextSize(13);
            tv.setGravity(android.view.Gravity.CENTER);
            // Only the button for the playing episode is highlighted, and only if that episode
            // falls in this group.
            if (i == currentEpisodeIndex) {
                tv.setTextColor(context.getResources().getColor(R.color.orange_500));
                tv.setBackgroundResource(R.drawable.bg_episode_btn_selected_new);
            } else {
                tv.setTextColor(context.getResources().getColor(R.color.white));
                tv.setBackgroundResource(R.drawable.bg_episode_btn_normal_new);
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = btnWidth;
            params.height = btnHeight;
            params.setMargins(0, 0, gap, (int)(10 * density));
            tv.setLayoutParams(params);

            final int episodeIndex = i;
            // Reports the index first, then dismisses, so the listener runs while the dialog is
            // still showing.
            tv.setOnClickListener(v -> {
                if (episodeSelectListener != null) {
                    episodeSelectListener.onEpisodeSelect(episodeIndex);
                }
                dismiss();
            });

            llEpisodes.addView(tv);
        }
    }

    private void updateFavoriteUI(ImageView ivFavorite, TextView tvFavorite, LinearLayout llFavorite) {
        if (isFavorited) {
            tvFavorite.setText("已收藏");
            ivFavorite.setColorFilter(context.getResources().getColor(R.color.orange_500));
            llFavorite.setBackgroundResource(R.drawable.bg_favorite_btn_active);
        } else {
            tvFavorite.setText("收藏");
            ivFavorite.setColorFilter(context.getResources().getColor(R.color.white));
            llFavorite.setBackgroundResource(R.drawable.bg_favorite_btn);
        }
    }

    /**
     * 12345 becomes "1.2万" (12345 / 10000.0 = 1.2345, one decimal); 9999 stays "9999".
     */
    private String formatNumber(int number) {
        if (number >= 10000) {
            return String.format("%.1f万", number / 10000.0);
        }
        return String.valueOf(number);
    }

    /**
     * Counts episodes in the first play source only: sources are separated by "$$$" and episodes
     * by "#", so "e1#e2#e3$$$f1#f2" gives 3. A return of 0 makes initView fall back to the stored
     * total.
     */
    private int parseEpisodeCount(String playUrl) {
        if (playUrl == null || playUrl.isEmpty()) {
            return 0;
        }
        String[] sources = playUrl.split("\\$\\$\\$");
        // String.split drops trailing empty strings, so a play URL made only of separators yields
        // an empty array.
        if (sources.length == 0) {
            return 0;
        }
        String[] episodes = sources[0].split("#");
        return episodes.length;
    }

    /**
     * 加载推荐列表
     */
    private void loadRecommendList(LinearLayout llRecommend) {
        // Runs asynchronously; on Android, Retrofit delivers enqueue callbacks on the main thread,
        // so the callback can touch views directly.
        Call<PageResponse<VideoItem>> call = RetrofitClient.getApiService().getDuanjuRecommendList(1, 3, "vod_score");
        call.enqueue(new Callback<PageResponse<VideoItem>>() {
            @Override
            public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                // The sheet's activity may be gone by now, and Glide refuses to load for it.
                if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) return;
                // Recommendations are shown only for a successful HTTP response whose body reports
                // success and holds a non-empty item list; otherwise the section is left as the
                // layout sets it.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    PageResponse.PageData<VideoItem> pageData = response.body().getData();
                    if (pageData != null && pageData.getItems() != null && !pageData.getItems().isEmpty()) {
                        showRecommendList(llRecommend, pageData.getItems());
                    }
                }
            }

            @Override
            public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                // 推荐加载失败不影响主功能
            }
        });
    }

    /**
     * 显示推荐列表
     */
    private void showRecommendList(LinearLayout llRecommend, List<VideoItem> items) {
        llRecommend.removeAllViews();
        // The caller passes only non-empty lists, so count is at least 1 and the width division
        // below is safe.
        int count = Math.min(items.size(), 3);
        float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // On a 1080 px screen at density 3 with three items: (1080 - 96 - 48) / 3 = 312 px wide,
        // and 312 * 16 / 10 = 499 px high.
        int itemWidth = (screenWidth - (int)(32 * density) - (int)(8 * density) * (count - 1)) / count;
        int itemHeight = itemWidth * 16 / 10; // 高为宽的1.6倍

        for (int i = 0; i < count; i++) {
            VideoItem item = items.get(i);
            LinearLayout itemLayout = new LinearLayout(context);
            itemLayout.setOrientation(LinearLayout.VERTICAL);

            // 卡片
            CardView cardView = new CardView(context);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            cardView.setLayoutParams(cardParams);
            cardView.setRadius(8 * density);
            cardView.setCardElevation(4 * density);

            ImageView ivCover = new ImageView(context);
            FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ivCover.setLayoutParams(ivParams);
            ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Dark fill shown while the cover loads or when the item has no picture.
            ivCover.setBackgroundColor(0xFF2A2A40);

            if (item.getPic() != null && !item.getPic().isEmpty()) {
                String picUrl = AppConfigManager.getDuanjuImageUrl(item.getPic());
                if (!picUrl.isEmpty()) {
                    Glide.with(context).load(picUrl).into(ivCover);
                }
            }
            cardView.addView(ivCover);
            itemLayout.addView(cardView);

            // 标题
            TextView tvItemTitle = new TextView(context);
            tvItemTitle.setTextSize(12);
            tvItemTitle.setTextColor(context.getResources().getColor(R.color.white));
            tvItemTitle.setMaxLines(2);
            tvItemTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
            tvItemTitle.setPadding(0, (int)(8 * density), 0, 0);
            tvItemTitle.setText(item.getName());
            itemLayout.addView(tvItemTitle);

            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the second and third items get a left margin, matching the count - 1 gaps taken
            // out of the width.
            if (i > 0) {
                itemParams.setMargins((int)(8 * density), 0, 0, 0);
            }
            itemLayout.setLayoutParams(itemParams);
            itemLayout.setClickable(true);
            itemLayout.setFocusable(true);

            final int videoId = item.getId();
            // Opens the player with the item's id under "video_id", then closes this dialog.
            itemLayout.setOnClickListener(v -> {
                Intent intent = new Intent(context, ShortDramaPlayerActivity.class);
                intent.putExtra("video_id", videoId);
                context.startActivity(intent);
                dismiss();
            });

            llRecommend.addView(itemLayout);
        }
    }
}
