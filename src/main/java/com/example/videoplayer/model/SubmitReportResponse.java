package com.example.videoplayer.model;

/**
 * 举报提交响应
 */
public class SubmitReportResponse extends BaseResponse {}
