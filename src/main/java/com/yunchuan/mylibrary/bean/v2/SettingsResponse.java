package com.yunchuan.mylibrary.bean.v2;

import java.util.Map;

/**
 * The app settings the server publishes, by name.
 */
public class SettingsResponse {
    private Map<String, String> data;

    public String get(String key) {
        return data == null ? null : data.get(key);
    }
}
