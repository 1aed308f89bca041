/*
 * Binds search results into item_search_result cards. Each card has a cover, an optional coloured
 * rank badge, a title, a type/year/area line, a shortened description, an episode label and a row
 * of actor avatars. When an item has no actor pictures, the adapter requests the video's detail in
 * the background and fills the row only if the holder still shows that video id. Tapping an avatar
 * opens a panel under the card with that actor's videos in a horizontal RecyclerView; tapping the
 * same actor again closes it. Tags on llActors and llActorVideos, plus a parent check on the
 * panel's list, let late network replies for recycled holders be dropped, and cover taps and
 * actor-video taps go to the same listener.
 */
package com.example.videoplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.videoplayer.AppConfigManager;
import com.example.videoplayer.R;
import com.example.videoplayer.model.ActorPic;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.network.RetrofitClient;

import java.util.List;

/**
 * 搜索结果列表适配器
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    /**
     * Held by reference: item count and binding read the caller's list directly.
     */
    private List<VideoItem> videoList;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Zero keeps the width from the layout; a positive value replaces it, in pixels, when each
     * view is created.
     */
    private int itemWidth = 0;
    /**
     * Only the four-argument boolean constructor sets this, and no constructor sets it together
     * with itemWidth.
     */
    private boolean showIndex = false;
    /**
     * ARGB badge backgrounds picked by position modulo the array length, so position 12 uses index
     * 2 and the colours repeat every ten rows.
     */
    private static final int[] INDEX_COLORS = {
        0xFFE53935, 0xFFFF6B35, 0xFFFFD600, 0xFF43A047, 0xFF1E88E5,
        0xFF8E24AA, 0xFF00BCD4, 0xFFFF7043, 0xFF5C6BC0, 0xFF26A69A
    };

    public interface OnItemClickListener {
        void onItemClick(VideoItem video);
    }

    public SearchResultAdapter(Context context, List<VideoItem> videoList, OnItemClickListener listener) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
    }

    public SearchResultAdapter(Context context, List<VideoItem> videoList,
            OnItemClickListener listener, boolean showIndex) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
        this.showIndex = showIndex;
    }

    public SearchResultAdapter(Context context, List<VideoItem> videoList,
            OnItemClickListener listener, int itemWidth) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
        this.itemWidth = itemWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false);
        // The view is inflated against the parent without attaching, so it already has layout
        // params whose width can be replaced here.
        if (itemWidth > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = itemWidth;
            view.setLayoutParams(params);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoItem video = videoList.get(position);

        // 加载封面
        String picUrl = video.getPic();
        // A null or empty picture sets the placeholder directly, so a recycled holder does not
        // keep the previous item's cover.
        if (picUrl != null && !picUrl.isEmpty()) {
            picUrl = AppConfigManager.getImageUrl(picUrl);
            Glide.with(context)
                    .load(picUrl)
                    .placeholder(R.drawable.ic_placeholder)
                    .into(holder.ivCover);
        } else {
            holder.ivCover.setImageResource(R.drawable.ic_placeholder);
        }

        // 排行角标
        if (showIndex) {
            // The badge number is 1-based: position 0 shows "1".
            holder.tvIndex.setVisibility(View.VISIBLE);
            holder.tvIndex.setText(String.valueOf(position + 1));
            int bgColor = INDEX_COLORS[position % INDEX_COLORS.length];
            holder.tvIndex.setBackgroundColor(bgColor);
        } else {
            holder.tvIndex.setVisibility(View.GONE);
        }

        // 片名
        holder.tvTitle.setText(video.getName());

        // 元信息：类型 · 年份 · 地区
        String info = "";
        // Example: type "Movie", year "2020" and empty area build "Movie · 2020 · ", and the
        // trailing separator is removed just below to give "Movie · 2020".
        if (video.getTypeName() != null) {
            info += video.getTypeName() + " · ";
        }
        if (video.getYear() != null && !video.getYear().isEmpty()) {
            info += video.getYear() + " · ";
        }
        if (video.getArea() != null && !video.getArea().isEmpty()) {
            info += video.getArea();
        }
        // Drops the three-character " · " left when the last present part was not the area.
        if (info.endsWith(" · ")) {
            info = info.substring(0, info.length() - 3);
        }
        // The line is capped at 50 characters plus "...", so it is at most 53 characters long.
        if (info.length() > 50) {
            info = info.substring(0, 50) + "...";
        }
        holder.tvInfo.setText(info);

        // 简介（限80字符）
        String description = video.getDescription();
        // Descriptions over 80 characters keep the first 80 plus "..."; a null or empty
        // description hides the view.
        if (description != null && !description.isEmpty()) {
            if (description.length() > 80) {
                description = description.substring(0, 80) + "...";
            }
            holder.tvRemark.setText(description);
            holder.tvRemark.setVisibility(View.VISIBLE);
        } else {
            holder.tvRemark.setVisibility(View.GONE);
        }

        // 集数标签（优先显示 state，其次 total，total 为 0 时显示类型）
        String episodeText = null;
        String state = video.getState();
        // State wins when it is non-empty; otherwise a total of 0 shows the type name, and any
        // other total shows, for example, "全24集" for 24.
        if (state != null && !state.isEmpty()) {
            episodeText = state;
        } else if (video.getTotal() == 0) {
            episodeText = video.getTypeName();
        } else {
            episodeText = "全" + video.getTotal() + "集";
        }
        holder.tvEpisodeCount.setText(episodeText);

        // 演员头像
        List<ActorPic> actorPics = video.getActorPics();
        // Clear actor views, the detail request's video tag and the actor's video panel from the
        // last bind before deciding which source to use, because the holder may be recycled.
        holder.llActors.removeAllViews();
        holder.llActors.setTag(null);
        holder.llActorVideos.setVisibility(View.GONE);
        holder.llActorVideos.removeAllViews();

        // Actor pictures from the list response are drawn at once; otherwise the row stays hidden
        // until the detail request returns some.
        if (actorPics != null && !actorPics.isEmpty()) {
            displayActorPics(holder, actorPics);
        } else {
            // 无 actorPics，先隐藏，后台从详情API加载
            holder.llActors.setVisibility(View.GONE);
            loadActorPicsFromDetail(holder, video);
        }

        // 点击封面跳转详情
        holder.ivCover.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * 显示演员头像列表
     */
    private void displayActorPics(ViewHolder holder, List<ActorPic> actorPics) {
        // Visibility is restored here because bind may have hidden the row, and the views are
        // cleared again because the detail callback can also call this method after bind.
        holder.llActors.setVisibility(View.VISIBLE);
        holder.llActors.removeAllViews();
        // Sizes in dp are converted to pixels with the screen density; at density 2.0 the icon is
        // 64 px and the margin 16 px.
        int iconSize = (int) (32 * context.getResources().getDisplayMetrics().density);
        int margin = (int) (8 * context.getResources().getDisplayMetrics().density);

        for (ActorPic actor : actorPics) {
            LinearLayout actorItem = new LinearLayout(context);
            actorItem.setOrientation(LinearLayout.VERTICAL);
            actorItem.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams actorParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // A right margin only, so the avatars sit in a row with a gap after each one.
            actorParams.setMargins(0, 0, margin, 0);
            actorItem.setLayoutParams(actorParams);

            ImageView actorImg = new ImageView(context);
            // Same 32 dp value as iconSize, used for the square image that circleCrop rounds.
            int imgSize = (int) (32 * context.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(imgSize, imgSize);
            actorImg.setLayoutParams(imgParams);
            actorImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String actorPicUrl = actor.getPic();
            if (actorPicUrl != null && !actorPicUrl.isEmpty()) {
                actorPicUrl = AppConfigManager.getImageUrl(actorPicUrl);
                // Glide crops the avatar to a circle; the avatar drawable shows while loading and
                // stands in when there is no picture.
                Glide.with(context)
                        .load(actorPicUrl)
                        .placeholder(R.drawable.ic_avatar)
                        .circleCrop()
                        .into(actorImg);
            } else {
                actorImg.setImageResource(R.drawable.ic_avatar);
            }
            actorItem.addView(actorImg);

            TextView actorName = new TextView(context);
            actorName.setText(actor.getName());
            actorName.setTextSize(10);
            actorName.setTextColor(context.getResources().getColor(R.color.text_secondary));
            actorName.setMaxLines(1);
            actorName.setSingleLine(true);
            actorName.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // The name is as wide as the icon plus the margin (40 dp) and ends with an ellipsis,
            // so long names do not widen the avatar column.
            ViewGroup.LayoutParams nameParams = new ViewGroup.LayoutParams(
                    iconSize + margin, ViewGroup.LayoutParams.WRAP_CONTENT);
            actorName.setLayoutParams(nameParams);
            actorName.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            actorItem.addView(actorName);

            // 点击演员头像 → 展开/收起相关视频列表
            // Clicking the same actor again collapses the panel; see showActorVideos.
            actorItem.setOnClickListener(v -> showActorVideos(holder, actor.getName()));

            // Avatars are added in the order of the actorPics list.
            holder.llActors.addView(actorItem);
        }
    }

    /**
     * 显示演员相关视频（横向滑动）
     */
    private void showActorVideos(ViewHolder holder, String actorName) {
        // 使用 item 底部的水平 RecyclerView 展示相关视频
        // 布局中需要有一个 llActorVideos 容器
        if (holder.llActorVideos == null) {
            // Returns without doing anything when the inflated layout has no ll_actor_videos
            // container, since findViewById then left the field null.
            return;
        }

        // 如果已经展示了同一演员的视频，点击收起
        if (holder.llActorVideos.getVisibility() == View.VISIBLE
                && actorName.equals(holder.llActorVideos.getTag())) {
            // Only hides the panel; a later tap on the same actor finds it gone and goes on to
            // rebuild it and request the videos again.
            holder.llActorVideos.setVisibility(View.GONE);
            return;
        }

        // 显示并加载
        holder.llActorVideos.setVisibility(View.VISIBLE);
        // The actor name is the tag the toggle check above compares against.
        holder.llActorVideos.setTag(actorName);
        // Clearing the panel also detaches any list from an earlier tap, so that list's pending
        // reply fails its parent check and is dropped.
        holder.llActorVideos.removeAllViews();

        // 标题
        TextView hint = new TextView(context);
        hint.setText(actorName + " 的相关视频");
        hint.setTextSize(13);
        hint.setTextColor(context.getResources().getColor(R.color.text_primary));
        hint.setGravity(android.view.Gravity.START);
        // Padding values here are raw pixels, not dp.
        hint.setPadding(0, 8, 0, 4);
        holder.llActorVideos.addView(hint);

        // 横向 RecyclerView
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(
                context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));
        // At density 3.0 the cover is 270×360 px and the info strip 60 px, so the list is 360 + 60
        // + 10 = 430 px tall.
        int coverWidth = (int) (90 * context.getResources().getDisplayMetrics().density);
        int coverHeight = (int) (120 * context.getResources().getDisplayMetrics().density);
        int infoHeight = (int) (20 * context.getResources().getDisplayMetrics().density);
        rv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                coverHeight + infoHeight + 10));
        // The list is added empty; its adapter is set only when the actor request succeeds, with
        // arguments 1 and 9.
        holder.llActorVideos.addView(rv);

        // 加载演员视频
        RetrofitClient.getApiService().getVodByActor(actorName, 1, 9)
                .enqueue(new retrofit2.Callback<com.example.videoplayer.model.VideoListResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.example.videoplayer.model.VideoListResponse> call,
                            retrofit2.Response<com.example.videoplayer.model.VideoListResponse> response) {
                        // A rebind or a later actor tap has removed this request's list: drop it.
                        if (rv.getParent() != holder.llActorVideos) return;
                        // Any failure, such as an unsuccessful HTTP response, a missing body, a
                        // body code other than 200 or missing or empty items, ends in the same
                        // empty message.
                        if (!response.isSuccessful() || response.body() == null
                                || response.body().getCode() != 200
                                || response.body().getData() == null
                                || response.body().getData().getItems() == null
                                || response.body().getData().getItems().isEmpty()) {
                            // 加载失败或无数据，显示暂无
                            TextView empty = new TextView(context);
                            empty.setText("暂无相关视频");
                            empty.setTextSize(12);
                            empty.setTextColor(context.getResources().getColor(R.color.text_secondary));
                            empty.setPadding(0, 8, 0, 8);
                            // Removing all views drops the heading and the list too; the tag still
                            // holds the actor name, so tapping the same actor again hides the
                            // message.
                            holder.llActorVideos.removeAllViews();
                            holder.llActorVideos.addView(empty);
                            return;
                        }

                        // Captured by the inner adapter below, which reads it for both count and
                        // binding.
                        List<VideoItem> actorVideos = response.body().getData().getItems();
                        // A one-off adapter that builds each card in code, so no layout resource
                        // is needed for the panel.
                        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                            @Override
                            public RecyclerView.ViewHolder onCreateViewHolder(
                                    ViewGroup parent, int viewType) {
                                // Each card is coverWidth wide with 6 dp of right padding as the
                                // gap between cards.
                                LinearLayout item = new LinearLayout(context);
                                item.setOrientation(LinearLayout.VERTICAL);
                                ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(
                                        coverWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                                item.setLayoutParams(itemParams);
                                item.setPadding(0, 0, (int) (6 * context.getResources().getDisplayMetrics().density), 0);

                                // 封面区域（包含评分、更新标签的 FrameLayout 叠加层）
                                android.widget.FrameLayout coverLayer = new android.widget.FrameLayout(context);
                                LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverWidth, coverHeight);
                                coverLayer.setLayoutParams(coverParams);
                                coverLayer.setBackgroundResource(R.drawable.bg_cover_round);
                                // Clips the cover and its labels to the outline of the rounded
                                // background.
                                coverLayer.setClipToOutline(true);

                                ImageView img = new ImageView(context);
                                // Ids are set so that bind can find these views again: iv_cover
                                // for the image, and the framework's text1 and text2 for the
                                // rating and update labels.
                                img.setId(R.id.iv_cover);
                                android.widget.FrameLayout.LayoutParams imgParams = new android.widget.FrameLayout.LayoutParams(coverWidth, coverHeight);
                                img.setLayoutParams(imgParams);
                                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                coverLayer.addView(img);

                                // 评分标签（左上角）
                                TextView ratingTv = new TextView(context);
                                android.widget.FrameLayout.LayoutParams ratingParams = new android.widget.FrameLayout.LayoutParams(
                                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                                        android.view.Gravity.TOP | android.view.Gravity.START);
                                ratingTv.setLayoutParams(ratingParams);
                                ratingTv.setTextSize(10);
                                ratingTv.setTextColor(0xFFFFFFFF);
                                ratingTv.setBackgroundColor(0xCC4CAF50);
                                ratingTv.setPadding(4, 2, 4, 2);
                                ratingTv.setId(android.R.id.text1);
                                coverLayer.addView(ratingTv);

                                // 更新状态标签（右下角）
                                TextView updateTv = new TextView(context);
                                android.widget.FrameLayout.LayoutParams updateParams = new android.widget.FrameLayout.LayoutParams(
                                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                                        android.view.Gravity.BOTTOM | android.view.Gravity.END);
                                updateTv.setLayoutParams(updateParams);
                                updateTv.setTextSize(10);
                                updateTv.setTextColor(0xFFFFFFFF);
                                updateTv.setBackgroundColor(0xCC000000);
                                updateTv.setPadding(4, 2, 4, 2);
                                updateTv.setId(android.R.id.text2);
                                coverLayer.addView(updateTv);

                                item.addView(coverLayer);

                                // 标题（单行）
                                TextView title = new TextView(context);
                                ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(
                                        coverWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                                title.setLayoutParams(titleParams);
                                title.setTextSize(11);
                                title.setTextColor(context.getResources().getColor(R.color.text_primary));
                                title.setMaxLines(1);
                                title.setSingleLine(true);
                                title.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                item.addView(title);

                                // RecyclerView.ViewHolder is abstract, so an empty anonymous
                                // subclass wraps the built view.
                                return new RecyclerView.ViewHolder(item) {};
                            }

                            @Override
                            public void onBindViewHolder(
                                    RecyclerView.ViewHolder videoHolder, int position) {
                                // The cards are reused as the list scrolls, so every label below
                                // is set or hidden on each bind.
                                VideoItem video = actorVideos.get(position);
                                LinearLayout item = (LinearLayout) videoHolder.itemView;
                                ImageView img = item.findViewById(R.id.iv_cover);
                                String pic = video.getPic();
                                // With no picture the placeholder replaces the last cover a
                                // recycled card showed.
                                if (pic != null && !pic.isEmpty()) {
                                    pic = AppConfigManager.getImageUrl(pic);
                                    Glide.with(context).load(pic)
                                            .placeholder(R.drawable.ic_placeholder).into(img);
                                } else {
                                    img.setImageResource(R.drawable.ic_placeholder);
                                }
                                // 评分标签（左上角）
                                TextView ratingTv = item.findViewById(android.R.id.text1);
                                String score = video.getScore();
                                // A null or empty score hides the rating label.
                                if (score != null && !score.isEmpty()) {
                                    ratingTv.setText(score);
                                    ratingTv.setVisibility(View.VISIBLE);
                                } else {
                                    ratingTv.setVisibility(View.GONE);
                                }
                                // 更新状态标签（右下角）
                                TextView updateTv = item.findViewById(android.R.id.text2);
                                // State comes first, then "全N集" when total is above 0 (12 gives
                                // "全12集"), and otherwise the type name; every branch sets text, so
                                // the label is always visible.
                                String state = video.getState();
                                if (state != null && !state.isEmpty()) {
                                    updateTv.setText(state);
                                } else if (video.getTotal() > 0) {
                                    updateTv.setText("全" + video.getTotal() + "集");
                                } else {
                                    updateTv.setText(video.getTypeName());
                                }
                                updateTv.setVisibility(View.VISIBLE);
                                // Index 1 is the title because the cover layer was added to the
                                // card first.
                                TextView title = (TextView) item.getChildAt(1); // title
                                title.setText(video.getName());
                                // Taps on a related video go to the same listener as cover taps in
                                // the main list.
                                item.setOnClickListener(v -> {
                                    if (listener != null) listener.onItemClick(video);
                                });
                            }

                            @Override
                            public int getItemCount() {
                                return actorVideos.size();
                            }
                        });
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.example.videoplayer.model.VideoListResponse> call,
                            Throwable t) {
                        // The same stale-list check as in onResponse; on failure the whole panel
                        // is replaced by a single error message.
                        if (rv.getParent() != holder.llActorVideos) return;
                        TextView err = new TextView(context);
                        err.setText("加载失败");
                        err.setTextSize(12);
                        err.setTextColor(context.getResources().getColor(R.color.text_secondary));
                        holder.llActorVideos.removeAllViews();
                        holder.llActorVideos.addView(err);
                    }
                });
    }

    /**
     * 从详情API加载演员头像（当列表API未返回时）
     */
    private void loadActorPicsFromDetail(ViewHolder holder, VideoItem video) {
        int vodId = video.getId();
        // A non-positive id makes no request, so the actor row stays hidden.
        if (vodId <= 0) return;

        // The boxed id marks which video this holder is waiting for; a rebind clears it to null or
        // sets another id, and the reply below is then ignored.
        holder.llActors.setTag(vodId);
        RetrofitClient.getApiService().getVideoDetail(vodId)
                .enqueue(new retrofit2.Callback<com.example.videoplayer.model.VideoDetailResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.example.videoplayer.model.VideoDetailResponse> call,
                            retrofit2.Response<com.example.videoplayer.model.VideoDetailResponse> response) {
                        // HTTP errors, empty bodies, missing detail data and empty actor lists
                        // leave the row hidden without a message.
                        if (!response.isSuccessful() || response.body() == null) return;
                        VideoItem detail = response.body().getData();
                        if (detail == null) return;

                        List<ActorPic> actorPics = detail.getActorPics();
                        if (actorPics == null || actorPics.isEmpty()) return;

                        Object tag = holder.llActors.getTag();
                        // The int vodId is boxed for equals, so it matches the Integer stored in
                        // the tag only when the ids are the same.
                        if (tag != null && tag.equals(vodId)) {
                            displayActorPics(holder, actorPics);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.example.videoplayer.model.VideoDetailResponse> call,
                            Throwable t) {
                        // 静默失败
                    }
                });
    }

    /**
     * Views are looked up once per inflated item; ll_actor_videos may be absent, which
     * showActorVideos allows for.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvIndex;
        TextView tvTitle;
        TextView tvInfo;
        TextView tvRemark;
        LinearLayout llActors;
        LinearLayout llActorVideos;
        TextView tvEpisodeCount;

        public ViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvIndex = itemView.findViewById(R.id.tv_index);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvInfo = itemView.findViewById(R.id.tv_info);
            tvRemark = itemView.findViewById(R.id.tv_remark);
            llActors = itemView.findViewById(R.id.ll_actors);
            llActorVideos = itemView.findViewById(R.id.ll_actor_videos);
            tvEpisodeCount = itemView.findViewById(R.id.tv_episode_count);
        }
    }
}
