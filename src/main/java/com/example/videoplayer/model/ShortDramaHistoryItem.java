/*
 * Records where a short drama was left off: the drama id, title, cover, episode index, total
 * episodes and playback progress, plus a timestamp.
 */
package com.example.videoplayer.model;

/**
 * 短剧观看历史（以 Gson 保存）
 */
public class ShortDramaHistoryItem {
    private int videoId;
    private String title;
    private String coverUrl;
    private int episodeIndex;
    private int totalEpisodes;
    private long progress;
    private long timestamp;

    public ShortDramaHistoryItem(int videoId, String title, String coverUrl,
                                 int episodeIndex, int totalEpisodes, long progress) {
        this.videoId = videoId;
        this.title = title;
        this.coverUrl = coverUrl;
        this.episodeIndex = episodeIndex;
        this.totalEpisodes = totalEpisodes;
        this.progress = progress;
        // The timestamp comes from the system clock at construction; setTimestamp lets callers
        // refresh it when the entry is updated.
        this.timestamp = System.currentTimeMillis();
    }

    public int getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    public int getTotalEpisodes() {
        return totalEpisodes;
    }

    public long getProgress() {
        return progress;
    }

    /**
     * Progress and timestamp are the only mutable fields, so an existing entry can be updated in
     * place.
     */
    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
