/*
 * Stand-in for the iFlytek update SDK (not served by any registry). It asks the update server
 * (the address is the system property iflytek.update_url) for the newest version of the app and
 * downloads it, resuming a partial file, through the SDK's HttpDownloadThread.
 */
package com.iflytek.autoupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.iflytek.autoupdate.http.HttpTransListener;
import com.iflytek.autoupdate.http.HttpTransfers;
import com.iflytek.autoupdate.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IFlytekUpdate {
    private static IFlytekUpdate instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized IFlytekUpdate getInstance(Context context) {
        if (instance == null) {
            instance = new IFlytekUpdate();
        }
        return instance;
    }

    /** The stand-in has no debug log. */
    public void setDebugMode(boolean debugMode) {
    }

    /** The stand-in always checks, on any network, and has no shortcut or notice styles. */
    public void setParameter(String key, String value) {
    }

    private static String updateUrl() {
        return System.getProperty("iflytek.update_url", "http://127.0.0.1:8080/update");
    }

    /** Asks for the newest version and tells the listener on the main thread. */
    public void forceUpdate(final Context context, final IFlytekUpdateListener listener) {
        final int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] request = ("package=" + context.getPackageName()).getBytes(StandardCharsets.UTF_8);
        HttpTransfers.post(context, updateUrl(), request, new Transfer() {
            @Override
            public int onDataReceived(byte[] buffer, int length) {
                body.write(buffer, 0, length);
                return 0;
            }

            @Override
            public void onComplete() {
                UpdateInfo info;
                try {
                    JSONObject answer = new JSONObject(body.toString("UTF-8"));
                    int versionCode = answer.getInt("versionCode");
                    String url = URI.create(updateUrl()).resolve(answer.getString("url")).toString();
                    info = new UpdateInfo(versionCode > installed ? UpdateType.Normal : UpdateType.NoNeed,
                            String.valueOf(versionCode), url);
                } catch (Exception e) {
                    onError(20104, e.getMessage());
                    return;
                }
                deliver(listener, 0, info);
            }

            @Override
            public void onError(int code, String description) {
                Logger.log("IFlytekUpdate", "check failed: " + code + " " + description);
                deliver(listener, code, null);
            }
        });
    }

    private void deliver(final IFlytekUpdateListener listener, final int code, final UpdateInfo info) {
        mainHandler.post(() -> listener.onResult(code, info));
    }

    /** The file the package of this version is downloaded to. */
    public static File packageFile(Context context, UpdateInfo info) {
        File dir = new File(context.getFilesDir(), "update");
        dir.mkdirs();
        return new File(dir, context.getPackageName() + "-" + info.getUpdateVersionCode() + ".apk");
    }

    /**
     * Tells the user of the new version and downloads it, going on from a partial file when its
     * ETag still matches; a whole package goes to the installer.
     */
    public Thread showUpdateInfo(final Context context, UpdateInfo info) {
        Toast.makeText(context, "发现新版本 " + info.getUpdateVersionCode() + "，正在下载", Toast.LENGTH_SHORT).show();
        final File file = packageFile(context, info);
        final File etagFile = new File(file.getPath() + ".etag");
        String etag = null;
        try {
            etag = etagFile.exists() ? new String(Files.readAllBytes(etagFile.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Logger.log("IFlytekUpdate", e.toString());
        }
        final long offset = etag == null ? 0 : file.length();
        return HttpTransfers.rangeDownload(context, info.getDownloadUrl(), offset, etag, new Transfer() {
            private FileOutputStream out;

            @Override
            public int onHeaderReceived(long length, String mimeType, String url, String etag, String disposition, String location) {
                try {
                    out = new FileOutputStream(file, offset > 0);
                    if (etag != null) {
                        Files.write(etagFile.toPath(), etag.getBytes(StandardCharsets.UTF_8));
                    }
                    return 0;
                } catch (IOException e) {
                    description = e.getMessage();
                    return 20301;
                }
            }

            @Override
            public int onDataReceived(byte[] buffer, int length) {
                try {
                    out.write(buffer, 0, length);
                    return 0;
                } catch (IOException e) {
                    description = e.getMessage();
                    return 20302;
                }
            }

            @Override
            public void onComplete() {
                close();
                etagFile.delete();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mainHandler.post(() -> context.startActivity(intent));
            }

            @Override
            public void onError(int code, String description) {
                close();
                if (code > 21000) {
                    // the server refused the range: begin again next time
                    file.delete();
                    etagFile.delete();
                }
                Logger.log("IFlytekUpdate", "download failed: " + code + " " + description);
            }

            @Override
            public void onCancel() {
                close();
            }

            private void close() {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Logger.log("IFlytekUpdate", e.toString());
                }
            }
        });
    }

    private abstract static class Transfer implements HttpTransListener {
        String description;

        @Override
        public int onHeaderReceived(long length, String mimeType, String url, String etag, String disposition, String location) {
            return 0;
        }

        @Override
        public String getErrorDescription() {
            return description;
        }

        @Override
        public void onCancel() {
        }
    }
}
