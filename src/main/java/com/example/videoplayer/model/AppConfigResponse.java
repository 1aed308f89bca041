/*
 * Carries the config payload as a raw Gson JsonObject, leaving field lookup to callers.
 */
package com.example.videoplayer.model;

import com.google.gson.JsonObject;

/**
 * 应用配置响应
 */
public class AppConfigResponse extends BaseResponse {
    private JsonObject data;

    public JsonObject getData() {
        return data;
    }
}
