package com.torrelin.flowscan.util.PicUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrelin.flowscan.util.ImageUtil;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class Utils {

    public interface CompressSingleFileAsyncHandler {
        void handle(boolean succes, File srcFile);
    }

    /**
     * Off the main thread, writes the photo at path scaled down to the upload size as a new JPEG,
     * then hands the new file to the handler on the main thread; on failure it hands back the
     * original file.
     */
    public static void compressFileAsync(final Context context, final String path,
                                         final CompressSingleFileAsyncHandler handler) {
        Observable.fromCallable(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                throw new IllegalArgumentException("not a picture: " + path);
            }
            return ImageUtil.getSmallImageFile(context, bitmap, true);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> handler.handle(true, file), e -> handler.handle(false, new File(path)));
    }
}
