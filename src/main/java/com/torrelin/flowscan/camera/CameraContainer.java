/*
 * Puts a full-size CameraView inside this layout and passes start, stop, switch and capture on to
 * it. For a capture it gives CameraView a callback that restarts the preview and then hands the
 * listener the decoded Bitmap.
 */
package com.torrelin.flowscan.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the camera preview and turns a taken JPEG into a Bitmap for its listener.
 */
public class CameraContainer extends FrameLayout {

    public interface TakePictureListener {
        void onTakePictureEnd(Bitmap bm);

        void onAnimtionEnd(Bitmap bm, boolean isVideo);
    }

    private final CameraView cameraView;

    public CameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraView = new CameraView(context);
        addView(cameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void takePicture(final TakePictureListener listener) {
        cameraView.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The preview stops after Camera.takePicture, so it is restarted here, before the
                // listener runs, ready for the next shot.
                camera.startPreview();
                // decodeByteArray returns null for bytes it cannot decode, so the listener may
                // receive null.
                listener.onTakePictureEnd(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
        }, listener);
    }

    public void switchCamera() {
        cameraView.switchCamera();
    }

    public void doStartCamera() {
        cameraView.doStartCamera();
    }

    public void doStopCamera() {
        cameraView.doStopCamera();
    }
}
