package com.example.videoplayer.model;

/**
 * 版本信息响应
 */
public class VersionResponse {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
