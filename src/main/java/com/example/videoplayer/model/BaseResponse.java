/*
 * Shared code and message fields for responses; isSuccess is true only when code equals 200.
 */
package com.example.videoplayer.model;

/**
 * 接口响应的公共部分：code 为 200 表示成功
 */
public class BaseResponse {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
