/*
 * Wraps a special's header fields and its VideoItem list. The nested SpecialData shares its simple
 * name with the top-level SpecialData class but has different fields, so imports must choose the
 * right one.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 专题视频列表响应
 */
public class SpecialVideosResponse extends BaseResponse {
    private SpecialData data;

    public SpecialData getData() {
        return data;
    }

    /**
     * 专题信息与视频列表
     */
    public static class SpecialData {
        private String ztname;
        private String sub;
        private String pic;
        private String score;
        private int vodCount;
        private List<VideoItem> list;

        public String getZtname() {
            return ztname;
        }

        public String getSub() {
            return sub;
        }

        public String getPic() {
            return pic;
        }

        public String getScore() {
            return score;
        }

        public int getVodCount() {
            return vodCount;
        }

        /**
         * The special's videos, as VideoItem entries.
         */
        public List<VideoItem> getList() {
            return list;
        }
    }
}
