/*
 * A navigation entry with a name, a type and an action string, exposed through getters only.
 */
package com.example.videoplayer.model;

/**
 * 导航项
 */
public class NavItem {
    private String name;
    private String type;
    private String action;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }
}
