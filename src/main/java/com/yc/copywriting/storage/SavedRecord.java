/*
 * Mutable collection entry shared by storage, sync and backup; Gson maps fields by name, with
 * created as created_at. title() falls back to payload "value" when "title" is absent or empty,
 * and can return null.
 */
package com.yc.copywriting.storage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SavedRecord {
    public String key;
    public String kind;
    public Map<String, String> payload = new LinkedHashMap<>();
    public List<String> tags = new ArrayList<>();
    public boolean deleted;
    public long version;
    @SerializedName("created_at")
    public long created;
    public long seq;
    public boolean dirty;

    public String title() {
        String v = payload.get("title");
        return v == null || v.isEmpty() ? payload.get("value") : v;
    }
}
