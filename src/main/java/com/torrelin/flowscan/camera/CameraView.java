/*
 * Opens one android.hardware.Camera at a time, front or back as the front flag says, and shows its
 * preview on this surface. The surface callbacks set hasSurface and open or release the camera, so
 * the camera is held only while the surface exists. doStartCamera and doStopCamera let the host
 * release or reopen it in between. Zoom requests are dropped and flash requests only stored while
 * no camera is open.
 */
package com.torrelin.flowscan.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera's preview on its surface and drives the camera: capture, zoom, flash and the
 * choice between the back and the front camera.
 */
public class CameraView extends SurfaceView implements CameraOperation, SurfaceHolder.Callback {

    public enum FlashMode {
        ON, OFF, AUTO, TORCH
    }

    private Camera camera;
    private boolean front;
    private FlashMode flashMode = FlashMode.OFF;
    private boolean hasSurface;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    private void openCamera() {
        // Without this early return a second Camera.open would try to open a camera this view
        // already holds.
        if (camera != null) {
            return;
        }
        // Takes the first camera whose facing matches front; if none matches, id stays 0 and
        // camera 0 opens anyway, for example with front set on a device that has only a back
        // camera.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                id = i;
                break;
            }
        }
        camera = Camera.open(id);
        // If the surface cannot be attached, the error is printed and the preview is started all
        // the same.
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    /** Opens the camera again once its surface exists; until then surfaceCreated opens it. */
    public void doStartCamera() {
        if (hasSurface) {
            openCamera();
        }
    }

    public void doStopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so doStartCamera does nothing while no surface exists.
        hasSurface = false;
        doStopCamera();
    }

    @Override
    public void takePicture(Camera.PictureCallback cameraPictureCallback, CameraContainer.TakePictureListener listener) {
        openCamera();
        camera.takePicture(null, null, cameraPictureCallback);
    }

    @Override
    public void setZoom(int i) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Clamps into 0..max: with a max of 30, a request of 45 becomes 30 and -2 becomes 0.
            parameters.setZoom(Math.max(0, Math.min(i, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    @Override
    public void switchCamera() {
        // With no camera open, the flip only decides which camera the next open picks.
        front = !front;
        if (camera != null) {
            doStopCamera();
            openCamera();
        }
    }

    @Override
    public int getZoom() {
        return camera == null ? 0 : camera.getParameters().getZoom();
    }

    @Override
    public int getMaxZoom() {
        return camera == null ? 0 : camera.getParameters().getMaxZoom();
    }

    @Override
    public FlashMode getFlashMode() {
        return flashMode;
    }

    @Override
    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> supported = parameters.getSupportedFlashModes();
            // The enum name in lower case gives the Camera.Parameters mode string, so TORCH
            // becomes "torch".
            String mode = flashMode.name().toLowerCase();
            // A null list means the camera reports no flash modes, and the mode is still set in
            // that case.
            if (supported == null || supported.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }
}
