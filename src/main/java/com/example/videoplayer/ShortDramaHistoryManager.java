/*
 * Keeps a newest-first list of watched short dramas in memory and mirrors it to SharedPreferences
 * as a single Gson JSON string. One instance is created by getInstance(Context), which loads the
 * stored list; the no-argument getInstance returns null until that has run. Each method that
 * changes the list rewrites the whole JSON right afterwards, so the stored copy follows every
 * change made through the manager.
 */
package com.example.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.videoplayer.model.ShortDramaHistoryItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 短剧观看历史管理器
 * 使用SharedPreferences存储观看历史，支持最多50条记录
 */
public class ShortDramaHistoryManager {
    
    private static final String PREFS_NAME = "short_drama_watch_history";
    private static final String KEY_HISTORY = "history_list";
    private static final int MAX_HISTORY = 50;
    
    /**
     * Created lazily; only the Context overload is synchronized and creates it.
     */
    private static ShortDramaHistoryManager instance;
    private SharedPreferences prefs;
    private Gson gson;
    private List<ShortDramaHistoryItem> historyList;
    
    private ShortDramaHistoryManager(Context context) {
        // Uses the application context, so the singleton holds no reference to an activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
        loadFromStorage();
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized ShortDramaHistoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShortDramaHistoryManager(context);
        }
        return instance;
    }
    
    /**
     * 获取单例实例（需要先初始化）
     */
    public static ShortDramaHistoryManager getInstance() {
        return instance;
    }
    
    /**
     * 添加历史记录
     * 如果已存在则先移除，再添加到开头
     */
    public void addHistory(int videoId, String title, String cover, 
                           int episodeIndex, int totalEpisodes, long progress) {
        // 如果已存在，先移除
        Iterator<ShortDramaHistoryItem> iterator = historyList.iterator();
        // Removes every entry with this id through the iterator, because removing via the list
        // inside a for-each loop would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            if (iterator.next().getVideoId() == videoId) {
                iterator.remove();
            }
        }
        
        // 创建新记录
        ShortDramaHistoryItem newItem = new ShortDramaHistoryItem(
                videoId, title, cover, episodeIndex, totalEpisodes, progress);
        
        // 添加到开头
        historyList.add(0, newItem);
        
        // 限制最多50条
        if (historyList.size() > MAX_HISTORY) {
            // With 50 stored entries, adding a new id gives 51 and drops the oldest at the tail;
            // the sublist is copied because subList is only a view of the old list.
            historyList = new ArrayList<>(historyList.subList(0, MAX_HISTORY));
        }
        
        // 保存
        saveToStorage();
    }
    
    /**
     * 更新播放进度
     */
    public void updateProgress(int videoId, long progress) {
        // Updates the first matching entry in place and keeps its position in the list instead of
        // moving it to the front.
        for (ShortDramaHistoryItem item : historyList) {
            if (item.getVideoId() == videoId) {
                item.setProgress(progress);
                item.setTimestamp(System.currentTimeMillis());
                saveToStorage();
                break;
            }
        }
    }
    
    /**
     * 获取所有历史记录
     */
    public List<ShortDramaHistoryItem> getAllHistory() {
        // Returns a new list, so callers can reorder or trim it without touching the stored order,
        // but the items themselves are shared.
        return new ArrayList<>(historyList);
    }
    
    /**
     * 删除指定视频的历史记录
     */
    public void removeHistory(int videoId) {
        for (ShortDramaHistoryItem item : historyList) {
            if (item.getVideoId() == videoId) {
                // The break right after removing is required, since continuing the for-each loop
                // after a removal would throw ConcurrentModificationException.
                historyList.remove(item);
                saveToStorage();
                break;
            }
        }
    }
    
    /**
     * 清空所有历史记录
     */
    public void clearAll() {
        historyList.clear();
        saveToStorage();
    }
    
    /**
     * 获取历史记录数量
     */
    public int getCount() {
        return historyList.size();
    }
    
    /**
     * 从存储加载数据
     */
    private void loadFromStorage() {
        // Null when nothing has been saved yet.
        String json = prefs.getString(KEY_HISTORY, null);
        if (json != null) {
            try {
                Type type = new TypeToken<List<ShortDramaHistoryItem>>(){}.getType();
                historyList = gson.fromJson(json, type);
                // Gson returns null for empty input, so this falls back to an empty list.
                if (historyList == null) {
                    historyList = new ArrayList<>();
                }
            } catch (Exception e) {
                historyList = new ArrayList<>();
            }
        } else {
            historyList = new ArrayList<>();
        }
    }
    
    /**
     * 保存数据到存储
     */
    private void saveToStorage() {
        String json = gson.toJson(historyList);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_HISTORY, json).apply();
    }
}
