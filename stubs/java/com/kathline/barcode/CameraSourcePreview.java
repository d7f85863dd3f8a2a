/*
 * Stand-in for the kathline barcode SDK's camera preview view (not served by any registry).
 * There is no camera here: whoever plays the camera hands each frame to onFrame.
 */
package com.kathline.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraSourcePreview extends FrameLayout {
    MLKit mlKit;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A camera frame: passed to the detector of the MLKit that shows on this preview. */
    public void onFrame(Bitmap frame) {
        if (mlKit != null) {
            mlKit.detect(frame);
        }
    }
}
