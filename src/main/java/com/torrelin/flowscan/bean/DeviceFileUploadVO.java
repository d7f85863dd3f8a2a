package com.torrelin.flowscan.bean;

/**
 * One file that the server stored on upload, under the name it gave it.
 */
public class DeviceFileUploadVO {
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
