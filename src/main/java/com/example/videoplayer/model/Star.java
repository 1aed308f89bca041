/*
 * Describes a star with id, name, avatar URL, birthday, nationality and introduction, all
 * read-only through getters. Birthday is kept as text. StarResponse carries a list of these.
 */
package com.example.videoplayer.model;

/**
 * 明星
 */
public class Star {
    private int id;
    private String name;
    private String avatarUrl;
    private String birthday;
    private String nationality;
    private String introduction;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNationality() {
        return nationality;
    }

    public String getIntroduction() {
        return introduction;
    }
}
