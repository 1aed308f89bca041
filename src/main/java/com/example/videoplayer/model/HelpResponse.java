/*
 * Wraps a single help article as data. The nested HelpArticle holds an id, title and content, and
 * it is also the element type of HelpListResponse.
 */
package com.example.videoplayer.model;

/**
 * 帮助详情响应
 */
public class HelpResponse extends BaseResponse {
    private HelpArticle data;

    public HelpArticle getData() {
        return data;
    }

    /**
     * 帮助文章
     */
    public static class HelpArticle {
        private int id;
        private String title;
        private String content;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
