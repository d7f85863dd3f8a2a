/*
 * Part of the stand-in for the iFlytek update SDK (not served by any registry).
 */
package com.iflytek.autoupdate.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    public static final String WAKE_LOCK = Manifest.permission.WAKE_LOCK;

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
