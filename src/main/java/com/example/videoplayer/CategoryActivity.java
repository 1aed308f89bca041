/*
 * Shows one category's videos in a three-column grid. onCreate reports the screen view, reads
 * typeId and title from the launching intent, connects the adapter to videoList and sends a single
 * list request. A successful reply replaces the list contents. Tapping an item opens
 * VideoDetailActivity with the item's fields as extras.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryActivity extends AppCompatActivity {

    private RecyclerView rvVideos;
    private VideoAdapter videoAdapter;
    /**
     * loadVideos fills this in place and then calls notifyDataSetChanged on the adapter built from
     * it.
     */
    private List<VideoItem> videoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // 上报页面访问
        ((App) getApplication()).trackScreen("/category", "分类");

        Intent intent = getIntent();
        // A missing extra gives typeId 0.
        int typeId = intent.getIntExtra("typeId", 0);
        String title = intent.getStringExtra("title");

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);

        rvVideos = findViewById(R.id.rv_videos);
        videoAdapter = new VideoAdapter(this, videoList, this::onVideoClick);
        rvVideos.setLayoutManager(new GridLayoutManager(this, 3));
        rvVideos.setAdapter(videoAdapter);

        loadVideos(typeId);
    }

    private void loadVideos(int typeId) {
        // Only this one request is made, and no further pages are loaded afterwards.
        Call<PageResponse<VideoItem>> call = RetrofitClient.getApiService()
                .getVodList(1, 20, typeId, null, "vod_time", "DESC", null, null, null);

        call.enqueue(new Callback<PageResponse<VideoItem>>() {
            @Override
            public void onResponse(Call<PageResponse<VideoItem>> call,
                                   Response<PageResponse<VideoItem>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The list is cleared only on a successful reply, so any other reply keeps
                    // what was shown; missing data in a successful reply yields an empty grid.
                    videoList.clear();
                    if (response.body().getData() != null
                            && response.body().getData().getItems() != null) {
                        videoList.addAll(response.body().getData().getItems());
                    }
                    videoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                // Only transport failures reach this point; a reply with an error status is
                // ignored silently in onResponse.
                Toast.makeText(CategoryActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onVideoClick(VideoItem video) {
        // The detail screen receives the tapped item's id and display fields as extras under these
        // keys.
        Intent intent = new Intent(CategoryActivity.this, VideoDetailActivity.class);
        intent.putExtra("video_id", video.getId());
        intent.putExtra("videoTitle", video.getName());
        intent.putExtra("videoUrl", video.getVideoUrl());
        intent.putExtra("coverUrl", video.getPic());
        intent.putExtra("rating", video.getScore());
        intent.putExtra("viewCount", video.getHits());
        intent.putExtra("releaseDate", video.getYear());
        intent.putExtra("category", video.getTypeName());
        intent.putExtra("description", video.getBlurb());
        startActivity(intent);
    }
}
