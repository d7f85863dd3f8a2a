/*
 * Saves a bitmap as a JPEG in the app's external pictures folder, first shrinking it to fit
 * MyApplication.width and height when scale is set.
 */
package com.torrelin.flowscan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.torrelin.flowscan.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Writes the bitmap as a JPEG file in the app's pictures folder, scaled down to at most the
     * upload size when scale is set.
     */
    public static File getSmallImageFile(Context context, Bitmap bitmap, boolean scale) throws IOException {
        if (scale) {
            bitmap = scaleDown(bitmap, MyApplication.width, MyApplication.height);
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Names are "IMG_" followed by System.nanoTime() and ".jpg".
        File file = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 80; the stream is closed even when writing throws, and an IOException
            // reaches the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Scales by the tighter of the two ratios, capped at 1. A 4000×3000 bitmap into 1280×960
        // gives 0.32 and so 1280×960. A 1000×3000 bitmap gives min(1.28, 0.32) = 0.32 and so
        // 320×960.
        float rate = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (rate >= 1f) {
            return bitmap;
        }
        // Math.max keeps each side at least 1 pixel, since createScaledBitmap rejects a zero size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * rate)),
                Math.max(1, Math.round(bitmap.getHeight() * rate)), true);
    }
}
