/*
 * Robolectric tests of scanning orders. signIn writes the static session in MyApplication directly
 * instead of logging in. CaptureActivity is either opened from a MainActivity button or built
 * alone with a "duty" extra, and show feeds a generated QR frame into its camera preview. Each
 * test then checks the backend's order record and the rows MyApplication keeps. The helpers are
 * static so PhotoTest can reuse them.
 */
package com.torrelin.flowscan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.kathline.barcode.CameraSourcePreview;
import com.kathline.barcode.GraphicOverlay;
import com.tallalix.zbar.scan.CaptureActivity;
import com.torrelin.flowscan.bean.OperateVO;
import com.torrelin.flowscan.bean.RequestResult;
import com.torrelin.flowscan.dialog.ModifyConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends BackendTestBase {

    /**
     * Mimics a login with one role: the operate list holds a single entry for statusCode, selected
     * at position 0.
     */
    static void signIn(String accountId, int statusCode) {
        MyApplication.accountId = accountId;
        MyApplication.statusCode = statusCode;
        MyApplication.operateVOs = new ArrayList<>();
        MyApplication.operateVOs.add(new OperateVO(statusCode, "role"));
        MyApplication.currentPostion = 0;
    }

    /** Main's "only switch" button, then the scan screen it opens. */
    static CaptureActivity scanFrom(MainActivity main, int button) {
        main.findViewById(button).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        return Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
    }

    static CaptureActivity capture() {
        // Builds the scan screen with no MainActivity behind it, so effects are checked on the
        // backend and rows only.
        return Robolectric.buildActivity(CaptureActivity.class, new Intent().putExtra("duty", "no_express")).setup().get();
    }

    /**
     * Hands the bitmap straight to the preview's onFrame, so decoding runs on the Frames image
     * with no camera.
     */
    static void show(CaptureActivity capture, String... codes) throws Exception {
        ((CameraSourcePreview) capture.findViewById(R.id.preview_view)).onFrame(Frames.of(codes));
    }

    /**
     * Rows live in the application singleton, so they accumulate across activities within a test.
     */
    static List<RequestResult> rows() {
        return MyApplication.getInstance().data;
    }

    @Test
    public void scanningAnOrderMovesItToTheRolesStatus() throws Exception {
        signIn("A100", 2);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        CaptureActivity capture = scanFrom(main, R.id.bt_only_switch);
        show(capture, "{\"f\":\"s\",\"c\":\"5f1a0001\"}");
        waitFor(capture::isFinishing);
        assertEquals(2, backend.order("5f1a0001").status);
        assertEquals(RequestResult.STATE_SUCCESS, rows().get(0).state);
        assertEquals("CF20261217001", rows().get(0).orderNumber);

        capture = scanFrom(main, R.id.bt_only_switch);
        show(capture, "5f1a0002");
        waitFor(capture::isFinishing);
        assertEquals(2, backend.order("5f1a0002").status);
        // Pausing and resuming lets the list show the second row; the newest order sits at
        // position 0.
        controller.pause().resume();
        ListView list = main.findViewById(R.id.state_list);
        // The ListView has no child views until it is measured and laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView newest = list.getChildAt(0).findViewById(R.id.tv_orderNumber);
        assertEquals("CF20261217002", newest.getText().toString());
        // A first back press only toasts, and the activity stays open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void reviewRoleReturnsTheOrderThenAdjustsAndSwitches() throws Exception {
        signIn("A400", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaptureActivity capture = scanFrom(main, R.id.bt_only_switch);
        show(capture, "5f1a0004");
        // For role 4 the scan finishes at once and returns the order id to main instead of calling
        // the backend; main then does the adjusting and switching.
        assertTrue(capture.isFinishing());
        assertEquals(MyApplication.RESULT_CAPTURE_CODE, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("5f1a0004", result.getStringExtra("orderId"));
        shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), MyApplication.RESULT_CAPTURE_CODE, result);
        waitFor(() -> backend.order("5f1a0004").status == 4);
        assertEquals("A400", backend.order("5f1a0004").adjustedBy);
        waitFor(() -> !rows().isEmpty());
        assertEquals("状态切换成功！", rows().get(0).uploadStatus);

        backend.stop();
        backend = null;
        // The same result again with the backend stopped: the progress dialog closes and no row is
        // added, so the size stays 1.
        shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), MyApplication.RESULT_CAPTURE_CODE, result);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, rows().size());
    }

    @Test
    public void severalCodesFreezeTheFrameAndTheTappedOneIsHandled() throws Exception {
        signIn("A100", 2);
        CaptureActivity capture = capture();
        // Two codes in one frame show the multi-code hint and freeze scanning, so the later
        // single-code frame is ignored and the screen stays open.
        show(capture, "5f1a0001", "5f1a0002");
        TextView hint = capture.findViewById(R.id.tv_multi_hint);
        assertTrue(hint.isShown());
        show(capture, "5f1a0004");
        assertFalse(capture.isFinishing());

        GraphicOverlay overlay = capture.findViewById(R.id.graphic_overlay);
        // The frame is 800 x 400 (two cells), and scale maps it into the overlay. Point (600, 200)
        // is the centre of the right cell, which holds 5f1a0002; only that order must change.
        float scale = Math.min(overlay.getWidth() / 800f, overlay.getHeight() / 400f);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 600 * scale, 200 * scale, 0));
        waitFor(capture::isFinishing);
        assertEquals(2, backend.order("5f1a0002").status);
        assertEquals(0, backend.order("5f1a0001").status);
    }

    @Test
    public void restartResumesScanningAfterAScanThatLeftTheScreenOpen() throws Exception {
        signIn("A100", 2);
        CaptureActivity capture = capture();
        // With the backend down the scan fails and the screen stays open; the sleep and the
        // instantly true wait give the failed request time to finish first.
        backend.stop();
        show(capture, "5f1a0001");
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(capture.isFinishing());
        startBackend();
        // After the backend returns, the same code is not handled again until restart-scan is
        // clicked, so the status is still 0.
        show(capture, "5f1a0001");
        assertEquals(0, backend.order("5f1a0001").status);
        capture.findViewById(R.id.capture_restart_scan).performClick();
        assertEquals("扫描中...", ((TextView) capture.findViewById(R.id.capture_scan_result)).getText().toString());
        show(capture, "5f1a0001");
        waitFor(capture::isFinishing);
        assertEquals(2, backend.order("5f1a0001").status);
    }

    @Test
    public void anOrderAwaitingConfirmationAsksThenConfirms() throws Exception {
        signIn("A100", 2);
        CaptureActivity capture = capture();
        show(capture, "5f1a0003");
        // An order awaiting confirmation opens ModifyConfirmDialog. The positive button clears
        // awaitConfirm and finishes the screen without adding a row.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ModifyConfirmDialog);
        assertTrue(backend.order("5f1a0003").awaitConfirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(capture::isFinishing);
        assertFalse(backend.order("5f1a0003").awaitConfirm);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void unknownOrderAndWrongCodeGiveFailureRows() throws Exception {
        signIn("A100", 2);
        CaptureActivity capture = capture();
        show(capture, "5f1a9999");
        waitFor(capture::isFinishing);
        assertEquals(RequestResult.STATE_FAIL, rows().get(0).state);
        assertEquals("订单不存在：5f1a9999", rows().get(0).uploadStatus);

        capture = capture();
        // A JSON code whose "f" is not "s" is rejected synchronously: the screen finishes at once,
        // and a row with the error text and no order number is added while the order stays
        // untouched.
        show(capture, "{\"f\":\"x\",\"c\":\"5f1a0001\"}");
        assertTrue(capture.isFinishing());
        assertEquals("扫描的订单二维码错误", rows().get(1).uploadStatus);
        assertNull(rows().get(1).orderNumber);
        assertEquals(0, backend.order("5f1a0001").status);
    }

    @Test
    public void decoctionRoleAlsoSendsTheDecoctionUpdate() throws Exception {
        // Under role 5 the scan sets the status and also sends the decoction update.
        signIn("A400", 5);
        CaptureActivity capture = capture();
        show(capture, "5f1a0004");
        waitFor(capture::isFinishing);
        assertEquals(5, backend.order("5f1a0004").status);
        assertTrue(backend.order("5f1a0004").decoctUpdated);
        assertEquals("操作成功", rows().get(0).uploadStatus);
    }
}
