/*
 * Binds ranked VideoItem entries into item_rank_video rows. The 1-based position becomes the rank
 * number, and the first three ranks are highlighted. Each row then shows the title, a shortened
 * actor list, a status line, a synopsis with tags stripped and then shortened, the hit count and
 * the cover. Every optional field is shown or hidden on each bind, so a recycled row never keeps
 * another item's text, and a row tap goes to the listener when one is set.
 */
package com.example.videoplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.AppConfigManager;
import com.example.videoplayer.R;
import com.example.videoplayer.model.VideoItem;

import java.util.List;

/**
 * 排行模块视频列表适配器
 */
public class RankVideoAdapter extends RecyclerView.Adapter<RankVideoAdapter.ViewHolder> {

    private List<VideoItem> videoList;
    private Context context;
    private OnVideoClickListener listener;

    public interface OnVideoClickListener {
        void onVideoClick(VideoItem video);
    }

    public RankVideoAdapter(Context context, List<VideoItem> videoList, OnVideoClickListener listener) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_rank_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoItem video = videoList.get(position);
        // Rank comes only from the adapter position, so the list must already be in ranking order;
        // position 0 shows as 1.
        int rank = position + 1;

        // 排名
        holder.tvRank.setText(String.valueOf(rank));
        // Ranks 1 to 3 get the highlight colour and all others the grey one; both branches set a
        // colour so that a recycled top-three row is reset.
        if (rank <= 3) {
            holder.tvRank.setTextColor(Color.parseColor("#FF9800")); // 橙色
        } else {
            holder.tvRank.setTextColor(Color.parseColor("#757575"));
        }

        // 标题
        holder.tvTitle.setText(video.getName() != null ? video.getName() : "");

        // 演员（取前30字符）
        String actor = video.getActor();
        // A 45-character actor string becomes its first 30 characters plus "...", 33 characters in
        // all; a null or empty value clears the text.
        if (actor != null && !actor.isEmpty()) {
            if (actor.length() > 30) {
                actor = actor.substring(0, 30) + "...";
            }
            holder.tvActor.setText(actor);
        } else {
            holder.tvActor.setText("");
        }

        // 状态（如 连载中、全20集）
        String state = video.getState();
        // Status falls back from state to remarks, and the view is hidden when both are null or
        // empty.
        if (state != null && !state.isEmpty()) {
            holder.tvStatus.setText(state);
            holder.tvStatus.setVisibility(View.VISIBLE);
        } else {
            String remarks = video.getRemarks();
            if (remarks != null && !remarks.isEmpty()) {
                holder.tvStatus.setText(remarks);
                holder.tvStatus.setVisibility(View.VISIBLE);
            } else {
                holder.tvStatus.setVisibility(View.GONE);
            }
        }

        // 简介（先去除HTML标签再截取前60字符）
        String blurb = video.getBlurb();
        if (blurb != null && !blurb.isEmpty()) {
            // Tags are removed and the text trimmed before the 60-character limit is measured, so
            // markup never counts toward it; "<p>Story</p> " becomes "Story".
            blurb = blurb.replaceAll("<[^>]*>", "").trim();
            if (blurb.length() > 60) {
                blurb = blurb.substring(0, 60) + "...";
            }
            holder.tvBlurb.setText(blurb);
            holder.tvBlurb.setVisibility(View.VISIBLE);
        } else {
            holder.tvBlurb.setVisibility(View.GONE);
        }

        // 人气值
        holder.tvHits.setText(String.valueOf(video.getHits()));

        // 封面
        String picUrl = AppConfigManager.getImageUrl(video.getPic());
        // The placeholder shows while loading and also replaces the cover when the load fails.
        Glide.with(context)
                .load(picUrl)
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(holder.ivCover);

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // With a null listener, taps do nothing.
            if (listener != null) {
                listener.onVideoClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRank;
        ImageView ivCover;
        TextView tvTitle;
        TextView tvActor;
        TextView tvStatus;
        TextView tvBlurb;
        TextView tvHits;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRank = itemView.findViewById(R.id.tv_rank);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvActor = itemView.findViewById(R.id.tv_actor);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvBlurb = itemView.findViewById(R.id.tv_blurb);
            tvHits = itemView.findViewById(R.id.tv_hits);
        }
    }
}
