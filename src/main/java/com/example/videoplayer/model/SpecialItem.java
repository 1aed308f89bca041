package com.example.videoplayer.model;

/**
 * 专题列表条目
 */
public class SpecialItem {
    private int id;
    private String name;
    private String sub;
    private String pic;
    private String blurb;
    private int type;
    private int level;
    private int hits;
    private String score;
    private long time;
    private int vodCount;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSub() {
        return sub;
    }

    public String getPic() {
        return pic;
    }

    public String getBlurb() {
        return blurb;
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public int getHits() {
        return hits;
    }

    public String getScore() {
        return score;
    }

    public long getTime() {
        return time;
    }

    public int getVodCount() {
        return vodCount;
    }
}
