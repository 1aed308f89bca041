package com.example.videoplayer.model;

import java.util.List;

/**
 * 帮助列表响应
 */
public class HelpListResponse {
    private int code;
    private String msg;
    private List<HelpResponse.HelpArticle> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<HelpResponse.HelpArticle> getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
