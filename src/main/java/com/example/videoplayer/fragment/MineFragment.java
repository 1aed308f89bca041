/*
 * Builds the profile page: rows open history, help and about screens or show placeholder toasts,
 * and a 3-column "guess you like" grid shows random videos. The grid's adapter is created once per
 * view around guessList. Each onResume fetches a new random set and refills that list in place
 * before notifying the adapter. The screen is also reported to analytics whenever its view is
 * created.
 */
package com.example.videoplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.AboutActivity;
import com.example.videoplayer.App;
import com.example.videoplayer.HelpCenterActivity;
import com.example.videoplayer.HistoryActivity;
import com.example.videoplayer.R;
import com.example.videoplayer.VideoDetailActivity;
import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MineFragment extends Fragment {

    private RecyclerView rvGuess;
    private List<VideoItem> guessList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        // Analytics 页面追踪
        ((App) requireActivity().getApplication()).trackScreen("/mine", "我的");

        view.findViewById(R.id.ll_history).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), HistoryActivity.class));
        });

        view.findViewById(R.id.ll_favorite).setOnClickListener(v ->
            Toast.makeText(getContext(), "收藏功能开发中", Toast.LENGTH_SHORT).show());

        view.findViewById(R.id.ll_help).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), HelpCenterActivity.class));
        });

        view.findViewById(R.id.ll_setting).setOnClickListener(v ->
            Toast.makeText(getContext(), "设置功能开发中", Toast.LENGTH_SHORT).show());

        view.findViewById(R.id.ll_about).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), AboutActivity.class));
        });

        // 返回按钮
        view.findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        // 猜你喜欢
        rvGuess = view.findViewById(R.id.rv_guess);
        setupGuessRecyclerView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen shows a new random selection.
        loadGuessVideos();
    }

    private void setupGuessRecyclerView() {
        // 计算海报项宽度
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Screen width minus 32 dp, split over three columns, with a 2:3 poster shape. Example:
        // 1080 px at density 3 gives (1080 - 96) / 3 = 328 px wide and 328 * 3 / 2 = 492 px high.
        int itemWidth = (screenWidth - dpToPx(32)) / 3;
        int itemHeight = itemWidth * 3 / 2;

        rvGuess.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvGuess.setAdapter(new VideoAdapter(getContext(), guessList, this::onVideoClick, itemWidth, itemHeight, false));
    }

    private void loadGuessVideos() {
        // Requests "rand" ordering, so repeated loads return different videos.
        RetrofitClient.getApiService().getVodList(1, 10, 0, 9, "rand", "DESC", null, null, null).enqueue(new Callback<PageResponse<VideoItem>>() {
            @Override
            public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The list is cleared only when items arrived, so an empty or malformed
                    // response keeps the previous selection on screen.
                    if (response.body().getData() != null && response.body().getData().getItems() != null) {
                        guessList.clear();
                        guessList.addAll(response.body().getData().getItems());
                        rvGuess.getAdapter().notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                // 静默失败
            }
        });
    }

    private void onVideoClick(VideoItem video) {
        // Items with an id of 0 or below open nothing.
        if (video.getId() > 0) {
            Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
            intent.putExtra("video_id", video.getId());
            startActivity(intent);
        }
    }

    private int dpToPx(int dp) {
        // Truncates instead of rounding: 32 dp at density 2.625 is 84.0, and 10 dp at 2.75 is
        // 27.5, which becomes 27.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
