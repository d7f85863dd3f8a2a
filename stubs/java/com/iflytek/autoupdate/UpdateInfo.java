/*
 * Part of the stand-in for the iFlytek update SDK (not served by any registry): the update
 * server's answer about the newest version.
 */
package com.iflytek.autoupdate;

public class UpdateInfo {
    private final UpdateType updateType;
    private final String updateVersionCode;
    private final String downloadUrl;

    public UpdateInfo(UpdateType updateType, String updateVersionCode, String downloadUrl) {
        this.updateType = updateType;
        this.updateVersionCode = updateVersionCode;
        this.downloadUrl = downloadUrl;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public String getUpdateVersionCode() {
        return updateVersionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
