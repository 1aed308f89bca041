/*
 * Holds one special as read from JSON, with a getter and setter for every field. getTitle,
 * getCoverUrl and getDescription return name, pic and blurb under second names, so either accessor
 * reads the same field. SpecialItem extends this class to add a video count.
 */
package com.example.videoplayer.model;

/**
 * 专题（与 SpecialItem 读取相同的 JSON）
 */
public class Special {
    private int id;
    private String name;
    private String sub;
    private String pic;
    private String blurb;
    private int type;
    private int level;
    private int hits;
    /**
     * The score is kept as a string, not a number.
     */
    private String score;
    private long time;

    /**
     * Leaves every field at its default, so parsing or setters can fill it.
     */
    public Special() {
    }

    /**
     * Sets only id, name and pic; the other strings stay null and the numbers stay zero.
     */
    public Special(int id, String name, String pic) {
        this.id = id;
        this.name = name;
        this.pic = pic;
    }

    public String getTitle() {
        return name;
    }

    public String getCoverUrl() {
        return pic;
    }

    public String getDescription() {
        return blurb;
    }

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

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getBlurb() {
        return blurb;
    }

    public void setBlurb(String blurb) {
        this.blurb = blurb;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
