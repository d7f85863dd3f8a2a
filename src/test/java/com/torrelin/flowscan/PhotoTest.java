/*
 * Robolectric tests of photo uploads, run with native graphics so Bitmaps really encode JPEGs. A
 * role is signed in and an order is scanned, either through CaptureActivity or by handing
 * MainActivity a scan result directly. The test then plays the camera app: it writes, or does not
 * write, the file named by the capture intent and returns RESULT_OK. Outcomes are read from
 * MyApplication's row list and the backend's order record, using ScanTest's static helpers.
 */
package com.torrelin.flowscan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.tallalix.zbar.scan.CaptureActivity;
import com.torrelin.flowscan.bean.RequestResult;
import com.torrelin.flowscan.util.PicUtils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.torrelin.flowscan.ScanTest.rows;
import static com.torrelin.flowscan.ScanTest.scanFrom;
import static com.torrelin.flowscan.ScanTest.show;
import static com.torrelin.flowscan.ScanTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends BackendTestBase {

    /**
     * Writes a 2000 x 1000 JPEG; try-with-resources closes the stream even if compress throws.
     */
    private static void writePhoto(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    /** Plays the phone's camera app for the intent that main started: a photo, or an empty file. */
    private static void camera(MainActivity main, boolean photo) throws Exception {
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Locates the target file by the output URI's last segment inside the app's external
        // Pictures directory.
        File file = new File(main.getExternalFilesDir("Pictures"), output.getLastPathSegment());
        if (photo) {
            writePhoto(new FileOutputStream(file));
        }
        // Result data is null, as with a camera that writes to EXTRA_OUTPUT; with photo false
        // nothing is written, so the upload finds no file.
        shadowOf(main).receiveResult(camera, MainActivity.RESULT_OK, null);
    }

    /** Main for the role, after a scan of the order returned its id. */
    private MainActivity scanned(int role, String orderId) {
        signIn("A400", role);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scan intent this starts is discarded, and the order id is delivered to main as a
        // capture result, so no QR decoding is involved.
        main.onlyUploadPics(null);
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), MyApplication.RESULT_CAPTURE_CODE,
                new Intent().putExtra("orderId", orderId).putExtra("statusCode", role));
        return main;
    }

    /** The role's button on main, a scan of order 5f1a0004, a photo, and the row that ends it. */
    private MainActivity scanAndShoot(int role, int button) throws Exception {
        signIn("A400", role);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaptureActivity capture = scanFrom(main, button);
        show(capture, "5f1a0004");
        // Forwards the capture screen's actual result code and intent to main, as if returning
        // from it.
        shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
        camera(main, true);
        // The upload runs asynchronously and a row appears when it ends.
        waitFor(() -> !rows().isEmpty());
        return main;
    }

    @Test
    public void reviewerUploadsAnOrdersPhoto() throws Exception {
        assertTrue(scanAndShoot(4, R.id.bt_only_upload).findViewById(R.id.bt_only_upload).isShown());
        assertEquals("图片上传成功！", rows().get(0).uploadStatus);
        assertEquals(1, backend.order("5f1a0004").pictures.size());
        assertTrue(backend.isUploaded(backend.order("5f1a0004").pictures.get(0)));
        assertEquals(3, backend.order("5f1a0004").status);
    }

    @Test
    public void checkDoneUploadsToTheCheckListThenSwitches() throws Exception {
        // Under role 13 the upload button is hidden, and the photo goes to the order's
        // checkPictures while pictures stays empty.
        assertFalse(scanAndShoot(13, R.id.bt_only_switch).findViewById(R.id.bt_only_upload).isShown());
        assertEquals("状态切换成功！", rows().get(0).uploadStatus);
        assertEquals(13, backend.order("5f1a0004").status);
        assertEquals(1, backend.order("5f1a0004").checkPictures.size());
        assertTrue(backend.order("5f1a0004").pictures.isEmpty());
    }

    @Test
    public void uploadAndSubmitFailuresGiveFailureRows() throws Exception {
        // No photo file, so a failure row with the missing-file message is expected.
        camera(scanned(4, "5f1a0004"), false);
        waitFor(() -> rows().size() == 1);
        assertEquals("没有文件,图片文件上传失败", rows().get(0).uploadStatus);

        // An order id the backend does not know yields a STATE_FAIL row.
        camera(scanned(4, "5f1a9999"), true);
        waitFor(() -> rows().size() == 2);
        assertEquals(RequestResult.STATE_FAIL, rows().get(1).state);
        assertEquals("订单不存在：5f1a9999图片名上传失败", rows().get(1).uploadStatus);

        MainActivity main = scanned(4, "5f1a0004");
        // The backend stops after the scan but before the camera returns, so only the upload
        // fails; a network toast is expected.
        backend.stop();
        backend = null;
        camera(main, true);
        waitFor(() -> "网络异常，请稍后扫码重试！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void compressorScalesDownToTheUploadSize() throws Exception {
        // With an upload size of 720 x 1280, the 2000 x 1000 photo must come back 720 x 360: the
        // width is capped at 720 and the 2:1 ratio is kept (1000 * 720 / 2000 = 360).
        MyApplication.width = 720;
        MyApplication.height = 1280;
        File photo = File.createTempFile("photo", ".jpg");
        writePhoto(new FileOutputStream(photo));
        File[] result = new File[1];
        Utils.compressFileAsync(org.robolectric.RuntimeEnvironment.getApplication(), photo.getPath(),
                (success, file) -> result[0] = success ? file : null);
        waitFor(() -> result[0] != null);
        Bitmap small = BitmapFactory.decodeFile(result[0].getPath());
        assertEquals(720, small.getWidth());
        assertEquals(360, small.getHeight());
    }
}
