/*
 * Small static helpers for text, numbers, dates and the clipboard; the date parts come from
 * DailyDates.
 */
package com.yc.basis.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

import com.yc.basis.entrance.MyApplication;
import com.yc.copywriting.util.DailyDates;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataUtils {
    public static boolean isEmpty(String value) {
        // Only the exact text "null" counts, so " null " is not empty.
        return value == null || value.trim().isEmpty() || "null".equals(value);
    }

    /**
     * The key's text, or "" when the key is missing or null.
     */
    public static String getString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so the text "null" is never
        // returned.
        return json == null || json.isNull(key) ? "" : json.optString(key, "");
    }

    /**
     * Gives 0 for null, non-numbers, decimals such as "1.5" and values past int range; " 12 "
     * gives 12.
     */
    public static int StrToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String timeToData(long time, String pattern) {
        // Uses the device's default time zone; Locale.CHINA sets the month and weekday names.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * Medium weight text: a stroke of the given width over the glyphs, 0 for normal text.
     */
    public static void textMedium(TextView view, float width) {
        Paint paint = view.getPaint();
        paint.setStyle(width > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(width);
        view.invalidate();
    }

    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is only metadata; the text is what gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText("文案", text));
    }

    public static int getYear() {
        return DailyDates.year();
    }

    public static int getMonth() {
        return DailyDates.month();
    }

    public static int getDay() {
        return DailyDates.day();
    }
}
