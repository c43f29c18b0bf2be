/*
 * Sets up edge-to-edge windows and pads content by the system-bar, display-cutout and keyboard
 * insets. prepare configures an activity window and tags its decor view. managed unwraps a context
 * to its Activity and checks that tag. install and installBottomDialog both go through apply,
 * which attaches an insets listener at most once per view and computes the padding from that
 * view's original padding.
 */
package com.yc.basis.satusbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.yc.basis.R;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void prepare(Activity activity) {
        Window window = activity.getWindow();
        // This is the tag that managed() checks.
        window.getDecorView().setTag(R.id.window_insets_managed, true);
        // Content now draws behind the bars, which is why apply adds inset padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // setNavigationBarContrastEnforced exists from API 29. Passing false keeps the system from
        // drawing a scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }

    public static boolean managed(Context context) {
        // The loop unwraps ContextWrappers until it reaches an Activity. It stops if a wrapper
        // returns itself, and a null base ends it because null is not an instance of anything.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return context instanceof Activity
                && Boolean.TRUE.equals(((Activity) context).getWindow().getDecorView()
                .getTag(R.id.window_insets_managed));
    }

    public static void install(Activity activity) {
        apply(activity.findViewById(android.R.id.content), true);
    }

    /**
     * The top inset is skipped so the dialog stays anchored at the bottom. Only the content's
     * first child is padded, and an empty content view is left untouched.
     */
    public static void installBottomDialog(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        ViewGroup root = window.findViewById(android.R.id.content);
        if (root != null && root.getChildCount() > 0) {
            apply(root.getChildAt(0), false);
        }
    }

    private static void apply(View view, boolean applyTop) {
        // The tag makes repeat calls no-ops, so the original padding is captured once and never
        // compounded.
        if (view == null || Boolean.TRUE.equals(view.getTag(R.id.window_insets_managed))) {
            return;
        }
        view.setTag(R.id.window_insets_managed, true);
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            // Bottom padding uses the larger of the bars and the keyboard, since the keyboard
            // covers the navigation bar. With a base of 8, a 48 bar and a 300 keyboard the result
            // is 308; with the keyboard hidden it is 56.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            target.setPadding(
                    paddingLeft + bars.left,
                    paddingTop + (applyTop ? bars.top : 0),
                    paddingRight + bars.right,
                    paddingBottom + Math.max(bars.bottom, ime.bottom));
            // Returning CONSUMED keeps child views from receiving these insets and padding a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requesting a dispatch means the padding is applied even if insets were already delivered
        // before the listener was attached.
        ViewCompat.requestApplyInsets(view);
    }
}
