package com.example.videoplayer.model;

/**
 * 专题列表响应，data 为 {list: [...]}
 */
public class SpecialListResponse {
    private int code;
    private String msg;
    private SpecialData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public SpecialData getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
