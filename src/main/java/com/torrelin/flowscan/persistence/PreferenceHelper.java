/*
 * Reads and writes values in one private shared-preferences file, where every value is stored as
 * text.
 */
package com.torrelin.flowscan.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small values, such as the last login, in the app's shared preferences.
 */
public class PreferenceHelper {
    private static final String FILE_NAME = "flowscan";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key) {
        // A missing key reads as an empty string, never null.
        return preferences(context).getString(key, "");
    }

    public static void setParam(Context context, String key, Object value) {
        // String.valueOf turns 5 into "5" and null into "null"; apply updates memory at once and
        // writes to disk in the background.
        preferences(context).edit().putString(key, String.valueOf(value)).apply();
    }
}
