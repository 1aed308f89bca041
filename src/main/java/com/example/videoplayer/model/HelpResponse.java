package com.example.videoplayer.model;

/**
 * 帮助详情响应
 */
public class HelpResponse {
    private int code;
    private String msg;
    private HelpArticle data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public HelpArticle getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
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
