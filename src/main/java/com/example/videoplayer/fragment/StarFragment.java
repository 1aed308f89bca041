/*
 * Shows a four-column grid of stars requested once when the view is created, and opens
 * StarActivity with the tapped star's fields. loadStars replaces the contents of starList, the
 * list the adapter was built with, and notifies the adapter; a failed request leaves the grid as
 * it was.
 */
package com.example.videoplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.StarActivity;
import com.example.videoplayer.adapter.StarAdapter;
import com.example.videoplayer.model.Star;
import com.example.videoplayer.model.StarResponse;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StarFragment extends Fragment {

    private RecyclerView rvStar;
    private StarAdapter starAdapter;
    /**
     * Shared with the adapter, so it is refilled in place rather than reassigned.
     */
    private List<Star> starList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载fragment_star布局文件
        View view = inflater.inflate(R.layout.fragment_star, container, false);

        // 初始化UI组件
        rvStar = view.findViewById(R.id.rv_star);

        // Created before the request starts, so the callback can notify it.
        starAdapter = new StarAdapter(getContext(), starList, this::onStarClick);

        // 设置RecyclerView
        rvStar.setLayoutManager(new GridLayoutManager(getContext(), 4));
        rvStar.setAdapter(starAdapter);

        // 加载演员数据
        loadStars();

        return view;
    }

    // 请求接口获取演员列表
    private void loadStars() {
        RetrofitClient.getApiService().getStarList().enqueue(new Callback<StarResponse>() {
            @Override
            public void onResponse(Call<StarResponse> call, Response<StarResponse> response) {
                // Only a successful response with a body whose success flag is set replaces the
                // list; any other response keeps the current stars.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    starList.clear();
                    starList.addAll(response.body().getData());
                    starAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<StarResponse> call, Throwable t) {
                // 网络请求失败时不做处理
            }
        });
    }

    // 演员点击事件
    private void onStarClick(Star star) {
        // 跳转到StarActivity，传递演员数据
        Intent intent = new Intent(getActivity(), StarActivity.class);
        // Passes each field as a separate extra under these keys rather than the Star object
        // itself.
        intent.putExtra("starId", star.getId());
        intent.putExtra("name", star.getName());
        intent.putExtra("avatarUrl", star.getAvatarUrl());
        intent.putExtra("birthday", star.getBirthday());
        intent.putExtra("nationality", star.getNationality());
        intent.putExtra("introduction", star.getIntroduction());
        startActivity(intent);
    }
}
