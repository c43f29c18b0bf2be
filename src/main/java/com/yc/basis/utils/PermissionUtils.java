/*
 * Checks a set of runtime permissions and asks for them when any is missing.
 */
package com.yc.basis.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * True when every permission is granted; otherwise says why with msg and asks for them.
     */
    public static boolean isPermission(Activity activity, String msg, String[] permissions, int requestCode) {
        if (activity == null) return false;
        for (String permission : permissions) {
            // Stops at the first missing permission but asks for the whole array. The answer
            // arrives later through the activity's permission callback with requestCode. An empty
            // array returns true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                Toaster.toast(msg);
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
