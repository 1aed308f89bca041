package com.example.videoplayer.model;

import java.util.List;

/**
 * 推荐列表响应
 */
public class RecommendResponse {
    private int code;
    private String msg;
    private List<VideoItem> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<VideoItem> getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
