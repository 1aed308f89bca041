package com.example.videoplayer.model;

/**
 * 视频列表响应
 */
public class VideoListResponse extends PageResponse<VideoItem> {
}
