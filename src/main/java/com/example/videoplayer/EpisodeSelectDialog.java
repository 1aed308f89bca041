/*
 * Shows a bottom sheet for one video with its cover, score, a favourite toggle and a grid of
 * episode buttons, split into pages of 30. All views are wired once in initView from the
 * constructor. The favourite flag lives in SharedPreferences under a key made from the video id.
 * Picking an episode reports its zero-based index to the listener and then dismisses the dialog.
 * The description tab closes this dialog and opens a ShortDramaDetailDialog that forwards episode
 * picks to the same listener. Dismiss listeners set by callers are kept in a field and called from
 * a wrapper installed on the Dialog itself.
 */
package com.example.videoplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.model.VideoItem;

import java.util.List;

/**
 * 选集对话框
 */
public class EpisodeSelectDialog extends Dialog {

    private Context context;
    private VideoItem videoItem;
    private int currentEpisodeIndex;
    private List<String> episodeUrls;
    private OnEpisodeSelectListener episodeSelectListener;
    /**
     * Needed because setOnDismissListener is overridden and the Dialog's own slot is taken by the
     * wrapper installed in initView.
     */
    private DialogInterface.OnDismissListener externalDismissListener;
    
    private static final String PREFS_FAVORITE = "favorite_list";
    private SharedPreferences prefs;
    private boolean isFavorited;

    public interface OnEpisodeSelectListener {
        void onEpisodeSelect(int episodeIndex);
    }

    public EpisodeSelectDialog(Context context, VideoItem videoItem,
                               int currentEpisodeIndex, List<String> episodeUrls) {
        // A translucent, title-less theme combined with a full-screen window lets v_background
        // cover the whole screen and catch taps outside the content.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.videoItem = videoItem;
        this.currentEpisodeIndex = currentEpisodeIndex;
        this.episodeUrls = episodeUrls;
        initView();
    }

    public void setOnEpisodeSelectListener(OnEpisodeSelectListener listener) {
        this.episodeSelectListener = listener;
    }
    
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Only stored. The wrapper installed in initView already exists, because initView runs in
        // the constructor, and it calls this listener on every dismiss.
        this.externalDismissListener = listener;
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_episode_select, null);
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_Dialog);
        }

        // 获取控件
        View vBackground = view.findViewById(R.id.v_background);
        LinearLayout llContent = view.findViewById(R.id.ll_content);
        ImageView ivCover = view.findViewById(R.id.iv_cover);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvScore = view.findViewById(R.id.tv_score);
        TextView tvInfo = view.findViewById(R.id.tv_info);
        TextView tvTabDesc = view.findViewById(R.id.tv_tab_desc);
        TextView tvTabEpisode = view.findViewById(R.id.tv_tab_episode);
        LinearLayout llFavorite = view.findViewById(R.id.ll_favorite);
        TextView tvFavorite = view.findViewById(R.id.tv_favorite);
        TextView tvGroup1 = view.findViewById(R.id.tv_group_1);
        TextView tvGroup2 = view.findViewById(R.id.tv_group_2);
        TextView tvGroup3 = view.findViewById(R.id.tv_group_3);
        GridLayout gridEpisodes = view.findViewById(R.id.grid_episodes);

        // 设置封面图片
        String duanjuPic = AppConfigManager.getDuanjuImageUrl(videoItem.getPic());
        // The cover is loaded only for a non-empty URL; otherwise the image view keeps whatever
        // the layout gives it.
        if (!duanjuPic.isEmpty()) {
            Glide.with(context)
                    .load(duanjuPic)
                    .into(ivCover);
        }

        // 设置标题
        tvTitle.setText(videoItem.getName());

        // 设置评分和信息
        int totalEpisodes = episodeUrls.size();
        // A null score shows "暂无" instead of the text "null分".
        tvScore.setText(videoItem.getScore() != null ? videoItem.getScore() + "分" : "暂无");
        tvInfo.setText(videoItem.getTypeName() + " · 共" + totalEpisodes + "集");

        // 更新分组按钮显示
        tvGroup1.setText("1-" + Math.min(30, totalEpisodes));
        tvGroup2.setText((Math.min(30, totalEpisodes) + 1) + "-" + Math.min(60, totalEpisodes));
        tvGroup3.setText((Math.min(60, totalEpisodes) + 1) + "-" + totalEpisodes);

        // 点击外部关闭
        vBackground.setOnClickListener(v -> dismiss());

        // 防止内部点击穿透
        llContent.setOnClickListener(v -> {
        });

        // 初始化收藏状态
        prefs = context.getSharedPreferences(PREFS_FAVORITE, Context.MODE_PRIVATE);
        // The key depends only on the video id, so every dialog for the same video shares one
        // favourite flag.
        String favoriteKey = "fav_" + videoItem.getId();
        isFavorited = prefs.getBoolean(favoriteKey, false);
        updateFavoriteUI(llFavorite, tvFavorite);
        
        // 收藏按钮点击
        llFavorite.setOnClickListener(v -> {
            // The in-memory flag flips first and is then saved with apply, which writes in the
            // background. The UI follows the in-memory value at once.
            isFavorited = !isFavorited;
            prefs.edit().putBoolean(favoriteKey, isFavorited).apply();
            updateFavoriteUI(llFavorite, tvFavorite);
        });
        
        // 简介标签点击 - 切换到描述内容
        tvTabDesc.setOnClickListener(v -> {
            // 关闭当前对话框，打开简介页面对话框
            dismiss();
            ShortDramaDetailDialog detailDialog = new ShortDramaDetailDialog(context, videoItem, currentEpisodeIndex);
            if (episodeSelectListener != null) {
                detailDialog.setOnEpisodeSelectListener(episodeIndex -> {
                    episodeSelectListener.onEpisodeSelect(episodeIndex);
                });
            }
            detailDialog.show();
        });
        
        // 选集标签点击 - 列表视图
        tvTabEpisode.setOnClickListener(v -> {
            // 已经是选集视图，不需要做什么
        });
        
        // 分组切换 - 30集一组
        // 设置分组按钮点击事件
        tvGroup1.setOnClickListener(v -> {
            updateEpisodeGroup(0, Math.min(30, totalEpisodes), gridEpisodes);
            setGroupSelected(tvGroup1, tvGroup2, tvGroup3);
        });
        
        tvGroup2.setOnClickListener(v -> {
            if (totalEpisodes > 30) {
                updateEpisodeGroup(30, Math.min(60, totalEpisodes), gridEpisodes);
                setGroupSelected(tvGroup2, tvGroup1, tvGroup3);
            }
        });
        
        tvGroup3.setOnClickListener(v -> {
            if (totalEpisodes > 60) {
                updateEpisodeGroup(60, totalEpisodes, gridEpisodes);
                setGroupSelected(tvGroup3, tvGroup1, tvGroup2);
            }
        });
        
        // 根据集数隐藏不需要的分组按钮
        tvGroup2.setVisibility(totalEpisodes > 30 ? View.VISIBLE : View.GONE);
        tvGroup3.setVisibility(totalEpisodes > 60 ? View.VISIBLE : View.GONE);
        
        // 初始化显示第一组
        updateEpisodeGroup(0, Math.min(30, totalEpisodes), gridEpisodes);

        // 设置dismiss监听 - 只调用外部监听器
        super.setOnDismissListener(dialog -> {
            if (externalDismissListener != null) {
                externalDismissListener.onDismiss(dialog);
            }
        });
    }
    
    private void updateFavoriteUI(LinearLayout llFavorite, TextView tvFavorite) {
        if (isFavorited) {
            tvFavorite.setText("已收藏");
            llFavorite.setBackgroundResource(R.drawable.bg_episode_btn_normal);
        } else {
            tvFavorite.setText("收藏");
            llFavorite.setBackgroundResource(R.drawable.bg_episode_btn_selected);
        }
    }
    
    /**
     * The chosen button gets black text and the selected background. The others get translucent
     * white text and no background, since resource id 0 clears it.
     */
    private void setGroupSelected(TextView selected, TextView... others) {
        selected.setTextColor(context.getResources().getColor(R.color.black));
        selected.setBackgroundResource(R.drawable.bg_episode_btn_selected);
        for (TextView other : others) {
            other.setTextColor(context.getResources().getColor(R.color.white_transparent_cc));
            other.setBackgroundResource(0);
        }
    }
    
    private void updateEpisodeGroup(int start, int end, GridLayout gridEpisodes) {
        gridEpisodes.removeAllViews();
        
        // 计算每个按钮的宽度（每个按钮左右各有一份外边距）
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The 14dp padding on each side is doubled. Each of the six columns then loses 8dp for its
        // two 4dp margins. Example: 1080px wide at density 3 gives padding 84 and margins 144, so
        // (1080 - 84 - 144) / 6 = 142px wide and 142 * 0.78 = 110px high.
        int padding = (int) (14 * 2 * context.getResources().getDisplayMetrics().density);
        int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
        int columnWidth = (displayWidth - padding - (int) (8 * context.getResources().getDisplayMetrics().density) * 6) / 6;
        int buttonHeight = (int) (columnWidth * 0.78f);
        
        for (int i = start; i < end; i++) {
            final int episodeIndex = i;
            TextView tvEpisode = new TextView(context);
            tvEpisode.setText(String.valueOf(i + 1));
            tvEpisode.setTextSize(14);
            tvEpisode.setGravity(Gravity.CENTER);
            
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = columnWidth;
            params.height = buttonHeight;
            params.setMargins(margin, margin, margin, margin);
            tvEpisode.setLayoutParams(params);
            
            // currentEpisodeIndex is zero-based like i. Only the background differs for the
            // playing episode; the text colour is white in both branches.
            if (i == currentEpisodeIndex) {
                // 当前播放的集数
                tvEpisode.setTextColor(context.getResources().getColor(R.color.white));
                tvEpisode.setBackgroundResource(R.drawable.bg_episode_btn_selected);
            } else {
                tvEpisode.setTextColor(context.getResources().getColor(R.color.white));
                tvEpisode.setBackgroundResource(R.drawable.bg_episode_btn_normal);
            }
            
            tvEpisode.setClickable(true);
            tvEpisode.setFocusable(true);
            
            // The listener is notified before the dialog dismisses, so it runs before the dismiss
            // listener.
            tvEpisode.setOnClickListener(v -> {
                if (episodeSelectListener != null) {
                    episodeSelectListener.onEpisodeSelect(episodeIndex);
                }
                dismiss();
            });
            
            gridEpisodes.addView(tvEpisode);
        }
    }
}
