package com.example.videoplayer.model;

/**
 * 版本信息响应
 */
public class VersionResponse extends BaseResponse {}
