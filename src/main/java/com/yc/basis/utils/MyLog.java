package com.yc.basis.utils;

import android.util.Log;

/**
 * Debug log that the app switches off at start.
 */
public class MyLog {
    private static boolean open = true;

    public static void close() {
        open = false;
    }

    public static void i(String msg) {
        if (open) Log.i("MyLog", msg);
    }
}
