/*
 * Adds a video count to the fields inherited from Special.
 */
package com.example.videoplayer.model;

/**
 * 专题列表条目：专题的字段加上视频数
 */
public class SpecialItem extends Special {
    private int vodCount;

    public int getVodCount() {
        return vodCount;
    }
}
