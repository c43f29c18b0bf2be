/*
 * Packs dirty records into one merge request, keeping `sent` index-aligned with body.ops so the
 * caller knows which records the request covers. Packing stops at 100 ops or when the estimated
 * JSON size would pass MAX_BYTES. Records after the cutoff are left for a later batch.
 */
package com.yc.copywriting.feature;

import com.google.gson.Gson;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.storage.SavedRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SyncBatch {
    /**
     * 1.5 × 1024 × 1024 bytes.
     */
    public final static int MAX_BYTES = 1_572_864;
    public final List<SavedRecord> sent = new ArrayList<>();
    public final FeatureApi.Batch body = new FeatureApi.Batch();

    public static SyncBatch create(LibraryStore store, List<SavedRecord> dirty) {
        SyncBatch batch = new SyncBatch();
        Gson gson = new Gson();
        // length of the empty {"ops":[]} envelope
        int size = 10;
        for (SavedRecord record : dirty) {
            FeatureApi.Op op = new FeatureApi.Op();
            op.key = record.key;
            op.kind = record.kind;
            op.payload = record.payload;
            op.tags = record.tags;
            op.deleted = record.deleted;
            op.base_version = record.version;
            op.created_at = record.created;
            op.op_id = store.opID(record);
            // Each op costs its UTF-8 JSON length plus one comma byte when it is not the first op.
            // For example, ops of 200 and 300 bytes give 10 + 200 + 301 = 511.
            int bytes = gson.toJson(op).getBytes(StandardCharsets.UTF_8).length + (batch.sent.isEmpty() ? 0 : 1);
            if (size + bytes > MAX_BYTES) {
                // A first record that cannot fit alone can never be sent, so it throws instead of
                // returning an empty batch.
                if (batch.sent.isEmpty()) throw new IllegalArgumentException("单条收藏过大，请先备份后检查");
                break;
            }
            // The count cap is checked after the size check, so an oversized first record still
            // throws.
            if (batch.sent.size() == 100) break;
            size += bytes;
            batch.sent.add(record);
            batch.body.ops.add(op);
        }
        return batch;
    }
}
