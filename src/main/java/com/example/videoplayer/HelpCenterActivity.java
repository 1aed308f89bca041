/*
 * Lists help articles fetched from the API and opens a detail screen for the tapped one. onCreate
 * sets up the RecyclerView with an inner adapter backed by helpList, then loadHelpList fills that
 * list asynchronously. Tapping a row passes its id and title to HelpDetailActivity.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.model.HelpListResponse;
import com.example.videoplayer.model.HelpResponse;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpCenterActivity extends AppCompatActivity {

    private RecyclerView rvHelpList;
    private HelpAdapter adapter;
    /**
     * Shared by the adapter and the network callback; the adapter reads it directly, so every
     * change must be followed by a notify call.
     */
    private List<HelpResponse.HelpArticle> helpList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);

        ((App) getApplication()).trackScreen("/help_center", "帮助中心");

        rvHelpList = findViewById(R.id.rv_help_list);
        rvHelpList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HelpAdapter();
        rvHelpList.setAdapter(adapter);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        loadHelpList();
    }

    private void loadHelpList() {
        RetrofitClient.getApiService().getHelpList().enqueue(new Callback<HelpListResponse>() {
            @Override
            public void onResponse(Call<HelpListResponse> call, Response<HelpListResponse> response) {
                // Only a successful HTTP response whose body also reports success updates the
                // list. A null or empty data list, or a failed request, leaves the current rows
                // untouched.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<HelpResponse.HelpArticle> data = response.body().getData();
                    if (data != null && !data.isEmpty()) {
                        // Replaces rather than appends, so a repeated load would not duplicate
                        // articles.
                        helpList.clear();
                        helpList.addAll(data);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onFailure(Call<HelpListResponse> call, Throwable t) {
                // 静默失败
            }
        });
    }

    /**
     * The extra keys articleId and title are the ones HelpDetailActivity reads.
     */
    private void openDetail(int articleId, String title) {
        Intent intent = new Intent(this, HelpDetailActivity.class);
        intent.putExtra("articleId", articleId);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(HelpCenterActivity.this).inflate(R.layout.item_help_article, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            HelpResponse.HelpArticle item = helpList.get(position);
            holder.tvTitle.setText(item.getTitle());
            // Captures the bound item, so each row opens its own article.
            holder.itemView.setOnClickListener(v -> openDetail(item.getId(), item.getTitle()));
        }

        @Override
        public int getItemCount() { return helpList.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            ViewHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tv_article_title);
            }
        }
    }
}
