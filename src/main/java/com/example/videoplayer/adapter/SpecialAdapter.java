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
import com.example.videoplayer.model.Special;

import java.util.List;

/**
 * 专题卡片横向列表适配器
 */
public class SpecialAdapter extends RecyclerView.Adapter<SpecialAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied; changes to it show up only after the caller
     * notifies this adapter.
     */
    private List<Special> specialList;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Card width in px; the cover is 4:3 of it.
     */
    private int cardWidth;

    public interface OnItemClickListener {
        void onItemClick(Special special);
    }

    public SpecialAdapter(Context context, List<Special> specialList, OnItemClickListener listener, int cardWidth) {
        this.context = context;
        this.specialList = specialList;
        this.listener = listener;
        this.cardWidth = cardWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_special, parent, false);
        ViewHolder holder = new ViewHolder(view);
        if (cardWidth > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = cardWidth;
            view.setLayoutParams(params);
            holder.ivCover.getLayoutParams().height = cardWidth * 3 / 4;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Special special = specialList.get(position);

        // 封面
        Glide.with(context)
                .load(AppConfigManager.getImageUrl(special.getCoverUrl()))
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(holder.ivCover);

        // 标题
        holder.tvTitle.setText(special.getTitle() != null ? special.getTitle() : "");

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(special);
            }
        });
    }

    @Override
    public int getItemCount() {
        return specialList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }
}
