/*
 * Wraps one short-drama VideoItem as the data of a response.
 */
package com.example.videoplayer.model;

/**
 * 短剧详情响应
 */
public class DuanjuVideoResponse extends BaseResponse {
    private VideoItem data;

    public VideoItem getData() {
        return data;
    }
}
