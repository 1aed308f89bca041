package com.example.videoplayer.model;

import com.google.gson.JsonObject;

/**
 * 应用配置响应
 */
public class AppConfigResponse {
    private int code;
    private String msg;
    private JsonObject data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JsonObject getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
