/*
 * Wraps a list of NavItem entries as the response data.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 导航列表响应
 */
public class NavResponse extends BaseResponse {
    private List<NavItem> data;

    public List<NavItem> getData() {
        return data;
    }
}
