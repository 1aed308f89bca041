/*
 * Wraps the banner VideoItem list that HomeFragment caps and shows.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 轮播图响应
 */
public class SlideResponse extends BaseResponse {
    private List<VideoItem> data;

    public List<VideoItem> getData() {
        return data;
    }
}
