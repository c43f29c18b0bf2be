package com.yc.copywriting.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.yc.basis.entity.User;
import com.yc.basis.entrance.MyApplication;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.feature.CloudSync;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.storage.SavedRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Favourites: three in-memory lists of the current account scope, read from and written through
 * LibraryStore. The "collect" preferences hold only the legacy lists that LibraryStore migrates.
 */
public class CollectUtils {

    public static SharedPreferences sp;
    public static SharedPreferences.Editor editor;

    static {
        sp = MyApplication.context.getSharedPreferences("collect", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public static ArrayList<DataEntity> oneCollect = new ArrayList<>();
    public static ArrayList<ArticleEntity> beautifulText = new ArrayList<>();
    public static ArrayList<ArticleEntity> articles = new ArrayList<>();

    /**
     * The lists follow the signed-in account: a login or logout re-reads them for the new scope.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener ACCOUNT = (prefs, key) -> {
        if ("token".equals(key)) {
            reload();
            CloudSync.accountChanged();
        }
    };

    static {
        // Static initialisers run in text order, so this block must stay below the list fields;
        // placed above them, those initialisers would replace the loaded data with empty lists.
        SPUtils.getSp().registerOnSharedPreferenceChangeListener(ACCOUNT);
        reload();
    }

    private static LibraryStore store() {
        return LibraryStore.get(MyApplication.context);
    }

    /**
     * "guest" when no one is signed in, else the account's own scope.
     */
    public static String scope() {
        User user = SPUtils.getUser();
        return SPUtils.isLogin() && user != null ? "user_" + user.id : "guest";
    }

    public static void ensureCurrentScope() {
        store().ensureScope(scope());
    }

    /**
     * Re-reads the three lists for the current scope, newest first.
     */
    public static void reload() {
        try {
            ensureCurrentScope();
            List<DataEntity> words = new ArrayList<>();
            for (SavedRecord record : store().list(scope(), "", "", 1, "new")) words.add(LibraryStore.word(record));
            List<ArticleEntity> poetry = new ArrayList<>(), texts = new ArrayList<>();
            for (SavedRecord record : store().list(scope(), "", "", 2, "new")) poetry.add(LibraryStore.article(record));
            for (SavedRecord record : store().list(scope(), "", "", 3, "new")) texts.add(LibraryStore.article(record));
            oneCollect.clear();
            oneCollect.addAll(words);
            beautifulText.clear();
            beautifulText.addAll(poetry);
            articles.clear();
            articles.addAll(texts);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The store changed: the lists are re-read and, with sync on, the change is sent.
     */
    public static void changed() {
        reload();
        CloudSync.schedule();
    }

    public static void refreshedFromCloud() {
        reload();
    }

    private static void put(SavedRecord record) {
        try {
            store().put(scope(), record);
        } catch (Exception ex) {
            Toaster.toast(ex.getMessage());
        }
        changed();
    }

    private static void remove(SavedRecord record) {
        store().change(scope(), Collections.singletonList(record.key), Collections.emptyList(), true);
        changed();
    }

    /**
     * Newest first. contains() uses DataEntity.equals, so an equal item already present is neither
     * moved nor rewritten.
     */
    public static void save(DataEntity data) {
        if (!oneCollect.contains(data)) {
            oneCollect.add(0, data);
            put(LibraryStore.word(data));
        }
    }

    public static void delete(DataEntity data) {
        if (oneCollect.contains(data)) {
            oneCollect.remove(data);
            remove(LibraryStore.word(data));
        }
    }

    public static void saveBeautifulText(ArticleEntity data) {
        if (!beautifulText.contains(data)) {
            beautifulText.add(0, data);
            put(LibraryStore.article(data, "poetry"));
        }
    }

    public static void deleteBeautifulText(ArticleEntity data) {
        if (beautifulText.contains(data)) {
            beautifulText.remove(data);
            remove(LibraryStore.article(data, "poetry"));
        }
    }

    public static void saveArticles(ArticleEntity data) {
        if (!articles.contains(data)) {
            articles.add(0, data);
            put(LibraryStore.article(data, "article"));
        }
    }

    public static void deleteArticles(ArticleEntity data) {
        if (articles.contains(data)) {
            articles.remove(data);
            remove(LibraryStore.article(data, "article"));
        }
    }

}
