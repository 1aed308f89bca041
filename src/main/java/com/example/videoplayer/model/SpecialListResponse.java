/*
 * Wraps SpecialData, whose list holds the specials.
 */
package com.example.videoplayer.model;

/**
 * 专题列表响应，data 为 {list: [...]}
 */
public class SpecialListResponse extends BaseResponse {
    private SpecialData data;

    public SpecialData getData() {
        return data;
    }
}
