/*
 * Exports and imports the collection library as one JSON object with format, version, exported_at
 * and items. Export runs writeRoot twice: first into a counting sink that fails past 10000 records
 * or MAX_BYTES, then into the real stream, so a failing export opens and writes nothing. Import
 * reads through a byte-capped stream and parses strictly. Each item is checked against
 * LibraryStore, and deleted or duplicate entries are dropped. Surviving records are marked
 * unsynced. Any failure becomes a single IOException, so no partial list is returned.
 */
package com.yc.copywriting.storage;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LibraryBackup {
    /**
     * Opening is deferred so validation runs before the destination is created.
     */
    public interface Destination { OutputStream open() throws IOException; }
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, shared by the export and import caps.
     */
    public final static int MAX_BYTES = 64 * 1024 * 1024;

    private LibraryBackup() {}

    private static void writeRoot(JsonWriter json, List<SavedRecord> records) throws IOException {
        // Null fields are omitted, and HTML-sensitive characters are written as unicode escapes;
        // both passes use the same settings, so their byte counts agree.
        json.setSerializeNulls(false);
        json.setHtmlSafe(true);
        TypeAdapter<SavedRecord> adapter = new Gson().getAdapter(SavedRecord.class);
        json.beginObject();
        json.name("format").value("shuchuang.collections");
        json.name("version").value(1L);
        // exported_at is written for reference, but decode skips it.
        json.name("exported_at").value(System.currentTimeMillis());
        json.name("items").beginArray();
        for (SavedRecord record : records) adapter.write(json, record);
        json.endArray();
        json.endObject();
        // The OutputStreamWriter buffers, so without this flush the bytes would not reach the
        // counter or the destination.
        json.flush();
    }

    /**
     * StringWriter never does real I/O, so the checked exception is rewrapped; no size or count
     * limits apply on this path.
     */
    public static String encode(List<SavedRecord> records) {
        StringWriter raw = new StringWriter();
        try {
            writeRoot(new JsonWriter(raw), records);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return raw.toString();
    }

    private static void validateExport(List<SavedRecord> records) throws IOException {
        if (records.size() > 10_000) throw new IOException("每份备份最多10000条，请筛选或选择部分收藏后重试");
        // The sink discards bytes and only tallies them, throwing as soon as the total passes
        // MAX_BYTES so the trial pass stops early.
        OutputStream counter = new OutputStream() {
            long bytes;
            private void count(int count) throws IOException {
                bytes += count;
                if (bytes > MAX_BYTES) throw new IOException("备份超过64MB，请选择部分收藏后重试");
            }
            @Override public void write(int value) throws IOException { count(1); }
            @Override public void write(byte[] value, int offset, int length) throws IOException { count(length); }
        };
        writeRoot(new JsonWriter(new OutputStreamWriter(counter, StandardCharsets.UTF_8)), records);
    }

    public static void write(Destination destination, List<SavedRecord> records) throws IOException {
        validateExport(records);
        // The stream is closed even when writing fails; a null from open is reported as an
        // IOException.
        try (OutputStream raw = destination.open()) {
            if (raw == null) throw new IOException("无法打开保存位置");
            writeRoot(new JsonWriter(new OutputStreamWriter(raw, StandardCharsets.UTF_8)), records);
        }
    }

    /**
     * The caller owns raw; this overload flushes it but does not close it.
     */
    public static void write(OutputStream raw, List<SavedRecord> records) throws IOException {
        validateExport(records);
        writeRoot(new JsonWriter(new OutputStreamWriter(raw, StandardCharsets.UTF_8)), records);
    }

    public static List<SavedRecord> decode(InputStream raw) throws IOException {
        // Single-element arrays let the anonymous stream and the parse loop update counters from
        // effectively final locals.
        int[] count = new int[1];
        long[] bytes = new long[1];
        InputStream limit = new FilterInputStream(raw) {
            @Override public int read() throws IOException {
                int value = in.read();
                // End of stream (-1) is not counted; every real byte adds one toward the cap.
                if (value >= 0 && ++bytes[0] > MAX_BYTES) throw new IOException("备份文件超过64MB，未导入任何内容");
                return value;
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = in.read(buffer, offset, length);
                if (read > 0 && (bytes[0] += read) > MAX_BYTES) throw new IOException("备份文件超过64MB，未导入任何内容");
                return read;
            }
        };
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(limit, StandardCharsets.UTF_8));
            // Strict mode rejects comments, unquoted names and other non-standard JSON.
            reader.setLenient(false);
            Set<String> names = new HashSet<>();
            Set<String> seen = new HashSet<>();
            List<SavedRecord> records = null;
            String format = null;
            Integer version = null;
            TypeAdapter<SavedRecord> adapter = new Gson().getAdapter(SavedRecord.class);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A repeated top-level field name rejects the whole file.
                if (!names.add(name)) throw new IllegalArgumentException("duplicate field");
                if (name.equals("format")) format = reader.nextString();
                else if (name.equals("version")) {
                    // nextString also returns a numeric token as text, so both 1 and "1" pass,
                    // while 1.0 or 2 fail.
                    if (!reader.nextString().equals("1")) throw new IllegalArgumentException("version");
                    version = 1;
                }
                else if (name.equals("items")) {
                    records = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Deleted items count toward the 10000 cap too.
                        if (++count[0] > 10_000) throw new IllegalArgumentException("too many items");
                        SavedRecord record = adapter.read(reader);
                        LibraryStore.validate(record);
                        // Rebuilds the canonical key through LibraryStore: kind "word" uses the
                        // word builders, and every other kind uses the article builders with the
                        // record's kind.
                        String expected = record.kind.equals("word") ? LibraryStore.word(LibraryStore.word(record)).key
                                : LibraryStore.article(LibraryStore.article(record), record.kind).key;
                        if (!record.deleted && !record.key.equals(expected)) throw new IllegalArgumentException("inconsistent collection key");
                        // Deleted entries are dropped without a key check. Live ones get version 0
                        // and dirty so the next sync uploads them fresh. The first record with a
                        // given key wins.
                        if (!record.deleted) {
                            record.version = 0;
                            record.dirty = true;
                            if (seen.add(record.key)) records.add(record);
                        }
                    }
                    reader.endArray();
                } else reader.skipValue();
            }
            reader.endObject();
            // Requires nothing after the root object, the exact format string, a version field,
            // and an items array, which may be empty.
            if (reader.peek() != JsonToken.END_DOCUMENT || !"shuchuang.collections".equals(format)
                    || version == null || records == null) throw new IllegalArgumentException("format");
            return records;
        } catch (Exception ex) {
            throw new IOException("备份格式不正确或超过限制，未导入任何内容", ex);
        }
    }
}
