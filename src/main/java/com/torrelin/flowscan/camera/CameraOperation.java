package com.torrelin.flowscan.camera;

import android.hardware.Camera;

/**
 * Camera controls a view exposes: capture with a picture callback and listener, zoom levels up to
 * getMaxZoom(), switching between cameras, and reading or setting the flash mode.
 */
public interface CameraOperation {
    /**
     * 拍照
     *
     * @param cameraPictureCallback 回调接口
     * @param listener 拍照监听
     */
    void takePicture(Camera.PictureCallback cameraPictureCallback, CameraContainer.TakePictureListener listener);

    /**
     * 设置缩放级别
     *
     * @param i 缩放级别
     */
    void setZoom(int i);

    /**
     * 切换摄像头
     */
    void switchCamera();

    /**
     * 获得当前的缩放级别
     *
     * @return 当前的缩放级别
     */
    int getZoom();

    /**
     * 获得最大缩放级别
     *
     * @return 最大缩放级别
     */
    int getMaxZoom();

    /**
     * 获得闪光灯当前的模式
     *
     * @return 闪光灯的模式
     */
    CameraView.FlashMode getFlashMode();

    /**
     * 设置闪光灯的模式
     *
     * @param flashMode 闪光灯的模式
     */
    void setFlashMode(CameraView.FlashMode flashMode);
}
