/*
 * Part of the stand-in for the iFlytek update SDK (not served by any registry).
 */
package com.iflytek.autoupdate.util;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
