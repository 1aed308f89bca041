/*
 * Declares the Retrofit endpoints the app calls. Each method returns an unexecuted Call that the
 * caller must execute or enqueue, against the base URL RetrofitClient built the proxy with. Paths
 * have no leading slash, so they append to that base URL: the main catalogue lives under api/ and
 * short-drama data under duanju/api/. Several methods hit the same path, such as api/vod,
 * api/specials or api/navigation, and differ only in the query parameters they send and the model
 * Gson fills from the reply. Primitive int parameters are always sent, while Retrofit drops a null
 * Integer or String query value, so those act as optional filters.
 */
package com.example.videoplayer.network;

import com.example.videoplayer.model.AdResponse;
import com.example.videoplayer.model.AppConfigResponse;
import com.example.videoplayer.model.DuanjuVideoResponse;
import com.example.videoplayer.model.HelpListResponse;
import com.example.videoplayer.model.HelpResponse;
import com.example.videoplayer.model.NavResponse;
import com.example.videoplayer.model.NoticeResponse;
import com.example.videoplayer.model.PageResponse;
import com.example.videoplayer.model.RecommendResponse;
import com.example.videoplayer.model.SlideResponse;
import com.example.videoplayer.model.SpecialListResponse;
import com.example.videoplayer.model.SpecialResponse;
import com.example.videoplayer.model.SpecialVideosResponse;
import com.example.videoplayer.model.StarResponse;
import com.example.videoplayer.model.SubmitReportResponse;
import com.example.videoplayer.model.TypeResponse;
import com.example.videoplayer.model.VersionResponse;
import com.example.videoplayer.model.VideoDetailResponse;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.model.VideoListResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * API接口定义
 */
public interface ApiService {
    
    /**
     * 获取轮播图列表
     */
    @GET("api/slide")
    Call<SlideResponse> getSlideList();
    
    /**
     * 获取公告
     */
    @GET("api/notification")
    Call<NoticeResponse> getNotice();
    
    /**
     * 获取推荐列表
     */
    @GET("api/recommend")
    Call<RecommendResponse> getRecommendList();
    
    /**
     * 获取导航分类列表
     */
    @GET("api/navigation")
    Call<NavResponse> getNavigationList(@Query("type") int type);
    
    /**
     * 获取底部导航列表
     */
    @GET("api/navigation")
    Call<NavResponse> getBottomNavigationList(@Query("type") int type);
    
    /**
     * 获取分类列表
     * @param mid 主分类ID
     * @param pid 父分类ID
     */
    @GET("api/type")
    Call<TypeResponse> getTypeList(@Query("mid") int mid, @Query("pid") int pid);
    
    /**
     * 获取视频列表（支持更多筛选参数）
     */
    @GET("api/vod")
    Call<PageResponse<VideoItem>> getVodList(
        @Query("page") int page,
        @Query("limit") int limit,
        @Query("type") int typeId,
        @Query("level") Integer level,
        @Query("by") String orderBy,
        @Query("sort") String sortOrder,
        @Query("letter") String letter,
        @Query("year") String year,
        @Query("area") String area
    );
    
    /**
     * 按类型获取视频列表
     */
    @GET("api/vod")
    Call<VideoListResponse> getVodByType(@Query("type") int typeId, @Query("page") int page, @Query("limit") int limit);
    
    /**
     * 按演员获取视频列表
     */
    @GET("api/vod")
    Call<VideoListResponse> getVodByActor(@Query("actor") String actor, @Query("page") int page, @Query("limit") int limit);
    
    /**
     * 按演员和类型获取视频列表
     */
    @GET("api/vod")
    Call<VideoListResponse> getVodByActorAndType(@Query("actor") String actor, @Query("type") int typeId, @Query("page") int page, @Query("limit") int limit);
    
    /**
     * 搜索视频
     * @param wd 搜索关键词
     * @param page 页码
     * @param limit 每页数量
     */
    @GET("api/vod")
    Call<PageResponse<VideoItem>> searchVod(
        @Query("wd") String wd,
        @Query("page") int page,
        @Query("limit") int limit
    );
    
    /**
     * 获取视频详情
     */
    @GET("api/video/{id}")
    Call<VideoDetailResponse> getVideoDetail(@Path("id") int vodId);
    
    /**
     * 获取专题列表
     */
    @GET("api/specials")
    Call<SpecialResponse> getSpecialList(@Query("limit") int limit);

    /**
     * Sends the same request as the overload above but without the limit parameter, so the server
     * decides how many specials come back. The reply is still read into SpecialResponse.
     * getSpecialsByTopicType, getSpecialsByPage, getSpecials and getSpecialsByLevel read the same
     * path into SpecialListResponse instead, so the caller must pick the method whose model
     * matches the body it expects.
     */
    @GET("api/specials")
    Call<SpecialResponse> getSpecialList();
    
    /**
     * 按专题类型获取专题列表
     * @param topicType 专题类型
     */
    @GET("api/specials")
    Call<SpecialListResponse> getSpecialsByTopicType(@Query("topic_type") String topicType);
    
    /**
     * 按分页获取专题列表
     * @param page 页码
     * @param limit 每页数量
     */
    @GET("api/specials")
    Call<SpecialListResponse> getSpecialsByPage(@Query("page") int page, @Query("limit") int limit);

    /**
     * Builds exactly the same URL as getSpecialList(int): for example, limit 6 gives
     * api/specials?limit=6. It differs only in parsing the body into SpecialListResponse instead
     * of SpecialResponse. Gson leaves any field that the chosen model declares but the body lacks
     * at its default value, so switching between the two changes what the caller can read.
     */
    @GET("api/specials")
    Call<SpecialListResponse> getSpecials(@Query("limit") int limit);

    /**
     * 获取专题详情
     */
    @GET("api/special/{id}")
    Call<SpecialResponse> getSpecialDetail(@Path("id") int specialId);

    /**
     * 获取明星列表
     */
    @GET("api/stars")
    Call<StarResponse> getStarList();

    /**
     * 获取明星详情
     */
    @GET("api/star/{id}")
    Call<StarResponse> getStarDetail(@Path("id") int starId);

    /**
     * 获取明星主演作品列表
     */
    @GET("api/star/{id}/works")
    Call<PageResponse<VideoItem>> getStarWorks(@Path("id") int starId);

    /**
     * 获取帮助列表
     */
    @GET("api/help")
    Call<HelpListResponse> getHelpList();

    /**
     * 获取帮助详情
     */
    @GET("api/help/{id}")
    Call<HelpResponse> getHelpDetail(@Path("id") int helpId);

    /**
     * 提交举报信息
     */
    @FormUrlEncoded
    @POST("api/baocuo")
    Call<SubmitReportResponse> submitReport(
        @Field("type") String type,
        @Field("vod_id") int vodId,
        @Field("vod_name") String vodName,
        @Field("remark") String remark,
        @Field("from") String from
    );
    
    /**
     * 获取专题视频列表
     */
    @GET("api/special/{id}/videos")
    Call<SpecialVideosResponse> getSpecialVideos(@Path("id") int specialId, @Query("limit") int limit);
    
    /**
     * 获取专题视频列表（带分页参数）
     */
    @GET("api/special/{id}/videos")
    Call<SpecialVideosResponse> getSpecialVideosByPage(@Path("id") int specialId, @Query("page") int page, @Query("limit") int limit);
    
    /**
     * 按专题等级获取专题列表
     * @param level 专题等级
     * @param limit 数量限制
     */
    @GET("api/specials")
    Call<SpecialListResponse> getSpecialsByLevel(@Query("level") int level, @Query("limit") int limit);
    
    /**
     * 获取应用配置信息
     */
    @GET("api/config")
    Call<AppConfigResponse> getAppConfig();
    
    /**
     * 获取版本信息
     */
    @GET("api/version")
    Call<VersionResponse> getVersionInfo();
    
    /**
     * 获取对应广告ID的广告
     * @param adId 广告ID
     */
    @GET("api/gg/{id}")
    Call<AdResponse> getAdList(@Path("id") int adId);
    
    // ========== 短剧相关接口 ==========
    
    /**
     * 获取短剧分类列表
     */
    @GET("duanju/api/type")
    Call<TypeResponse> getDuanjuTypeList(@Query("pid") int pid);
    
    /**
     * 获取短剧视频列表
     */
    @GET("duanju/api/vod")
    Call<PageResponse<VideoItem>> getDuanjuVodList(
        @Query("page") int page,
        @Query("limit") int limit,
        @Query("type") int typeId,
        @Query("class") String className,
        @Query("by") String orderBy,
        @Query("sort") String sortOrder
    );
    
    /**
     * 获取短剧视频详情
     */
    @GET("duanju/api/video/{id}")
    Call<DuanjuVideoResponse> getDuanjuVideoDetail(@Path("id") int vodId);
    
    /**
     * 搜索短剧视频
     */
    @GET("duanju/api/vod")
    Call<PageResponse<VideoItem>> searchDuanjuVod(
        @Query("wd") String wd,  // 搜索关键词
        @Query("page") int page,
        @Query("limit") int limit
    );
    
    /**
     * 获取短剧首页数据
     */
    @GET("duanju/api/vods")
    Call<PageResponse<VideoItem>> getDuanjuHomeList(
        @Query("limit") int limit,  // 数量限制
        @Query("page") int page,    // 页码
        @Query("by") String by      // 排序字段
    );
    
    /**
     * 按等级获取短剧视频列表
     */
    @GET("duanju/api/vod")
    Call<PageResponse<VideoItem>> getDuanjuVodByLevel(
        @Query("limit") int limit,  // 每页数量
        @Query("page") int page,    // 页码
        @Query("level") int level   // 等级筛选
    );
    
    /**
     * 获取短剧推荐列表
     */
    @GET("duanju/api/vod")
    Call<PageResponse<VideoItem>> getDuanjuRecommendList(
        @Query("page") int page,    // 页码
        @Query("limit") int limit,  // 每页数量
        @Query("sort") String sort  // 推荐筛选
    );
}
