/*
 * Wraps a list of help articles, reusing the article type nested in HelpResponse.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 帮助列表响应
 */
public class HelpListResponse extends BaseResponse {
    private List<HelpResponse.HelpArticle> data;

    public List<HelpResponse.HelpArticle> getData() {
        return data;
    }
}
