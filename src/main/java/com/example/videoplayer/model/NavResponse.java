package com.example.videoplayer.model;

import java.util.List;

/**
 * 导航列表响应
 */
public class NavResponse {
    private int code;
    private String msg;
    private List<NavItem> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<NavItem> getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
