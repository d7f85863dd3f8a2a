/*
 * Part of the stand-in for the iFlytek update SDK (not served by any registry): starts the SDK's
 * own HttpDownloadThread, which is package-private, for the classes outside this package.
 */
package com.iflytek.autoupdate.http;

import android.content.Context;

public class HttpTransfers {
    private static final int BUFFER_SIZE = 8192;

    public static Thread post(Context context, String url, byte[] data, HttpTransListener listener) {
        HttpDownloadThread thread = new HttpDownloadThread(context, listener);
        thread.startPostDownload(url, data, BUFFER_SIZE);
        return thread;
    }

    public static Thread rangeDownload(Context context, String url, long offset, String etag, HttpTransListener listener) {
        HttpDownloadThread thread = new HttpDownloadThread(context, listener);
        thread.startRangeDownload(url, offset, etag, BUFFER_SIZE);
        return thread;
    }
}
