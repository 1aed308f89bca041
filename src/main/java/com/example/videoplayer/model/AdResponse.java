package com.example.videoplayer.model;

/**
 * 广告响应
 */
public class AdResponse extends BaseResponse {}
