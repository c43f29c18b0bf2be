package com.yc.basis.satusbar;

import android.view.View;

public class StatusBarUtil {
    /**
     * Adds the status bar height to the view's top padding, for views drawn under the status bar.
     */
    public static void setStatusBarHeight(View view) {
        int id = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? view.getResources().getDimensionPixelSize(id) : 0;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    }
}
