/*
 * Unwraps the nested list so callers get the specials directly. getData returns null when data is
 * absent.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 专题响应，data 为 {list: [...]}，getData() 返回其中的列表
 */
public class SpecialResponse extends BaseResponse {
    private ListData data;

    public List<Special> getData() {
        return data != null ? data.list : null;
    }

    private static class ListData {
        private List<Special> list;
    }
}
