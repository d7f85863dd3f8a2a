/*
 * Adds camera capture to BaseActivity. takePhoto launches the manager's capture intent with
 * request code 1, and onActivityResult passes the captured photo's path to the listener that was
 * registered. The ImageCaptureManager is created in onCreate, and its state is saved and restored
 * along with the activity's. This keeps the pending photo path if the activity is recreated while
 * the camera is open.
 */
package com.torrelin.flowscan;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import me.iwf.photopicker.utils.ImageCaptureManager;

public class BaseImageActivity extends BaseActivity {

    private OnImageSelectListener onImageSelectListener;
    private ImageCaptureManager captureManager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        captureManager = new ImageCaptureManager(this);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        captureManager.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        captureManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 is handled; cancelled captures and other
        // request codes are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            captureManager.galleryAddPic();
            onImageSelectedResult(captureManager.getCurrentPhotoPath());
        }
    }

    protected void onImageSelectedResult(String imgPath) {
        // If no listener has been set, the path is dropped without notice.
        if (onImageSelectListener != null) {
            onImageSelectListener.onImageSelected(imgPath);
        }
    }

    public void takePhoto() {
        try {
            // dispatchTakePictureIntent can throw IOException. In that case the trace is printed
            // and no camera is opened.
            Intent intent = captureManager.dispatchTakePictureIntent();
            startActivityForResult(intent, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setOnImageSelectListener(OnImageSelectListener onImageSelectListener) {
        this.onImageSelectListener = onImageSelectListener;
    }

    public interface OnImageSelectListener {
        void onImageSelected(String imgPath);

    }


}
