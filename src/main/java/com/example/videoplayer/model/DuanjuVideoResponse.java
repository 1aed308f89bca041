package com.example.videoplayer.model;

/**
 * 短剧详情响应
 */
public class DuanjuVideoResponse {
    private int code;
    private String msg;
    private VideoItem data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public VideoItem getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
