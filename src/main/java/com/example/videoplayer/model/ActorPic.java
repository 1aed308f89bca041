/*
 * Holds an actor's name and picture value, exposed read-only through getters.
 */
package com.example.videoplayer.model;

/**
 * 演员头像
 */
public class ActorPic {
    private String name;
    private String pic;

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }
}
