/*
 * Drives the express and logistics screens under Robolectric against the test backend that
 * BackendTestBase starts before each test. Each test signs in with ScanTest.signIn, feeds codes to
 * the scan screen with ScanTest.show, and idles the main looper. It then checks the order the
 * backend holds and the rows from ScanTest.rows. The cases cover one-scan binding at company
 * position 1, the second barcode scan at position 0 with its four-second pause, failures after the
 * backend stops, and a logistics receipt.
 */
package com.torrelin.flowscan;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallalix.zbar.scan.CaptureActivity;
import com.torrelin.flowscan.bean.RequestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.torrelin.flowscan.ScanTest.rows;
import static com.torrelin.flowscan.ScanTest.show;
import static com.torrelin.flowscan.ScanTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpressTest extends BackendTestBase {

    /** The express screen with the company at position chosen, then its scan screen. */
    private ActivityController<CaptureActivity> expressScan(int position) {
        signIn("A200", 7);
        ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class).setup().get();
        Spinner spinner = express.findViewById(R.id.spi_express_type);
        // The company list loads from the backend asynchronously, so the test waits for all 5
        // entries before checking the first and selecting one.
        waitFor(() -> spinner.getCount() == 5);
        assertEquals("自营物流", spinner.getSelectedItem());
        spinner.setSelection(position);
        // The selection reaches MyApplication.expressType only after waitFor idles the main
        // looper.
        waitFor(() -> MyApplication.expressType == position);
        express.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(express).getNextStartedActivity();
        assertEquals("express", scan.getStringExtra("duty"));
        return Robolectric.buildActivity(CaptureActivity.class, scan).setup();
    }

    @Test
    public void selfDeliveryBindsTheOrderInOneScan() throws Exception {
        CaptureActivity capture = expressScan(1).get();
        show(capture, "5f1a0005");
        waitFor(capture::isFinishing);
        assertEquals(7, backend.order("5f1a0005").status);
        assertEquals(MyApplication.EXP_ID_JLS, backend.order("5f1a0005").expId);
        assertNull(backend.order("5f1a0005").oesNumber);
        // Only the order-code line is recorded here; the third-party case appends a second line
        // with the barcode.
        assertEquals("订单二维码", rows().get(0).uploadStatus);
    }

    @Test
    public void thirdPartyBindsTheExpressNumberOfASecondScan() throws Exception {
        ActivityController<CaptureActivity> controller = expressScan(0);
        CaptureActivity capture = controller.get();
        TextView prompt = capture.findViewById(R.id.capture_scan_result);
        assertEquals("先扫订单二维码！", prompt.getText().toString());
        show(capture, "5f1a0005");
        // Right after the first scan the prompt changes, and 4 seconds of looper time must pass
        // before the next prompt appears.
        assertEquals("请将手机离开二维码，稍等4秒才能再次扫描", prompt.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("再次扫描第三方快递的条形码!", prompt.getText().toString());
        show(capture, "5f1a0005");
        // After the second order-code scan the screen stays open and the backend holds status 6.
        assertFalse(capture.isFinishing());
        assertEquals(6, backend.order("5f1a0005").status);
        controller.pause().resume();
        // The barcode scan comes after a pause and resume of the scan screen and must still bind.
        show(capture, "SF1234567890");
        waitFor(capture::isFinishing);
        assertEquals("5b0c2d1e44f4a1b2c3d4e5f6", backend.order("5f1a0005").expId);
        assertEquals("SF1234567890", backend.order("5f1a0005").oesNumber);
        assertEquals("订单二维码\n物流条形码：SF1234567890", rows().get(0).uploadStatus);
    }

    @Test
    public void theOrderCodeSeenAgainPausesScanningForAnotherFourSeconds() throws Exception {
        CaptureActivity capture = expressScan(0).get();
        // Scanning the order code again after the wait starts another four-second pause, yet the
        // barcode scanned after it still binds.
        show(capture, "5f1a0005");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        show(capture, "5f1a0005");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        show(capture, "SF1234567890");
        waitFor(capture::isFinishing);
        assertEquals("SF1234567890", backend.order("5f1a0005").oesNumber);
    }

    @Test
    public void stoppedServerRecordsFailedBindingAndReceipt() throws Exception {
        CaptureActivity capture = expressScan(1).get();
        backend.stop();
        // Nulled so that stopBackend in @After skips it; the scan then cannot reach the server.
        backend = null;
        show(capture, "5f1a0005");
        waitFor(capture::isFinishing);
        assertEquals(RequestResult.STATE_FAIL, rows().get(0).state);

        // A second sign-in, then a scan screen built directly with duty "express", must append a
        // second failed row at index 1.
        signIn("A300", 8);
        capture = Robolectric.buildActivity(CaptureActivity.class, new Intent().putExtra("duty", "express")).setup().get();
        show(capture, "5f1a0005");
        waitFor(capture::isFinishing);
        assertEquals(RequestResult.STATE_FAIL, rows().get(1).state);
    }

    @Test
    public void stoppedServerToastsTheListFailure() {
        backend.stop();
        backend = null;
        signIn("A200", 7);
        Robolectric.buildActivity(ExpressActivity.class).setup();
        // Without a backend the company list fails; waitFor idles the looper until that text is
        // the latest toast.
        waitFor(() -> "获取快递商家列表失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logisticsConfirmsReceipt() throws Exception {
        signIn("A300", 8);
        LogisticsActivity logistics = Robolectric.buildActivity(LogisticsActivity.class).setup().get();
        assertEquals(MyApplication.OPER_TYPE_BIND_PHONE_NUM, MyApplication.operType);
        // The confirm-received button is pressed before the scan button starts the scan screen.
        logistics.findViewById(R.id.gbtn_confirm_received).performClick();
        logistics.findViewById(R.id.btn_scan).performClick();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(logistics).getNextStartedActivity()).setup().get();
        // The code is JSON whose "c" field carries the order code 5f1a0005.
        show(capture, "{\"f\":\"s\",\"c\":\"5f1a0005\"}");
        waitFor(capture::isFinishing);
        assertEquals(8, backend.order("5f1a0005").status);
        assertEquals(Integer.valueOf(1), backend.order("5f1a0005").isReceive);
        // The row holds an order number that differs from the scanned code.
        assertEquals("CF20261217005", rows().get(0).orderNumber);
    }
}
