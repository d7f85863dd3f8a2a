/*
 * Small UI helpers: short toasts, the current time as text, dp-to-pixel conversion, and opening a
 * stored photo in another app's image viewer.
 */
package com.torrelin.flowscan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String getCurTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Opens the photo at position in an image viewer.
     */
    public static void startImageViewPagerActivity(Activity activity, int position, ArrayList<String> paths, ImageView view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority, the package name plus ".fileprovider", must match a declared FileProvider
        // whose paths cover this file, or getUriForFile throws; a position outside paths throws
        // before that.
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(paths.get(position))), "image/*");
        // Lets the viewing app read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
