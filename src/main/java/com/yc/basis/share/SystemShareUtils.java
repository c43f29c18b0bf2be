/*
 * Opens the system share chooser from the application context.
 */
package com.yc.basis.share;

import android.content.Intent;

import com.yc.basis.entrance.MyApplication;

/**
 * Hands text to the system share sheet.
 */
public class SystemShareUtils {
    public static void shareText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        MyApplication.context.startActivity(Intent.createChooser(send, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
