/*
 * A category with id, name and pid. HomeFragment builds one home section per item, using the id
 * for requests and extras and the name as the section title.
 */
package com.example.videoplayer.model;

/**
 * 分类
 */
public class TypeItem {
    private int id;
    private String name;
    private int pid;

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

    public int getPid() {
        return pid;
    }
}
