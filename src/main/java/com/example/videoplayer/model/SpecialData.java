/*
 * Holds the list of SpecialItem entries under the key list.
 */
package com.example.videoplayer.model;

import java.util.List;

/**
 * 专题列表数据 {list: [...]}
 */
public class SpecialData {
    private List<SpecialItem> list;

    public List<SpecialItem> getList() {
        return list;
    }
}
