/*
 * Part of the stand-in for the iFlytek update SDK (not served by any registry): what
 * HttpDownloadThread tells about one transfer.
 */
package com.iflytek.autoupdate.http;

public interface HttpTransListener {

    /** The answer's headers; a non-zero return stops the transfer with that code. */
    int onHeaderReceived(long contentLength, String mimeType, String url, String etag,
                         String disposition, String location);

    /** A piece of the body; a non-zero return stops the transfer with that code. */
    int onDataReceived(byte[] buffer, int length);

    String getErrorDescription();

    void onComplete();

    void onError(int code, String description);

    void onCancel();
}
