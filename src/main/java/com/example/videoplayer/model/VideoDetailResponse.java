/*
 * Adds one VideoItem payload, returned by getData, to BaseResponse.
 */
package com.example.videoplayer.model;

/**
 * 视频详情响应
 */
public class VideoDetailResponse extends BaseResponse {
    private VideoItem data;

    public VideoItem getData() {
        return data;
    }
}
