/*
 * Generic paged envelope whose data holds an item list plus page and pages counters. HomeFragment
 * null-checks both data and items before using them.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 分页响应，data 为 {items, page, pages}
 */
public class PageResponse<T> extends BaseResponse {
    private PageData<T> data;

    public PageData<T> getData() {
        return data;
    }

    /**
     * 分页数据
     */
    public static class PageData<T> {
        private List<T> items;
        private int page;
        private int pages;

        public List<T> getItems() {
            return items;
        }

        public int getPage() {
            return page;
        }

        public int getPages() {
            return pages;
        }
    }
}
