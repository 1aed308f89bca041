/*
 * Carries one notice with a title and content. HomeFragment shows it in a dialog only when the
 * content is non-empty.
 */
package com.example.videoplayer.model;

/**
 * 公告响应
 */
public class NoticeResponse extends BaseResponse {
    private Notice data;

    public Notice getData() {
        return data;
    }

    /**
     * 公告
     */
    public static class Notice {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
