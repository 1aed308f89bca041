/*
 * Binds VideoItem entries into item_like_video cards with a cover, a title, a type-and-episode
 * line, a hot tag taken from the class name and an optional score, and passes a tapped card's item
 * to the supplied listener.
 */
package com.example.videoplayer.adapter;

import android.content.Context;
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
 * 猜你喜欢视频列表适配器（带热点标签）
 */
public class LikeVideoAdapter extends RecyclerView.Adapter<LikeVideoAdapter.ViewHolder> {

    /**
     * Held by reference, not copied: getItemCount and onBindViewHolder read the caller's list
     * directly.
     */
    private List<VideoItem> videoList;
    private Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(VideoItem video);
    }

    public LikeVideoAdapter(Context context, List<VideoItem> videoList, OnItemClickListener listener) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_like_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoItem video = videoList.get(position);

        // AppConfigManager turns the stored picture value into a loadable URL before Glide fetches
        // it into the cover view.
        String picUrl = AppConfigManager.getInstance().getImageUrl(video.getPic());
        Glide.with(context).load(picUrl).into(holder.ivCover);

        holder.tvTitle.setText(video.getName());

        // 显示类型和集数
        String info = video.getTypeName() + " · 全" + video.getSerial() + "集";
        // For type name "Drama" and serial 20 the line reads "Drama · 全20集".
        holder.tvInfo.setText(info);

        // 设置热点标签
        holder.tvHot.setText(video.getClassName());

        // 设置评分
        String score = video.getScore();
        // Visibility is set in both branches because a recycled holder may still carry the state
        // of an earlier item; a null or empty score hides the badge.
        if (score != null && !score.isEmpty()) {
            holder.tvScore.setVisibility(View.VISIBLE);
            holder.tvScore.setText(score);
        } else {
            holder.tvScore.setVisibility(View.GONE);
        }

        // The lambda captures this bind's video, so a recycled holder reports the item it
        // currently shows.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(video));
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvHot;
        TextView tvScore;
        TextView tvTitle;
        TextView tvInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvInfo = itemView.findViewById(R.id.tv_info);
            tvHot = itemView.findViewById(R.id.tv_hot);
            tvScore = itemView.findViewById(R.id.tv_score);
        }
    }
}
