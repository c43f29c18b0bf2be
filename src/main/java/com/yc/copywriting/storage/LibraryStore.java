/*
 * Stores saved copywriting items (words, poetry and articles) in a SQLite table keyed by scope and
 * key, and caches daily readings for each scope. Local writes through put, change, importRecords
 * and resolveConflict each take a new number from a shared sequence in the meta table and mark the
 * row dirty. pending hands out dirty rows in that order, and applyRemote folds the server's answer
 * back in, parking disagreements in the conflicts table. migrate copies legacy SharedPreferences
 * JSON into the "guest" scope once, and ensureScope copies guest rows into each new scope once.
 */
package com.yc.copywriting.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.entity.DailyReading;
import com.yc.copywriting.entity.DataEntity;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Schema version is 1 and onUpgrade throws, so raising the version passed to super makes opening
 * the database fail.
 */
public final class LibraryStore extends SQLiteOpenHelper {
    /**
     * The column order here fixes the indexes read() uses, from 0 for k to 8 for deleted; scope
     * and display are not selected.
     */
    private static final String COLS = "k,kind,payload,tags,created,seq,version,dirty,deleted";
    private static final Gson GSON = new Gson();
    /**
     * Created lazily by get; the public constructor can still open other database files as
     * separate helpers.
     */
    private static LibraryStore instance;
    private final SharedPreferences legacy;
    /**
     * Random UUID persisted in a prefs file named after the database, so it survives restarts and
     * is combined with seq in opID.
     */
    private final String device;

    public static synchronized LibraryStore get(Context context) {
        // The shared instance always uses this database name and reads legacy data from the
        // "collect" prefs file.
        if (instance == null) instance = new LibraryStore(context, "library-v24.db", "collect");
        return instance;
    }

    public LibraryStore(Context context, String name, String legacyName) {
        // The application context keeps the helper from holding on to whatever component passed
        // the context in.
        super(context.getApplicationContext(), name, null, 1);
        legacy = context.getSharedPreferences(legacyName, Context.MODE_PRIVATE);
        SharedPreferences stable = context.getSharedPreferences(name + "-device", Context.MODE_PRIVATE);
        String id = stable.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is on disk before any operation id is built
            // from it.
            stable.edit().putString("id", id).commit();
        }
        device = id;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The primary key (scope,k) allows one row per key in each scope, and every write uses
        // REPLACE to overwrite it; display holds the title text used for search and "text"
        // sorting.
        db.execSQL("CREATE TABLE saved(scope TEXT NOT NULL,k TEXT NOT NULL,kind TEXT NOT NULL,payload TEXT NOT NULL,tags TEXT NOT NULL,created INTEGER NOT NULL,seq INTEGER NOT NULL,version INTEGER NOT NULL,dirty INTEGER NOT NULL,deleted INTEGER NOT NULL,display TEXT NOT NULL,PRIMARY KEY(scope,k))");
        // Serves list's filter on scope and deleted together with its ordering by created.
        db.execSQL("CREATE INDEX saved_list ON saved(scope,deleted,created)");
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        // One pending conflict per key in each scope, holding the local and remote records as
        // JSON.
        db.execSQL("CREATE TABLE conflicts(scope TEXT NOT NULL,k TEXT NOT NULL,local TEXT NOT NULL,remote TEXT NOT NULL,PRIMARY KEY(scope,k))");
        // One cached reading per scope and day; cache() trims this table to 30 rows per scope.
        db.execSQL("CREATE TABLE reading_cache(scope TEXT NOT NULL,day TEXT NOT NULL,payload TEXT NOT NULL,saved INTEGER NOT NULL,PRIMARY KEY(scope,day))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unsupported library upgrade");
    }

    /**
     * Returns null when the key has never been set, which callers treat as "not yet done" or "no
     * value".
     */
    private String meta(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.rawQuery("SELECT v FROM meta WHERE k=?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void meta(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        db.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A single counter shared by all scopes; it has no transaction of its own, so inside a
     * caller's transaction the increment rolls back with it. Example: stored "41" becomes "42" and
     * 42 is returned, while a missing row yields 1.
     */
    private long sequence(SQLiteDatabase db) {
        String old = meta(db, "seq");
        long next = old == null ? 1L : Long.parseLong(old) + 1L;
        meta(db, "seq", Long.toString(next));
        return next;
    }

    /**
     * All legacy entries are parsed and validated before anything is written, so malformed data
     * throws with the prefs untouched and no flag set, and the import is attempted again on the
     * next call.
     */
    public synchronized void migrate() {
        SQLiteDatabase db = getWritableDatabase();
        if ("1".equals(meta(db, "legacy_migrated"))) return;
        List<SavedRecord> imported = new ArrayList<>();
        String[] names = {"oneCollect", "beautifulText", "articles"};
        for (String column : names) {
            // A missing or empty prefs value means that legacy list is skipped.
            String raw = legacy.getString(column, "");
            if (raw == null || raw.isEmpty()) continue;
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonArray()) throw new IllegalStateException("原收藏数据格式异常，原数据已保留");
            JsonArray array = parsed.getAsJsonArray();
            for (int index = 0; index < array.size(); index++) {
                JsonElement item = array.get(index);
                if (!item.isJsonObject()) throw new IllegalStateException("原收藏数据异常，原数据已保留");
                // "oneCollect" entries become word records, "articles" become article records, and
                // "beautifulText" becomes poetry.
                SavedRecord record = column.equals("oneCollect") ? word(GSON.fromJson(item, DataEntity.class))
                    : article(GSON.fromJson(item, ArticleEntity.class), column.equals("articles") ? "article" : "poetry");
                validate(record);
                // Earlier array positions get later timestamps, e.g. three items at time T get T,
                // T-1 and T-2, so the newest-first list keeps the legacy order.
                record.created = System.currentTimeMillis() - index;
                imported.add(record);
            }
        }
        db.beginTransaction();
        try {
            for (SavedRecord record : imported) {
                // Rows written earlier in this transaction are visible here, so a key repeated in
                // the legacy data keeps its first occurrence, and rows already in guest are left
                // alone.
                if (find(db, "guest", record.key) != null) continue;
                record.seq = sequence(db);
                record.dirty = true;
                write(db, "guest", record);
            }
            // The flag is set in the same transaction as the rows, so the import is either fully
            // recorded or repeated.
            meta(db, "legacy_migrated", "1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void ensureScope(String scope) {
        migrate();
        // The guest scope is the source of the copy, so it needs no initialisation of its own.
        if (scope.equals("guest")) return;
        SQLiteDatabase db = getWritableDatabase();
        String key = "init_" + scope;
        // The per-scope flag stored under "init_" plus the scope name makes the copy happen once,
        // even if the user later removes every item.
        if (meta(db, key) != null) return;
        db.beginTransaction();
        try {
            // Takes live guest rows newest first (tombstones are excluded); version is reset to 0
            // and rows are marked dirty so the new scope pushes them as new records.
            for (SavedRecord guest : list("guest", "", "", 0, "new")) {
                guest.seq = sequence(db);
                guest.version = 0L;
                guest.dirty = true;
                write(db, scope, guest);
            }
            meta(db, key, "1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Payload and tags are stored as JSON text and decoded back into a map and a list here.
     */
    private SavedRecord read(Cursor cursor) {
        SavedRecord record = new SavedRecord();
        record.key = cursor.getString(0);
        record.kind = cursor.getString(1);
        record.payload = GSON.fromJson(cursor.getString(2), new TypeToken<Map<String, String>>(){}.getType());
        record.tags = GSON.fromJson(cursor.getString(3), new TypeToken<List<String>>(){}.getType());
        record.created = cursor.getLong(4);
        record.seq = cursor.getLong(5);
        record.version = cursor.getLong(6);
        record.dirty = cursor.getInt(7) != 0;
        record.deleted = cursor.getInt(8) != 0;
        return record;
    }

    private SavedRecord find(SQLiteDatabase db, String scope, String key) {
        try (Cursor cursor = db.rawQuery("SELECT " + COLS + " FROM saved WHERE scope=? AND k=?", new String[]{scope, key})) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    public synchronized SavedRecord find(String scope, String key) { return find(getReadableDatabase(), scope, key); }

    /**
     * type 1 selects word, 2 poetry, any other positive value article, and 0 or below applies no
     * kind filter; deleted rows are never returned.
     */
    public synchronized List<SavedRecord> list(String scope, String search, String tag, int type, String sort) {
        String where = "scope=? AND deleted=0";
        List<String> args = new ArrayList<>(); args.add(scope);
        if (type > 0) { where += " AND kind=?"; args.add(type == 1 ? "word" : type == 2 ? "poetry" : "article"); }
        if (search != null && !search.trim().isEmpty()) {
            where += " AND (display LIKE ? ESCAPE '\\' OR payload LIKE ? ESCAPE '\\' OR tags LIKE ? ESCAPE '\\')";
            // Backslash is escaped before % and _ so the user's text matches literally, e.g.
            // "50%_off" becomes "%50\%\_off%"; the pattern is matched against display and the raw
            // payload and tags JSON.
            String like = "%" + search.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            args.add(like); args.add(like); args.add(like);
        }
        // Any sort value other than "old" or "text" means newest first; ordering by k breaks ties
        // in created so the order is stable.
        String order = "old".equals(sort) ? "created ASC,k" : "created DESC,k";
        if ("text".equals(sort)) order = "display COLLATE LOCALIZED,k";
        List<SavedRecord> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COLS + " FROM saved WHERE " + where + " ORDER BY " + order, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                SavedRecord record = read(cursor);
                // Tags are stored as a JSON array, so the tag filter runs here as an exact match
                // on list elements after the query.
                if (tag == null || tag.isEmpty() || record.tags.contains(tag)) out.add(record);
            }
        }
        return out;
    }

    /**
     * REPLACE rewrites the whole row; display comes from the record's title(), stored as empty
     * text when it returns null.
     */
    private void write(SQLiteDatabase db, String scope, SavedRecord record) {
        ContentValues values = new ContentValues();
        values.put("scope", scope); values.put("k", record.key); values.put("kind", record.kind);
        values.put("payload", GSON.toJson(record.payload)); values.put("tags", GSON.toJson(record.tags));
        values.put("created", record.created); values.put("seq", record.seq); values.put("version", record.version);
        values.put("dirty", record.dirty ? 1 : 0); values.put("deleted", record.deleted ? 1 : 0);
        values.put("display", record.title() == null ? "" : record.title());
        // insertWithOnConflict returns -1 on failure, and the exception turns that into a rollback
        // of the caller's transaction.
        if (db.insertWithOnConflict("saved", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new SQLiteException("无法保存收藏");
    }

    /**
     * Re-saving an existing key keeps its version, creation time and tags, so the item keeps its
     * place in lists; saving over a tombstone revives it with the tombstone's empty tags.
     */
    public synchronized void put(String scope, SavedRecord next) {
        validate(next);
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            SavedRecord old = find(db, scope, next.key);
            if (old != null) { next.version = old.version; next.created = old.created; next.tags = old.tags; }
            else if (next.created == 0L) next.created = System.currentTimeMillis();
            next.dirty = true; next.deleted = false; next.seq = sequence(db); write(db, scope, next);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Keys that are missing are skipped; a validation failure on any key rolls back every change
     * made by this call.
     */
    public synchronized void change(String scope, Collection<String> keys, List<String> tags, boolean delete) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            for (String key : keys) {
                SavedRecord old = find(db, scope, key);
                if (old == null) continue;
                old.seq = sequence(db); old.dirty = true;
                // A deletion leaves a dirty tombstone with empty payload and tags, so the removal
                // can still be pushed while list hides the row.
                if (delete) { old.deleted = true; old.payload = new LinkedHashMap<>(); old.tags = new ArrayList<>(); }
                else { old.tags = new ArrayList<>(tags); validate(old); }
                write(db, scope, old);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Every record is validated before the transaction starts, so one bad record stops the whole
     * import. Live rows are skipped and tombstones are overwritten, keeping their version.
     * Example: three records where one key is live and one is deleted returns 2.
     */
    public synchronized int importRecords(String scope, List<SavedRecord> records) {
        for (SavedRecord record : records) validate(record);
        SQLiteDatabase db = getWritableDatabase(); int count = 0; db.beginTransaction();
        try {
            for (SavedRecord record : records) {
                SavedRecord old = find(db, scope, record.key);
                if (old != null && !old.deleted) continue;
                record.version = old == null ? 0L : old.version; record.seq = sequence(db); record.dirty = true; record.deleted = false;
                if (record.created == 0L) record.created = System.currentTimeMillis();
                write(db, scope, record); count++;
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return count;
    }

    public synchronized List<SavedRecord> pending(String scope) {
        List<SavedRecord> out = new ArrayList<>();
        // Returns at most 100 dirty rows, oldest change first, tombstones included.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COLS + " FROM saved WHERE scope=? AND dirty=1 ORDER BY seq LIMIT 100", new String[]{scope})) {
            while (cursor.moveToNext()) out.add(read(cursor));
        }
        return out;
    }

    /**
     * Each local write takes a fresh seq, so every edit yields a distinct id, e.g. the device id
     * followed by "-42".
     */
    public String opID(SavedRecord record) { return device + "-" + record.seq; }

    public static void validate(SavedRecord record) {
        // The key is w, p or a, a colon, then 1 to 90 letters, digits, underscores or hyphens, and
        // its letter must be the first letter of the kind, e.g. "p:x1" is accepted for poetry but
        // rejected for article.
        if (record == null || record.key == null || !record.key.matches("[wpa]:[A-Za-z0-9_-]{1,90}") || record.kind == null || (!record.kind.equals("word") && !record.kind.equals("poetry") && !record.kind.equals("article")) || !record.key.startsWith(record.kind.substring(0, 1) + ":")) throw new IllegalArgumentException("收藏格式不正确");
        if (record.payload == null || record.tags == null || record.tags.size() > 8) throw new IllegalArgumentException("收藏内容或标签格式不正确");
        // Tags are counted in code points, so a character outside the BMP counts as one of the 20.
        for (String tag : record.tags) if (tag == null || tag.codePointCount(0, tag.length()) > 20) throw new IllegalArgumentException("每条收藏最多8个标签，每个标签最多20字");
        // Tombstones may have an empty payload; live records need non-blank "value" text.
        if (!record.deleted && (record.payload.get("value") == null || record.payload.get("value").trim().isEmpty())) throw new IllegalArgumentException("收藏正文为空");
        Set<String> fields = new HashSet<>(Arrays.asList("id", "value", "title", "day", "author", "image", "music", "singer"));
        for (Map.Entry<String, String> item : record.payload.entrySet()) {
            // Only the eight listed fields are allowed, each value at most 60000 bytes in UTF-8.
            if (!fields.contains(item.getKey()) || item.getValue() == null || item.getValue().getBytes(StandardCharsets.UTF_8).length > 60000) throw new IllegalArgumentException("收藏内容格式不正确");
            // An image or music address must pass safeMedia unchanged; an empty string is allowed.
            if ((item.getKey().equals("image") || item.getKey().equals("music")) && !item.getValue().isEmpty() && !item.getValue().equals(safeMedia(item.getValue()))) throw new IllegalArgumentException("收藏图片或音乐地址不正确");
        }
        // A final cap on the whole payload as JSON, measured in characters.
        if (GSON.toJson(record.payload).length() > 100000) throw new IllegalArgumentException("单条收藏内容过长");
    }

    /**
     * Skipping null values keeps the payload free of nulls, which validate would reject.
     */
    private static void add(Map<String, String> map, String key, String value) { if (value != null) map.put(key, value); }

    public static SavedRecord word(DataEntity item) {
        if (item == null) throw new IllegalArgumentException("空文案");
        // A positive id gives a stable key; otherwise the text's hash is used, so the same legacy
        // text always maps to the same key, e.g. "w:legacy_" plus 64 hex characters, within the
        // 90-character limit.
        SavedRecord record = new SavedRecord(); record.key = "w:" + (item.id > 0 ? Integer.toString(item.id) : "legacy_" + digest(item.value));
        record.kind = "word"; add(record.payload, "id", Integer.toString(item.id)); add(record.payload, "value", item.value); return record;
    }

    public static SavedRecord article(ArticleEntity item, String kind) {
        if (item == null) throw new IllegalArgumentException("空文章");
        SavedRecord record = new SavedRecord();
        // An eight-digit day is used directly as the id; otherwise title, value and author are
        // joined with "|" and hashed.
        String id = item.day != null && item.day.matches("[0-9]{8}") ? item.day : "legacy_" + digest(item.title + "|" + item.value + "|" + item.author);
        record.key = kind.substring(0, 1) + ":" + id; record.kind = kind;
        add(record.payload, "title", item.title); add(record.payload, "value", item.value); add(record.payload, "author", item.author);
        // safeMedia returns null for rejected addresses, so add drops them instead of letting
        // validate fail the whole record.
        add(record.payload, "day", item.day); add(record.payload, "singer", item.singer); add(record.payload, "image", safeMedia(item.image)); add(record.payload, "music", safeMedia(item.music));
        return record;
    }

    /**
     * An id that is missing or not numeric leaves the entity's default id; the result is marked as
     * collected.
     */
    public static DataEntity word(SavedRecord record) {
        DataEntity item = new DataEntity();
        try { item.id = Integer.parseInt(record.payload.get("id")); } catch (Exception ignored) {}
        item.value = record.payload.get("value"); item.collect = true;
        return item;
    }

    /**
     * The JSON round trip maps payload keys onto ArticleEntity fields of the same name.
     */
    public static ArticleEntity article(SavedRecord record) { return GSON.fromJson(GSON.toJson(record.payload), ArticleEntity.class); }

    /**
     * Returns the input unchanged only for http or https addresses of at most 4096 characters with
     * a host, no user info, and a query free of the three listed parameter names (checked
     * case-insensitively); anything else, including parse errors, gives null.
     */
    private static String safeMedia(String value) {
        if (value == null || value.length() > 4096) return null;
        try { URI uri = new URI(value);
            if (uri.getHost() == null || uri.getUserInfo() != null || (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))) return null;
            String query = uri.getQuery(); if (query != null && (query.toLowerCase(Locale.ROOT).contains("signature=") || query.toLowerCase(Locale.ROOT).contains("ossaccesskeyid=") || query.toLowerCase(Locale.ROOT).contains("x-oss-security-token="))) return null;
            return value;
        } catch (Exception ignored) { return null; }
    }

    private static String digest(String value) {
        // String.valueOf turns null into the text "null"; the result is 64 lowercase hex
        // characters.
        try { MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] bytes = md.digest(String.valueOf(value).getBytes("UTF-8")); StringBuilder sb = new StringBuilder(); for (byte item : bytes) sb.append(String.format(Locale.ROOT, "%02x", item & 255)); return sb.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns the parked local copies, ordered by key, for the user to choose between.
     */
    public synchronized List<SavedRecord> conflicts(String scope) {
        List<SavedRecord> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT local FROM conflicts WHERE scope=? ORDER BY k", new String[]{scope})) {
            while (cursor.moveToNext()) out.add(GSON.fromJson(cursor.getString(0), SavedRecord.class));
        }
        return out;
    }

    /**
     * When the local copy is kept, it is written over the current row's version with a new seq and
     * marked dirty so it is pushed again; otherwise the row already holds the remote copy written
     * by applyRemote. The conflict entry is removed in both cases.
     */
    public synchronized void resolveConflict(String scope, String key, boolean keepLocal) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            if (keepLocal) {
                try (Cursor cursor = db.rawQuery("SELECT local FROM conflicts WHERE scope=? AND k=?", new String[]{scope, key})) {
                    if (cursor.moveToFirst()) { SavedRecord local = GSON.fromJson(cursor.getString(0), SavedRecord.class); SavedRecord old = find(db, scope, key); local.version = old == null ? 0 : old.version; local.seq = sequence(db); local.dirty = true; write(db, scope, local); }
                }
            }
            db.delete("conflicts", "scope=? AND k=?", new String[]{scope, key}); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Every check on the server's answer runs before the transaction: each authoritative record
     * must be valid with a version from 1 to version and a unique key, and every pushed key and
     * conflict key must be among them, so a bad answer throws with nothing changed.
     */
    public synchronized void applyRemote(String scope, List<SavedRecord> authoritative, List<SavedRecord> pushed, List<String> conflicts, long version) {
        if (version < 0) throw new IllegalArgumentException("云端版本不正确");
        Set<String> authoritativeKeys = new HashSet<>();
        for (SavedRecord remote : authoritative) {
            validate(remote);
            if (remote.version <= 0 || remote.version > version || !authoritativeKeys.add(remote.key)) throw new IllegalArgumentException("云端收藏版本不正确");
        }
        for (SavedRecord item : pushed) if (!authoritativeKeys.contains(item.key)) throw new IllegalArgumentException("云端未确认全部操作，本机收藏已保留");
        SQLiteDatabase db = getWritableDatabase(); Map<String, SavedRecord> pushedByKey = new HashMap<>(); for (SavedRecord item : pushed) pushedByKey.put(item.key, item);
        Set<String> conflictKeys = new HashSet<>(conflicts);
        // Conflict keys must also be among the pushed keys, since a conflict is only reported for
        // an operation this device sent.
        if (!authoritativeKeys.containsAll(conflictKeys) || !pushedByKey.keySet().containsAll(conflictKeys)) throw new IllegalArgumentException("云端冲突信息不完整");
        db.beginTransaction();
        try {
            String old = meta(db, "remote_" + scope);
            // The stored server version for a scope may stay the same or grow but never go
            // backwards; a lower value aborts the whole merge.
            if (old != null && Long.parseLong(old) > version) throw new IllegalStateException("云端历史已变更，本机收藏已保留。请先备份后重新合并");
            for (SavedRecord remote : authoritative) {
                validate(remote);
                SavedRecord local = find(db, scope, remote.key); SavedRecord confirmed = pushedByKey.get(remote.key);
                if (local != null && local.dirty) {
                    // Acknowledged means the server accepted this device's pushed operation for
                    // the key without a conflict.
                    boolean acknowledged = confirmed != null && !conflictKeys.contains(remote.key);
                    // Edits made after the pushed operation stay pending on top of the new remote version.
                    if (acknowledged && local.seq != confirmed.seq) { local.version = remote.version; write(db, scope, local); continue; }
                    // A dirty row that was not part of this push, while the server version is
                    // unchanged, keeps its pending edit for the next push.
                    if (confirmed == null && local.version == remote.version) continue;
                    // In a conflict, or when an unpushed edit meets a newer server version, both
                    // copies are parked before the remote copy replaces the row.
                    if (!acknowledged) {
                        ContentValues values = new ContentValues(); values.put("scope", scope); values.put("k", remote.key); values.put("local", GSON.toJson(local)); values.put("remote", GSON.toJson(remote)); db.insertWithOnConflict("conflicts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                // A remote record without a creation time keeps the local one, or gets the current
                // time when the key is new here.
                if (remote.created == 0L) remote.created = local == null ? System.currentTimeMillis() : local.created;
                remote.seq = local == null ? 0L : local.seq;
                // The row is marked clean and keeps the local seq, or 0 when the key is new.
                remote.dirty = false; write(db, scope, remote);
            }
            // The server version is recorded only together with all the row changes, in the same
            // transaction.
            meta(db, "remote_" + scope, Long.toString(version)); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void cache(String scope, DailyReading reading) {
        // Readings that are null or have no content are never cached.
        if (reading == null || !reading.hasContent()) return;
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            ContentValues values = new ContentValues(); values.put("scope", scope); values.put("day", reading.date); values.put("payload", GSON.toJson(reading)); values.put("saved", System.currentTimeMillis());
            db.insertWithOnConflict("reading_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // After the replace, only the 30 most recently saved days are kept for the scope;
            // rowid breaks ties between equal save times.
            db.execSQL("DELETE FROM reading_cache WHERE scope=? AND day NOT IN (SELECT day FROM reading_cache WHERE scope=? ORDER BY saved DESC,rowid DESC LIMIT 30)", new Object[]{scope, scope});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Pairs a cached reading with the time it was saved, in milliseconds.
     */
    public static final class Cached { public DailyReading reading; public long saved; }

    /**
     * Returns null when no row exists, the JSON fails to parse, its date differs from the
     * requested day, or it has no content.
     */
    public synchronized Cached cached(String scope, String day) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload,saved FROM reading_cache WHERE scope=? AND day=?", new String[]{scope, day})) {
            if (!cursor.moveToFirst()) return null;
            Cached output = new Cached(); try { output.reading = GSON.fromJson(cursor.getString(0), DailyReading.class); output.saved = cursor.getLong(1);
                return output.reading != null && day.equals(output.reading.date) && output.reading.hasContent() ? output : null; }
            catch (Exception e) { return null; }
        }
    }

    public synchronized List<String> cacheDays(String scope) {
        List<String> days = new ArrayList<>();
        // Days are sorted as text in descending order.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT day FROM reading_cache WHERE scope=? ORDER BY day DESC", new String[]{scope})) {
            while (cursor.moveToNext()) days.add(cursor.getString(0));
        }
        return days;
    }
}
