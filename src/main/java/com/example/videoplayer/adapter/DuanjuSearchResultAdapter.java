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
 * 短剧搜索结果列表适配器
 */
public class DuanjuSearchResultAdapter extends RecyclerView.Adapter<DuanjuSearchResultAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied; changes to it show up only after the caller
     * notifies this adapter.
     */
    private List<VideoItem> videoList;
    private Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(VideoItem video);
    }

    public DuanjuSearchResultAdapter(Context context, List<VideoItem> videoList, OnItemClickListener listener) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_duanju_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoItem video = videoList.get(position);

        // 封面（短剧图片域名）
        Glide.with(context)
                .load(AppConfigManager.getDuanjuImageUrl(video.getPic()))
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(holder.ivCover);

        // 剧名
        holder.tvTitle.setText(video.getName() != null ? video.getName() : "");

        // 类型 · 题材 · 年份
        StringBuilder info = new StringBuilder();
        appendInfo(info, video.getTypeName());
        appendInfo(info, video.getClassName());
        appendInfo(info, video.getYear());
        holder.tvInfo.setText(info.toString());

        // 集数（优先 remarks，其次 total）
        String remarks = video.getRemarks();
        if (remarks != null && !remarks.isEmpty()) {
            holder.tvRemarks.setText(remarks);
        } else if (video.getTotal() > 0) {
            holder.tvRemarks.setText("全" + video.getTotal() + "集");
        } else {
            holder.tvRemarks.setText("");
        }

        // 简介（去除HTML标签）
        String blurb = video.getBlurb();
        if (blurb != null && !blurb.isEmpty()) {
            holder.tvBlurb.setText(blurb.replaceAll("<[^>]*>", "").trim());
            holder.tvBlurb.setVisibility(View.VISIBLE);
        } else {
            holder.tvBlurb.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(video);
            }
        });
    }

    private void appendInfo(StringBuilder info, String part) {
        if (part != null && !part.isEmpty()) {
            if (info.length() > 0) {
                info.append(" · ");
            }
            info.append(part);
        }
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvTitle;
        TextView tvInfo;
        TextView tvRemarks;
        TextView tvBlurb;

        public ViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvInfo = itemView.findViewById(R.id.tv_info);
            tvRemarks = itemView.findViewById(R.id.tv_remarks);
            tvBlurb = itemView.findViewById(R.id.tv_blurb);
        }
    }
}
