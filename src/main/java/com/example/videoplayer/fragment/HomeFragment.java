/*
 * Builds the home screen. onCreateView wires the search box, a banner pager, a three-column
 * recommend grid, a short-drama grid and a container for per-category sections, then starts five
 * independent network loads. Each Retrofit callback first checks isAdded, refills a list that an
 * adapter already holds, and notifies that adapter. Category sections are inflated into llContent
 * as the type list arrives, and each section fetches its own videos. Failures are ignored and
 * leave the affected area empty.
 */
package com.example.videoplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.example.videoplayer.App;
import com.example.videoplayer.AppConfigManager;
import com.example.videoplayer.CategoryActivity;
import com.example.videoplayer.R;
import com.example.videoplayer.SearchActivity;
import com.example.videoplayer.ShortDramaListActivity;
import com.example.videoplayer.ShortDramaPlayerActivity;
import com.example.videoplayer.VideoDetailActivity;
import com.example.videoplayer.adapter.VideoAdapter;
import com.example.videoplayer.model.NoticeResponse;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.RecommendResponse;
import com.example.videoplayer.model.SlideResponse;
import com.example.videoplayer.model.TypeItem;
import com.example.videoplayer.model.TypeResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.model.VideoListResponse;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 首页：搜索框、轮播图、热门推荐、各分类板块、短剧板块和公告
 */
public class HomeFragment extends Fragment {

    private EditText etSearch;
    private LinearLayout llContent;

    /**
     * Handed to adapters by reference; callbacks clear and refill these lists in place so the
     * adapters see new contents after a notify.
     */
    private final List<VideoItem> bannerList = new ArrayList<>();
    private final List<VideoItem> recommendList = new ArrayList<>();
    private final List<VideoItem> dramaList = new ArrayList<>();
    private BannerAdapter bannerAdapter;
    private VideoAdapter recommendAdapter;
    private VideoAdapter dramaAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ((App) requireActivity().getApplication()).trackScreen("/home", "首页");

        etSearch = view.findViewById(R.id.et_search);
        view.findViewById(R.id.tv_search_button).setOnClickListener(v -> openSearch());
        // The keyboard's search action does the same as the button. Returning true consumes it;
        // other actions fall through to default handling.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                openSearch();
                return true;
            }
            return false;
        });

        // The banner adapter reads bannerList, which stays empty until loadBanner succeeds.
        ViewPager2 vpBanner = view.findViewById(R.id.vp_banner);
        bannerAdapter = new BannerAdapter();
        vpBanner.setAdapter(bannerAdapter);

        RecyclerView rvRecommend = view.findViewById(R.id.rv_recommend);
        // Three spans; VideoAdapter divides the grid width by this count to size each card.
        rvRecommend.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Nested scrolling is off so the grid does not scroll on its own inside the page.
        rvRecommend.setNestedScrollingEnabled(false);
        recommendAdapter = new VideoAdapter(getContext(), recommendList, this::onVideoClick);
        rvRecommend.setAdapter(recommendAdapter);

        llContent = view.findViewById(R.id.ll_content);

        RecyclerView rvDrama = view.findViewById(R.id.rv_short_drama_top);
        rvDrama.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvDrama.setNestedScrollingEnabled(false);
        // Width 0 with isDuanju true: cards fill their cell, covers are 3:4 and built with the
        // short-drama image helper, and taps go to the player instead of the detail page.
        dramaAdapter = new VideoAdapter(getContext(), dramaList, this::onDramaClick, 0, true);
        rvDrama.setAdapter(dramaAdapter);
        view.findViewById(R.id.tv_short_drama_more).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ShortDramaListActivity.class);
            intent.putExtra("typeId", 0);
            intent.putExtra("title", "短剧");
            startActivity(intent);
        });

        // The five requests run in parallel and may complete in any order; none reads another's
        // results.
        loadBanner();
        loadRecommend();
        loadTypeSections();
        loadDramas();
        loadNotice();
        return view;
    }

    private void openSearch() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // A blank or whitespace-only query opens search without the keyword extra.
        String keyword = etSearch.getText().toString().trim();
        if (!keyword.isEmpty()) {
            intent.putExtra("keyword", keyword);
        }
        startActivity(intent);
    }

    private void loadBanner() {
        RetrofitClient.getApiService().getSlideList().enqueue(new Callback<SlideResponse>() {
            @Override
            public void onResponse(Call<SlideResponse> call, Response<SlideResponse> response) {
                // Responses can arrive after the fragment is detached; without this return,
                // requireContext below would throw.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null) {
                    List<VideoItem> items = response.body().getData();
                    // Caps the banner at the configured count. With 8 slides and a limit of 5 the
                    // first 5 show; with 3 slides and a limit of 5 all 3 show.
                    int count = Math.min(items.size(), AppConfigManager.getInstance(requireContext()).getHomeBannerCount());
                    bannerList.clear();
                    bannerList.addAll(items.subList(0, count));
                    bannerAdapter.notifyDataSetChanged();
                }
            }

            // A failed request leaves the banner unchanged, which is empty on the first load.
            @Override
            public void onFailure(Call<SlideResponse> call, Throwable t) {
            }
        });
    }

    private void loadRecommend() {
        RetrofitClient.getApiService().getRecommendList().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null) {
                    List<VideoItem> items = response.body().getData();
                    // Same capping as the banner, using the recommend limit.
                    int count = Math.min(items.size(), AppConfigManager.getInstance(requireContext()).getHomeRecommendCount());
                    recommendList.clear();
                    recommendList.addAll(items.subList(0, count));
                    recommendAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
            }
        });
    }

    private void loadTypeSections() {
        // The response yields one home section per returned type, in the order the server lists
        // them.
        RetrofitClient.getApiService().getTypeList(1, 0).enqueue(new Callback<TypeResponse>() {
            @Override
            public void onResponse(Call<TypeResponse> call, Response<TypeResponse> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null) {
                    // Clears earlier sections so the container holds only those built from this
                    // response.
                    llContent.removeAllViews();
                    for (TypeItem type : response.body().getData()) {
                        addTypeSection(type);
                    }
                }
            }

            @Override
            public void onFailure(Call<TypeResponse> call, Throwable t) {
            }
        });
    }

    /**
     * 一个分类板块：标题、更多、6个视频
     */
    private void addTypeSection(TypeItem type) {
        // Inflated against llContent for its layout params but attached only by the addView call
        // below.
        View section = LayoutInflater.from(getContext()).inflate(R.layout.item_home_section, llContent, false);
        ((TextView) section.findViewById(R.id.tv_type_name)).setText(type.getName());
        section.findViewById(R.id.tv_more).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("typeId", type.getId());
            intent.putExtra("title", type.getName());
            startActivity(intent);
        });

        // Each section owns its list and adapter, and the callback below captures both, so
        // sections fill independently as their responses arrive.
        List<VideoItem> videos = new ArrayList<>();
        RecyclerView rv = section.findViewById(R.id.rv_videos);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rv.setNestedScrollingEnabled(false);
        VideoAdapter adapter = new VideoAdapter(getContext(), videos, this::onVideoClick);
        rv.setAdapter(adapter);
        // Added before its videos load, so sections keep type order even though their contents
        // arrive in any order.
        llContent.addView(section);

        RetrofitClient.getApiService().getVodByType(type.getId(), 1, 6).enqueue(new Callback<VideoListResponse>() {
            @Override
            public void onResponse(Call<VideoListResponse> call, Response<VideoListResponse> response) {
                if (!isAdded()) return;
                // A null at any level of the body, including a null items list, leaves this
                // section's grid empty.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null && response.body().getData().getItems() != null) {
                    videos.clear();
                    videos.addAll(response.body().getData().getItems());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<VideoListResponse> call, Throwable t) {
            }
        });
    }

    private void loadDramas() {
        // Requests short dramas ordered by vod_time descending; a successful result replaces
        // dramaList whole.
        RetrofitClient.getApiService().getDuanjuVodList(1, 6, 0, null, "vod_time", "DESC")
                .enqueue(new Callback<PageResponse<VideoItem>>() {
                    @Override
                    public void onResponse(Call<PageResponse<VideoItem>> call, Response<PageResponse<VideoItem>> response) {
                        if (!isAdded()) return;
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                                && response.body().getData() != null && response.body().getData().getItems() != null) {
                            dramaList.clear();
                            dramaList.addAll(response.body().getData().getItems());
                            dramaAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<PageResponse<VideoItem>> call, Throwable t) {
                    }
                });
    }

    private void loadNotice() {
        RetrofitClient.getApiService().getNotice().enqueue(new Callback<NoticeResponse>() {
            @Override
            public void onResponse(Call<NoticeResponse> call, Response<NoticeResponse> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    NoticeResponse.Notice notice = response.body().getData();
                    // Only a notice with non-empty content opens the dialog; a null notice or
                    // empty content shows nothing.
                    if (notice != null && notice.getContent() != null && !notice.getContent().isEmpty()) {
                        showNotice(notice);
                    }
                }
            }

            @Override
            public void onFailure(Call<NoticeResponse> call, Throwable t) {
            }
        });
    }

    private void showNotice(NoticeResponse.Notice notice) {
        // Inflated without a parent because the dialog hosts it through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_notice, null);
        ((TextView) view.findViewById(R.id.tv_notice_title)).setText(notice.getTitle());
        ((TextView) view.findViewById(R.id.tv_notice_content)).setText(notice.getContent());
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(view).create();
        // The dialog is created before this listener is set, so the lambda can capture it; the
        // close button sits inside the custom view.
        view.findViewById(R.id.tv_notice_btn).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Shared by the recommend grid, every category section and the banner; only the id travels in
     * the intent, under video_id.
     */
    private void onVideoClick(VideoItem video) {
        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }

    /**
     * Short-drama cards use the same video_id key but open the player screen.
     */
    private void onDramaClick(VideoItem video) {
        Intent intent = new Intent(getActivity(), ShortDramaPlayerActivity.class);
        intent.putExtra("video_id", video.getId());
        startActivity(intent);
    }

    /**
     * 轮播图适配器，每页一张封面
     */
    private class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each page is a bare ImageView filling the pager, so no layout file is inflated.
            ImageView iv = new ImageView(parent.getContext());
            iv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The dark grey background shows behind the image until Glide draws the cover, and
            // stays if the load fails.
            iv.setBackgroundColor(0xFF2A2A2A);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(iv) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            VideoItem item = bannerList.get(position);
            // Banner covers always use getImageUrl, never the short-drama variant, and set no
            // placeholder.
            Glide.with(holder.itemView).load(AppConfigManager.getImageUrl(item.getPic())).into((ImageView) holder.itemView);
            // Banner taps open the same detail screen as recommend cards.
            holder.itemView.setOnClickListener(v -> onVideoClick(item));
        }

        @Override
        public int getItemCount() {
            return bannerList.size();
        }
    }
}
