package com.example.videoplayer.model;

import java.util.List;

/**
 * 明星列表响应
 */
public class StarResponse {
    private int code;
    private String msg;
    private List<Star> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<Star> getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
