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
import com.example.videoplayer.model.Star;

import java.util.List;

/**
 * 明星头像网格适配器
 */
public class StarAdapter extends RecyclerView.Adapter<StarAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied; changes to it show up only after the caller
     * notifies this adapter.
     */
    private List<Star> starList;
    private Context context;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Star star);
    }

    public StarAdapter(Context context, List<Star> starList, OnItemClickListener listener) {
        this.context = context;
        this.starList = starList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_star, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Star star = starList.get(position);

        // 头像
        Glide.with(context)
                .load(AppConfigManager.getImageUrl(star.getAvatarUrl()))
                .placeholder(R.drawable.ic_avatar)
                .error(R.drawable.ic_avatar)
                .circleCrop()
                .into(holder.ivAvatar);

        // 姓名
        holder.tvName.setText(star.getName() != null ? star.getName() : "");

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(star);
            }
        });
    }

    @Override
    public int getItemCount() {
        return starList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
