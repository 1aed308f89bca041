package com.example.videoplayer.model;

import java.util.List;

/**
 * 分类列表响应
 */
public class TypeResponse {
    private int code;
    private String msg;
    private List<TypeItem> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<TypeItem> getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
