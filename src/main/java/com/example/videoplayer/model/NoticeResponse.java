package com.example.videoplayer.model;

/**
 * 公告响应
 */
public class NoticeResponse {
    private int code;
    private String msg;
    private Notice data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Notice getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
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
