package com.example.videoplayer.model;

import java.util.List;

/**
 * 专题响应，data 为 {list: [...]}，getData() 返回其中的列表
 */
public class SpecialResponse {
    private int code;
    private String msg;
    private ListData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<Special> getData() {
        return data != null ? data.list : null;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    private static class ListData {
        private List<Special> list;
    }
}
