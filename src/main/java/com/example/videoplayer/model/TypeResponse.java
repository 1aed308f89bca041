/*
 * Wraps the TypeItem list that drives HomeFragment's category sections.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 分类列表响应
 */
public class TypeResponse extends BaseResponse {
    private List<TypeItem> data;

    public List<TypeItem> getData() {
        return data;
    }
}
