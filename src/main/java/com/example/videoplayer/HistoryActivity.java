package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.model.ShortDramaHistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 短剧观看历史：点击继续播放，可删除单条或清空
 */
public class HistoryActivity extends AppCompatActivity {

    private ShortDramaHistoryManager historyManager;
    private List<ShortDramaHistoryItem> historyList = new ArrayList<>();
    private HistoryAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ((App) getApplication()).trackScreen("/history", "观看历史");

        historyManager = ShortDramaHistoryManager.getInstance(this);

        tvEmpty = findViewById(R.id.tv_empty);
        RecyclerView rvHistory = findViewById(R.id.rv_history);
        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        rvHistory.setAdapter(adapter);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_clear_all).setOnClickListener(v -> {
            historyManager.clearAll();
            loadHistory();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从播放页返回时刷新
        loadHistory();
    }

    private void loadHistory() {
        historyList.clear();
        historyList.addAll(historyManager.getAllHistory());
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(historyList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openPlayer(ShortDramaHistoryItem item) {
        Intent intent = new Intent(this, ShortDramaPlayerActivity.class);
        intent.putExtra("video_id", item.getVideoId());
        intent.putExtra("resume_episode", item.getEpisodeIndex());
        intent.putExtra("resume_progress", item.getProgress());
        startActivity(intent);
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_history, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ShortDramaHistoryItem item = historyList.get(position);
            holder.tvTitle.setText(item.getTitle());
            String progressText = "第" + (item.getEpisodeIndex() + 1) + "集";
            if (item.getTotalEpisodes() > 0) {
                progressText += " / 共" + item.getTotalEpisodes() + "集";
            }
            holder.tvProgress.setText(progressText);
            String cover = AppConfigManager.getDuanjuImageUrl(item.getCoverUrl());
            if (!cover.isEmpty()) {
                Glide.with(HistoryActivity.this).load(cover).into(holder.ivCover);
            }
            holder.itemView.setOnClickListener(v -> openPlayer(item));
            holder.tvDelete.setOnClickListener(v -> {
                historyManager.removeHistory(item.getVideoId());
                loadHistory();
            });
        }

        @Override
        public int getItemCount() { return historyList.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivCover;
            TextView tvTitle;
            TextView tvProgress;
            TextView tvDelete;
            ViewHolder(View v) {
                super(v);
                ivCover = v.findViewById(R.id.iv_cover);
                tvTitle = v.findViewById(R.id.tv_title);
                tvProgress = v.findViewById(R.id.tv_progress);
                tvDelete = v.findViewById(R.id.tv_delete);
            }
        }
    }
}
