/*
 * Wraps the recommended VideoItem list that HomeFragment caps and shows.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 推荐列表响应
 */
public class RecommendResponse extends BaseResponse {
    private List<VideoItem> data;

    public List<VideoItem> getData() {
        return data;
    }
}
