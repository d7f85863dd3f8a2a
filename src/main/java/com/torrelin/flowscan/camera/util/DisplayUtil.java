/*
 * Screen size helpers: the pixel size from the current display metrics, and the height-to-width
 * ratio derived from it.
 */
package com.torrelin.flowscan.camera.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.torrelin.flowscan.util.Utils;

public class DisplayUtil {

    public static int dip2px(Context context, float dipValue) {
        return Utils.dip2px(context, dipValue);
    }

    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The screen's height over its width.
     */
    public static float getScreenRate(Context context) {
        Point p = getScreenMetrics(context);
        // The float cast keeps integer division from truncating the ratio: 1080 wide and 1920 high
        // gives 1920/1080 ≈ 1.78.
        return (float) p.y / p.x;
    }
}
