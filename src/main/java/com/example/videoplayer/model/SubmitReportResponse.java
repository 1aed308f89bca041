package com.example.videoplayer.model;

/**
 * 举报提交响应
 */
public class SubmitReportResponse {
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
