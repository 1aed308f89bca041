/*
 * Wraps a list of Star entries as the response data.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 明星列表响应
 */
public class StarResponse extends BaseResponse {
    private List<Star> data;

    public List<Star> getData() {
        return data;
    }
}
