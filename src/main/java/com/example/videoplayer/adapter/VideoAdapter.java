/*
 * Binds VideoItem entries to poster cards from the item_video layout. Each card is sized once,
 * when its holder is created, and cover, title, remark and score are filled on every bind. The
 * sizing rules use the width, height and isDuanju values fixed at construction. isDuanju also
 * picks which AppConfigManager helper builds the cover URL. The adapter keeps the caller's list by
 * reference, so callers change that list and then call a notify method. Clicks pass the bound item
 * to the optional listener.
 */
package com.example.videoplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.AppConfigManager;
import com.example.videoplayer.R;
import com.example.videoplayer.model.VideoItem;

import java.util.List;

/**
 * 视频海报网格/横向列表适配器（影视与短剧共用）
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    /**
     * The caller's own list, not a copy; getItemCount and onBindViewHolder read it live each time.
     */
    private List<VideoItem> videoList;
    private Context context;
    /**
     * May be null, in which case card clicks do nothing.
     */
    private OnItemClickListener listener;
    /**
     * Width of one item in px. Zero means the item fills its grid cell.
     */
    private int itemWidth;
    /**
     * Height of the cover in px. Zero means it follows the width: 2:3 for video posters, 3:4 for
     * short-drama covers.
     */
    private int itemHeight;
    /**
     * Short-drama covers are resolved against the short-drama image host.
     */
    private boolean isDuanju;

    public interface OnItemClickListener {
        void onItemClick(VideoItem video);
    }

    /**
     * Grid use: width and height both 0, so the card fills its cell and the cover takes the poster
     * ratio.
     */
    public VideoAdapter(Context context, List<VideoItem> videoList, OnItemClickListener listener) {
        this(context, videoList, listener, 0, 0, false);
    }

    /**
     * Fixed card width, as used by horizontal lists; the cover keeps the 2:3 poster ratio.
     */
    public VideoAdapter(Context context, List<VideoItem> videoList, OnItemClickListener listener, int cardWidth) {
        this(context, videoList, listener, cardWidth, 0, false);
    }

    /**
     * With cardWidth 0 the card fills its grid cell, which is how HomeFragment builds its
     * short-drama grid.
     */
    public VideoAdapter(Context context, List<VideoItem> videoList, OnItemClickListener listener,
                        int cardWidth, boolean isDuanju) {
        this(context, videoList, listener, cardWidth, 0, isDuanju);
    }

    public VideoAdapter(Context context, List<VideoItem> videoList, OnItemClickListener listener,
                        int itemWidth, int itemHeight, boolean isDuanju) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.isDuanju = isDuanju;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        ViewHolder holder = new ViewHolder(view);

        // A positive width is pinned on the inflated layout params. Otherwise width is only
        // computed to feed the height formula, and the cell itself is sized by the layout manager.
        int width = itemWidth;
        if (width > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        } else {
            // Fills the grid cell: the RecyclerView's width (the screen's before its first
            // layout) split by the span count.
            width = parent.getWidth() > 0 ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
            // The cast requires the parent to be a RecyclerView. With a non-grid layout manager
            // the full width is kept.
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                width /= ((GridLayoutManager) layoutManager).getSpanCount();
            }
        }
        // The multiplication happens before the integer division. A 1080px grid with 3 spans gives
        // width 360, so a short-drama cover is 480 and a poster 540. An explicit itemHeight
        // overrides both.
        int height = itemHeight > 0 ? itemHeight : (isDuanju ? width * 4 / 3 : width * 3 / 2);
        // Only the cover height is set, and only here; holders are reused across positions, so
        // binding never resizes them.
        holder.ivCover.getLayoutParams().height = height;
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoItem video = videoList.get(position);

        // 封面
        String picUrl = isDuanju ? AppConfigManager.getDuanjuImageUrl(video.getPic())
                : AppConfigManager.getImageUrl(video.getPic());
        // The placeholder shows while loading and stays when the load fails, so a missing or bad
        // picture value leaves it in place.
        Glide.with(context)
                .load(picUrl)
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(holder.ivCover);

        // 标题
        holder.tvTitle.setText(video.getName() != null ? video.getName() : "");

        // 备注（如 更新至10集），没有时显示状态
        String remarks = video.getRemarks();
        // Empty remarks fall back to the state text. If that is also null or empty the view is
        // hidden, so a recycled holder never keeps a previous item's remark.
        if (remarks == null || remarks.isEmpty()) {
            remarks = video.getState();
        }
        if (remarks != null && !remarks.isEmpty()) {
            holder.tvRemarks.setText(remarks);
            holder.tvRemarks.setVisibility(View.VISIBLE);
        } else {
            holder.tvRemarks.setVisibility(View.GONE);
        }

        // 评分
        String score = video.getScore();
        // Hiding an absent score matters for recycled holders, which would otherwise still show
        // the last item's score.
        if (score != null && !score.isEmpty()) {
            holder.tvScore.setText(score);
            holder.tvScore.setVisibility(View.VISIBLE);
        } else {
            holder.tvScore.setVisibility(View.GONE);
        }

        // The lambda captures this position's item, so a tap reports the item most recently bound
        // to this holder.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * Looks up the four child views once per holder, so binds reuse them instead of searching the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvTitle;
        TextView tvRemarks;
        TextView tvScore;

        public ViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvRemarks = itemView.findViewById(R.id.tv_remarks);
            tvScore = itemView.findViewById(R.id.tv_score);
        }
    }
}
