/*
 * Loads drawables from the application context with bounds set, ready to place beside a TextView's
 * text.
 */
package com.yc.basis.utils;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.yc.basis.entrance.MyApplication;

public class DrawableUtil {
    public static Drawable getDrawable(int id) {
        Drawable drawable = ContextCompat.getDrawable(MyApplication.context, id);
        // setCompoundDrawables draws using bounds, so a drawable without bounds shows nothing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * Sets the left icon, or clears it for null.
     */
    public static void drawableLeft(TextView view, Integer id) {
        view.setCompoundDrawables(id == null ? null : getDrawable(id), null, null, null);
    }

    public static void drawableBottom(TextView view, int id) {
        // Clears the other three sides.
        view.setCompoundDrawables(null, null, null, getDrawable(id));
    }
}
