/*
 * Builds the plain views of the code-built screens: a titled root column set as the content
 * view, rows, texts, buttons and inputs, laid out in LinearLayouts.
 */
package com.yc.copywriting.feature;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stateless helpers that build views in code; every size argument is in dp or sp and is converted
 * here, so callers never deal with pixels.
 */
public final class Ui {
    private Ui() { }

    /**
     * Converts dp to whole pixels by scaling with the screen density and rounding, so 4 dp at
     * density 2.75 gives 11 px.
     */
    public static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the new column as the activity's content view before returning it, so views the caller
     * adds afterwards appear on screen without a second setContentView.
     */
    public static LinearLayout root(Activity a, String title) {
        LinearLayout root = column(a);
        root.setBackgroundColor(Color.WHITE);
        padded(root, 12);
        TextView head = text(a, title, 20);
        head.setTextColor(Color.BLACK);
        add(root, head);
        a.setContentView(root);
        return root;
    }

    public static LinearLayout column(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout row(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Stacks a child at full parent width (-1) and its own height (-2), with a 4 dp gap above it.
     */
    public static void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(parent.getContext(), 4);
        parent.addView(child, params);
    }

    /**
     * Width 0 with weight 1 makes every child added this way take an equal share of the row's
     * width.
     */
    public static void weighted(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(0, -2, 1));
    }

    public static void padded(View view, int dp) {
        int px = dp(view.getContext(), dp);
        view.setPadding(px, px, px, px);
    }

    /**
     * The size goes to setTextSize(float), which reads it as sp.
     */
    public static TextView text(Context c, String value, int sp) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(0xff333333);
        return view;
    }

    /**
     * A primary button is filled with the main colour; a disabled button turns grey.
     */
    public static TextView button(Context c, String label, boolean primary) {
        TextView view = text(c, label, 15);
        view.setGravity(Gravity.CENTER);
        padded(view, 10);
        // The empty state set matches every state, so it must stay last; otherwise it would also
        // win for disabled buttons and the grey entry would never apply.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        view.setTextColor(new ColorStateList(states, new int[]{0xff999999, primary ? Color.WHITE : 0xff2f6bd8}));
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(dp(c, 6));
        back.setColor(new ColorStateList(states, new int[]{0xffeeeeee, primary ? 0xff2f6bd8 : 0xffeef3fc}));
        view.setBackground(back);
        // Clickable is set so the TextView still receives taps once a listener is attached.
        view.setClickable(true);
        return view;
    }

    public static EditText input(Context c, String hint) {
        EditText view = new EditText(c);
        view.setHint(hint);
        view.setTextSize(15);
        return view;
    }
}
