/*
 * Holds one video's fields as a plain data object: names, several image addresses, the encoded
 * play sources with their player codes, descriptive text and two counters. Getters hand back the
 * stored values unchanged, so no getter splits playUrl or playBs by the separators in the class
 * comment. Only id, name, pic, playUrl, playBs, typeName and blurb have setters; every other field
 * can be read through this class but not written by its methods.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 视频条目（影视与短剧共用）
 * playUrl: 播放源之间以 "$$$" 分隔，剧集之间以 "#" 分隔，每集为 "名称$地址"
 * playBs: 各播放源的播放器代码，以 "$$$" 分隔
 */
public class VideoItem {
    private int id;
    private String name;
    private String pic;
    private String thumb;
    private String coverUrl;
    private String videoUrl;
    /**
     * Raw, undivided string: for example "a$u1#b$u2$$$a$u3" holds two sources, the first with
     * episodes a and b and the second with only a.
     */
    private String playUrl;
    /**
     * Split by "$$$" like playUrl, so the code at position i belongs to playUrl's source at
     * position i.
     */
    private String playBs;
    private String typeName;
    private String blurb;
    private String content;
    private String description;
    private String className;
    private String actor;
    private String area;
    private String year;
    private String score;
    private String serial;
    private String state;
    private String remarks;
    /**
     * Primitive counters: when never set they read as 0, not null.
     */
    private int hits;
    private int total;
    private List<ActorPic> actorPics;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getThumb() {
        return thumb;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getPlayBs() {
        return playBs;
    }

    public void setPlayBs(String playBs) {
        this.playBs = playBs;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getBlurb() {
        return blurb;
    }

    public void setBlurb(String blurb) {
        this.blurb = blurb;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getClassName() {
        return className;
    }

    public String getActor() {
        return actor;
    }

    public String getArea() {
        return area;
    }

    public String getYear() {
        return year;
    }

    public String getScore() {
        return score;
    }

    public String getSerial() {
        return serial;
    }

    public String getState() {
        return state;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getHits() {
        return hits;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the stored list itself, which may be null; a change made through the returned list
     * changes this item.
     */
    public List<ActorPic> getActorPics() {
        return actorPics;
    }
}
