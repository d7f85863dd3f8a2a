package com.torrelin.flowscan.util;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class DLog {
    private static final String TAG = "flowscan";

    public static void eLog(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg) {
        eLog(msg);
    }
}
