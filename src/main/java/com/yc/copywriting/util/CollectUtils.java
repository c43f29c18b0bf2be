package com.yc.copywriting.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yc.basis.entrance.MyApplication;
import com.yc.basis.utils.DataUtils;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.entity.DataEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Favourites store: three in-memory lists, each mirrored as a JSON array under its own key in the
 * "collect" preferences file.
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

    static {
        // Static initialisers run in text order, so this block must stay below the list fields;
        // placed above them, those initialisers would replace the loaded data with empty lists. A
        // missing key leaves a list empty, and corrupt JSON for one key does not stop the other
        // two from loading.
        if (oneCollect.size() == 0) {
            try {
                String data = sp.getString("oneCollect", "");
                if (!DataUtils.isEmpty(data)) {
                    Type type = new TypeToken<ArrayList<DataEntity>>() {
                    }.getType();
                    oneCollect.addAll(new Gson().fromJson(data, type));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (beautifulText.size() == 0) {
            try {
                String data = sp.getString("beautifulText", "");
                if (!DataUtils.isEmpty(data)) {
                    Type type = new TypeToken<ArrayList<ArticleEntity>>() {
                    }.getType();
                    beautifulText.addAll(new Gson().fromJson(data, type));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(articles.size() == 0) {
            try {
                String data = sp.getString("articles", "");
                if (!DataUtils.isEmpty(data)) {
                    Type type = new TypeToken<ArrayList<ArticleEntity>>() {
                    }.getType();
                    articles.addAll(new Gson().fromJson(data, type));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Newest first. contains() uses DataEntity.equals, so an equal item already present is neither
     * moved nor rewritten.
     */
    public static void save(DataEntity data) {
        if (!oneCollect.contains(data)) {
            oneCollect.add(0, data);
            saveOne();
        }
    }

    public static void delete(DataEntity data) {
        if (oneCollect.contains(data)) {
            oneCollect.remove(data);
            saveOne();
        }
    }

    /**
     * Rewrites the whole list under its key each time. apply() updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    private static void saveOne() {
        String json = new Gson().toJson(oneCollect);
        editor.putString("oneCollect", json);
        editor.apply();
    }

    public static void saveBeautifulText(ArticleEntity data) {
        if (!beautifulText.contains(data)) {
            beautifulText.add(0, data);
            saveBeautifulText();
        }
    }

    public static void deleteBeautifulText(ArticleEntity data) {
        if (beautifulText.contains(data)) {
            beautifulText.remove(data);
            saveBeautifulText();
        }
    }

    private static void saveBeautifulText() {
        String json = new Gson().toJson(beautifulText);
        editor.putString("beautifulText", json);
        editor.apply();
    }

    public static void saveArticles(ArticleEntity data) {
        if (!articles.contains(data)) {
            articles.add(0, data);
            saveArticles();
        }
    }

    public static void deleteArticles(ArticleEntity data) {
        if (articles.contains(data)) {
            articles.remove(data);
            saveArticles();
        }
    }

    private static void saveArticles() {
        String json = new Gson().toJson(articles);
        editor.putString("articles", json);
        editor.apply();
    }
}
