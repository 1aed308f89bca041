/*
 * Star profile screen: name, nationality, birthday, introduction and a circular avatar come
 * straight from intent extras, then the star's works are fetched by starId and shown in a
 * three-column grid. Tapping a work opens the video detail screen with that video's fields as
 * extras.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StarActivity extends AppCompatActivity {
    private RecyclerView rvWorks;
    private VideoAdapter videoAdapter;
    private List<VideoItem> workList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);

        // 上报页面埋点
        ((App) getApplication()).trackScreen("/star", "明星");

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; the works request is still sent with that id.
        int starId = intent.getIntExtra("starId", 0);
        String name = intent.getStringExtra("name");
        String avatarUrl = intent.getStringExtra("avatarUrl");
        String birthday = intent.getStringExtra("birthday");
        String nationality = intent.getStringExtra("nationality");
        String introduction = intent.getStringExtra("introduction");

        TextView tvName = findViewById(R.id.tv_name);
        TextView tvNationality = findViewById(R.id.tv_nationality);
        TextView tvBirthday = findViewById(R.id.tv_birthday);
        TextView tvIntroduction = findViewById(R.id.tv_introduction);
        ImageView ivAvatar = findViewById(R.id.iv_avatar);

        tvName.setText(name);
        tvNationality.setText(nationality);
        // If the birthday extra is missing, string concatenation shows the word "null" after the
        // label.
        tvBirthday.setText("生日: " + birthday);
        tvIntroduction.setText(introduction);

        // The avatar URL is loaded exactly as received, without going through
        // AppConfigManager.getImageUrl, and is cropped to a circle with ic_avatar shown while
        // loading.
        Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_avatar)
                .circleCrop()
                .into(ivAvatar);

        rvWorks = findViewById(R.id.rv_works);
        videoAdapter = new VideoAdapter(this, workList, this::onVideoClick);
        rvWorks.setLayoutManager(new GridLayoutManager(this, 3));
        rvWorks.setAdapter(videoAdapter);

        loadWorks(starId);
    }

    private void loadWorks(int starId) {
        RetrofitClient.getApiService().getStarWorks(starId).enqueue(new Callback<PageResponse<VideoItem>>() {
            @Override
            public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                // Unsuccessful responses leave the grid unchanged and show no message; only a
                // network failure shows a toast.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Cleared before adding so the grid reflects only this response; a successful
                    // response with no items empties the grid.
                    workList.clear();
                    if (response.body().getData() != null && response.body().getData().getItems() != null) {
                        workList.addAll(response.body().getData().getItems());
                    }
                    // A full refresh is used because the whole list was replaced.
                    videoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                Toast.makeText(StarActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onVideoClick(VideoItem video) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        // Same extras as the video tap in SpecialActivity, so VideoDetailActivity receives
        // identical keys from both screens.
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
