/*
 * Robolectric tests of CameraActivity, run with native graphics and a shadowed Camera whose
 * takePicture yields a real JPEG. Each test opens the activity with a button-type extra, presses
 * the shutter, and waits for a new thumbnail tile. It then checks how the activity finishes:
 * result code 1001 with a "pathList" of saved photo paths, or no result intent. JpegCamera.blank
 * is static, so a test that sets it must clear it again.
 */
package com.torrelin.flowscan.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrelin.flowscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import static com.torrelin.flowscan.BackendTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

    /** The phone's camera: each picture is a 1600 x 1200 JPEG, or no data while blank is set. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so it affects every camera in the run until it is reset.
         */
        static boolean blank;

        /**
         * The real Camera object, passed back to the jpeg callback.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // When blank is set, the activity receives an empty byte array instead of an image.
            jpeg.onPictureTaken(blank ? new byte[0] : out.toByteArray(), camera);
        }
    }

    private CameraActivity open(int buttonType) {
        return Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("currentButtonType", buttonType)).setup().get();
    }

    private static void shoot(CameraActivity camera) {
        LinearLayout tiles = camera.findViewById(R.id.mLinearLayout);
        // Counting tiles before the click keeps the wait independent of earlier shots.
        int before = tiles.getChildCount();
        camera.findViewById(R.id.btn_shutter).performClick();
        waitFor(() -> tiles.getChildCount() == before + 1);
    }

    @Test
    public void shutterThenNextReturnsThePhotosPath() {
        // Button type 2 shows the camera_hint_only text.
        CameraActivity camera = open(2);
        assertEquals(camera.getString(R.string.camera_hint_only), ((TextView) camera.findViewById(R.id.tv_hint)).getText().toString());
        shoot(camera);
        camera.findViewById(R.id.btn_next).performClick();
        assertTrue(camera.isFinishing());
        // Next finishes with code 1001 and a pathList of exactly one non-empty file.
        assertEquals(1001, shadowOf(camera).getResultCode());
        ArrayList<String> paths = shadowOf(camera).getResultIntent().getStringArrayListExtra("pathList");
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).length() > 0);
    }

    @Test
    public void aSecondShotIsRefusedAndADeletedTileLeavesNothingToSend() {
        // Type 0 allows one photo, so a second shutter press only toasts and adds no tile. Once
        // the tile is deleted, next toasts and the activity stays open.
        CameraActivity camera = open(0);
        shoot(camera);
        camera.findViewById(R.id.btn_shutter).performClick();
        assertEquals("最多只能上传1张", ShadowToast.getTextOfLatestToast());
        LinearLayout tiles = camera.findViewById(R.id.mLinearLayout);
        assertEquals(1, tiles.getChildCount());
        tiles.getChildAt(0).findViewById(R.id.image_delete).performClick();
        assertEquals(0, tiles.getChildCount());
        camera.findViewById(R.id.btn_next).performClick();
        assertEquals("请先拍照", ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void cancelAsksWhetherToSendThePhotos() {
        CameraActivity keep = open(0);
        shoot(keep);
        keep.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(keep::isFinishing);
        assertEquals(1, shadowOf(keep).getResultIntent().getStringArrayListExtra("pathList").size());

        CameraActivity drop = open(0);
        shoot(drop);
        drop.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(drop::isFinishing);
        assertEquals(1001, shadowOf(drop).getResultCode());
        assertNull(shadowOf(drop).getResultIntent());
        File dir = drop.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        // Exactly one file remains in the Pictures directory after the keep and drop cases.
        assertEquals(1, dir.list().length);

        CameraActivity none = open(0);
        none.findViewById(R.id.btn_cancel).performClick();
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getResultIntent());
    }

    @Test
    public void aPictureThatCannotBeSavedLeavesTheShutterWorking() {
        CameraActivity camera = open(0);
        // Cleared straight after the click, which assumes the click reaches takePicture before
        // returning, so later shots produce real JPEGs.
        JpegCamera.blank = true;
        camera.findViewById(R.id.btn_shutter).performClick();
        JpegCamera.blank = false;
        // After the empty picture the shutter must become clickable again, and a real shot then
        // adds a tile.
        waitFor(() -> camera.findViewById(R.id.btn_shutter).isClickable());
        shoot(camera);
    }

    @Test
    public void afterAPauseTheBackCameraTakesThePhoto() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers the back camera as id 0 and the front camera as id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        shoot(controller.get());
        // After the pause and resume, the last camera opened must be the back one, id 0.
        controller.pause().resume();
        LinearLayout tiles = controller.get().findViewById(R.id.mLinearLayout);
        tiles.getChildAt(0).findViewById(R.id.image_delete).performClick();
        shoot(controller.get());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
