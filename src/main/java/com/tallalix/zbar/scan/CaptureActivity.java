/*
 * Runs a camera barcode scanner through MLKit and turns each decoded code into an order
 * state-change request chosen by MyApplication.statusCode and the user's role. showScanResult
 * stops the processor after every hit, and scanning resumes only through the restart button,
 * onResume after a pause, or the delayed runnable used by the two-scan third-party express flow.
 * Parsed order ids are kept in the orderId field or in bindInfo, and requestStateChange picks one
 * of three response handlers that read them. Each handled response that reaches doSuccess or
 * doFail plays a sound, vibrates, appends a RequestResult to the application-wide list and
 * finishes the activity.
 */
package com.tallalix.zbar.scan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.kathline.barcode.BitmapUtils;
import com.kathline.barcode.CameraImageGraphic;
import com.kathline.barcode.CameraSourcePreview;
import com.kathline.barcode.FrameMetadata;
import com.kathline.barcode.GraphicOverlay;
import com.kathline.barcode.MLKit;
import com.kathline.barcode.barcodescanner.WxGraphic;
import com.torrelin.flowscan.MyApplication;
import com.torrelin.flowscan.R;
import com.torrelin.flowscan.bean.RequestResult;
import com.torrelin.flowscan.dialog.ModifyConfirmDialog;
import com.torrelin.flowscan.http.JsonHttpResponseHandler;
import com.torrelin.flowscan.http.RequestParams;
import com.torrelin.flowscan.request.DecoctServerWSRequest;
import com.torrelin.flowscan.request.ScanResultRequest;
import com.torrelin.flowscan.request.StateChangRequest;
import com.torrelin.flowscan.util.DLog;
import com.torrelin.flowscan.util.OrderNumberUtil;
import com.torrelin.flowscan.util.Utils;
import com.torrelin.flowscan.wiget.RoundDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;


public class CaptureActivity extends AppCompatActivity {

    /**
     * Used as the log tag for every Log.e call in the activity.
     */
    private static final String TAG = CaptureActivity.class.getName();

    public static final int MSG_SEND_PRESCRIPTION_RSP = 1;

    private RelativeLayout scanCropView;
    private ImageView scanLine;

    private MediaPlayer mediaPlayer;
    private MediaPlayer failMediaPlayer;
    private boolean playBeep;
    /**
     * Left and right channel volume passed to MediaPlayer.setVolume, on a 0.0 to 1.0 scale, for
     * both the success and failure players.
     */
    private static final float BEEP_VOLUME = 0.50f;
    private boolean vibrate;
    /**
     * Vibration length in milliseconds, used on every success and failure.
     */
    private static final long VIBRATE_DURATION = 200L;

    public static final int REQUEST_QUERY = 1;
    private Rect mCropRect = null;
    private boolean barcodeScanned = false;
    private boolean previewing = true;
    private int scanType = 0;
    private String expressOder = "";
    private boolean isExpressRelated;
    private List<String> imageUrls;
    private TextView scanResult;
    private Button scanRestart;
    private AppCompatTextView tv_multi_hint;
    private RelativeLayout scanContainer;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private MLKit mlKit;
    private FrameLayout scanPreview;
    /**
     * Set by releaseCamera in onPause; onResume restarts the processor only when this is true,
     * that is, only after a pause has stopped it.
     */
    private boolean isStop = false;
    /**
     * Shakes the result text horizontally to draw attention to the prompt shown after the first
     * third-party scan.
     */
    public Animation answerShakeAnimation;
    private DecoctServerWSRequest.IDecoctServerWSResponseHandler sendPrescriptionToServerHandler;

    private String orderId;
    public static final int REQUEST_EXPRESS_RELATIVE = 2;
    /**
     * Receives MSG_SEND_PRESCRIPTION_RSP messages and turns them into a success or exception
     * record through sendPrescriptionRspProc.
     */
    Handler mHandler;
    /**
     * Holds the order id and the express number for the status 7 binding request; it is created
     * once per activity, so values persist between scans in one session.
     */
    BindInfo bindInfo = new BindInfo();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // True only when the launching intent's "duty" extra equals "express".
        isExpressRelated = getIntent().getStringExtra("duty").equals("express");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById();
        addEvents();
        String expId = MyApplication.getSelectedExpressTypeId();
        // A no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread in onCreate, so handleMessage runs on the UI thread and may touch views.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (MSG_SEND_PRESCRIPTION_RSP == msg.what) {
                    Bundle data = msg.getData();
                    boolean result = false;
                    // An empty bundle counts as a failed send, so the record gets STATE_EXCEPTION
                    // rather than STATE_SUCCESS.
                    if (!data.isEmpty()) {
                        result = data.getBoolean("result");
                    }
                    Log.e(TAG, "CaptureActivity mHandler received message");
                    sendPrescriptionRspProc(result, null);
                }
            }
        };

        // third-party express: the order code is scanned first, then the express barcode
        if (MyApplication.statusCode == 7
                && !expId.equals(MyApplication.EXP_ID_AGM)
                && !expId.equals(MyApplication.EXP_ID_JLS)
                && !expId.equals(MyApplication.EXP_ID_FLASH)
                && !expId.equals(MyApplication.EXP_ID_CITY)) {
            // The same text size, colour and margin are reused by runnable when it prompts for the
            // second scan.
            scanResult.setTextSize(20);
            scanResult.setTextColor(ContextCompat.getColor(this, R.color.white));
            scanResult.setText("先扫订单二维码！");

            // The margin is only changed when the parent is a RelativeLayout; otherwise the text
            // keeps its layout position.
            if (scanResult.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) scanResult.getLayoutParams()).bottomMargin = 50;
            }
        }
    }

    /**
     * A false result is still reported through doSuccess, with STATE_EXCEPTION, because the state
     * switch itself succeeded. The order number is null when this is called from mHandler.
     */
    private void sendPrescriptionRspProc(boolean result, String orderNumber) {
        Log.e(TAG, "sendPrescriptionRspProc result=" + result);
        if (result) {
            doSuccess("向煎药服务器发送煎药单信息成功！", orderNumber, RequestResult.STATE_SUCCESS);
        } else {
            doSuccess("向煎药服务器发送煎药单信息失败，但是状态切换成功！", orderNumber, RequestResult.STATE_EXCEPTION);
        }
    }

    private void findViewById() {
        // Moves from -3 to +3 pixels on the x axis; CycleInterpolator(4) repeats that swing four
        // times within the 500 ms duration.
        answerShakeAnimation = new TranslateAnimation(-3, 3, 0, 0);
        answerShakeAnimation.setInterpolator(new CycleInterpolator(4));
        answerShakeAnimation.setDuration(500);
        scanResult = (TextView) findViewById(R.id.capture_scan_result);
        scanRestart = (Button) findViewById(R.id.capture_restart_scan);
        tv_multi_hint = findViewById(R.id.tv_multi_hint);
        preview = (CameraSourcePreview) findViewById(R.id.preview_view);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphic_overlay);
        // The MLKit helper drives the preview and draws on the overlay; its own beep and vibration
        // are turned off because this activity plays its own sounds in playBeepSoundAndVibrate.
        mlKit = new MLKit(this, preview, graphicOverlay);
        mlKit.setPlayBeepAndVibrate(false, false);
        /****************获取配置以及设置监听***************/
        //条码类型可以根据自己的需求自己添加
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(
                                Barcode.FORMAT_QR_CODE,
                                Barcode.FORMAT_AZTEC)
                        .build();
        mlKit.setBarcodeFormats(null);//options可以单独传入条码类型，也可以直接传入null,内部已经有配置好的默认条码类型
        // Successful frames go to showScanResult; onFail has an empty body, so detector errors
        // produce no message and scanning state is unchanged.
        mlKit.setOnScanListener(new MLKit.OnScanListener() {
            @Override
            public void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay, InputImage image) {
                showScanResult(barcodes, graphicOverlay, image);
            }

            @Override
            public void onFail(int errorCode, Exception e) {

            }
        });
    }

    private void showScanResult(List<Barcode> barcodes, GraphicOverlay graphicOverlay, InputImage image) {
        //并没有扫描到结果
        if (barcodes.isEmpty()) {
            return;
        }
        // A single code is handled at once, with source 0 marking an automatic pick.
        if (barcodes.size() == 1) {//单个二维码
            doScanResult(0,barcodes.get(0).getRawValue());
        } else {
            // With several codes, the frame is frozen on the overlay and the user picks one by
            // tapping its marker.
            tv_multi_hint.setVisibility(View.VISIBLE);
            ByteBuffer buffer = image.getByteBuffer();
            Bitmap bitmap;
            // A buffer-backed image is converted to a bitmap using its width, height and rotation
            // so the drawn frame matches the preview orientation; otherwise the image's own bitmap
            // is used.
            if (buffer != null){
                FrameMetadata.Builder builder = new FrameMetadata.Builder();
                builder.setWidth(image.getWidth())
                        .setHeight(image.getHeight())
                        .setRotation(image.getRotationDegrees());
                FrameMetadata metadata = builder.build();
                bitmap = BitmapUtils.getBitmap(buffer, metadata);
            }else{
                bitmap = image.getBitmapInternal();
            }
            // If no bitmap can be obtained, only the markers are drawn, without the frozen frame
            // beneath them.
            if (bitmap != null){
                CameraImageGraphic graphic = new CameraImageGraphic(graphicOverlay, bitmap);
                graphicOverlay.add(graphic);
            }
            // Adds one tappable marker per detected code, each drawn in the accent colour with the
            // arrow icon.
            for (int i = 0; i < barcodes.size(); i++) {
                Barcode barcode = barcodes.get(i);
                WxGraphic addGraphic = new WxGraphic(graphicOverlay, barcode);
                addGraphic.setColor(getResources().getColor(R.color.colorAccent));
                addGraphic.setBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_scan_arrow));
                // A tap passes that marker's raw value with source 1, so the chosen code goes
                // through the same path as a single scan.
                addGraphic.setOnClickListener(new WxGraphic.OnClickListener() {
                    @Override
                    public void onClick(Barcode barcodes) {
                        doScanResult(1,barcodes.getRawValue());
                    }
                });
                graphicOverlay.add(addGraphic);
            }
        }
        // Always true here because the empty case returned earlier; the processor stops after any
        // hit so no new frames replace the result or the markers.
        if (barcodes.size() > 0){
            mlKit.stopProcessor();//停止扫码
        }
    }

    /**
     * Routes a raw value by role first, then by status code; source is passed in as 0 for an
     * automatic single scan and 1 for a tapped marker.
     */
    private void doScanResult(int source, String rawValue) {
        // Null or empty raw values are dropped without any feedback.
        if (!TextUtils.isEmpty(rawValue)) {
            Log.e(TAG, rawValue);
            // Status-change users send one scan straight to requestStateChange, with the parsed id
            // kept in the orderId field.
            if (MyApplication.isStatusChangeRole()) {
                doOnStopScanning();
                orderId = getOrderId(rawValue);
                if (orderId.isEmpty()) {
                    doFail("扫描的订单二维码错误", null);
                } else {
                    requestStateChange();
                }
            } else {
                // Status 7 goes to the consignor flow and 8 to the logistics flow; any other
                // status code with a non-status-change role ends here without a request.
                if (7 == MyApplication.statusCode) {//配餐员第一次扫描
                    Log.e(TAG, "MyApplication.statusCode == 7");
                    consignorProc(rawValue);
                } else if (8 == MyApplication.statusCode) {
                    Log.e(TAG, "MyApplication.statusCode == 8");
                    logisticsProc(rawValue);
                }
            }
        }
    }

    private void addEvents() {
        // Restart only acts after doOnStopScanning has set barcodeScanned, so during the first
        // half of a third-party scan the button does nothing.
        scanRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeScanned) {
                    barcodeScanned = false;
                    scanResult.setTextColor(ContextCompat.getColor(CaptureActivity.this, R.color.white));
                    scanResult.setText("扫描中...");
                    mlKit.startProcessor();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the processor here sets isStop, which onResume uses to restart it.
        releaseCamera();

    }

    @Override
    protected void onResume() {
        super.onResume();
        initViews();

        // Sounds are off when the ringer is silent or vibrate-only, and the check runs on every
        // resume so a change of ringer mode is picked up.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Both init methods only build their player when it is still null, so repeated resumes
        // reuse the prepared players.
        initBeepSound();
        initFailSound();
        vibrate = true;

        // The processor is restarted only after a pause stopped it, not on the first resume after
        // onCreate.
        if (isStop){
            if (mlKit != null){
                mlKit.startProcessor();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable keeps the delayed restart from calling the MLKit processor
        // and the views after the activity is destroyed.
        scanResult.clearAnimation();
        scanResult.removeCallbacks(runnable);
    }

    private void releaseCamera() {
        mlKit.stopProcessor();
        isStop = true;
    }

    /**
     * This runs 4 s after a first third-party scan, or a repeat of it, to turn scanning back on
     * for the express barcode.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // showScanResult stops the processor after every hit, so this restart is what allows
            // the second, express barcode scan.
            mlKit.startProcessor();
            scanResult.setTextSize(20);
            scanResult.setTextColor(ContextCompat.getColor(CaptureActivity.this, R.color.white));
            scanResult.setText("再次扫描第三方快递的条形码!");

            if (scanResult.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) scanResult.getLayoutParams()).bottomMargin = 50;
            }
        }
    };

    // JSON codes carry the order id in "c" when "f" is "s"; any other text is used as is
    private String getOrderId(String results) {
        // Example: {"f":"s","c":"A12"} gives "A12"; {"f":"x","c":"A12"} gives ""; plain text "A12"
        // is returned unchanged. Malformed JSON, or JSON missing "f" or "c", throws JSONException,
        // which is caught, so the result is "" and callers report a wrong order code.
        String orderId = results;
        if (results.startsWith("{")) {
            orderId = "";
            try {
                JSONObject request;
                request = new JSONObject(results);
                if (request.getString("f").equals("s")) {
                    orderId = request.getString("c");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orderId;
    }

    /**
     * Stops scanning, stores the parsed id in bindInfo and sends the request, or records a failure
     * when the code holds no id.
     */
    private void consignorProcChangeState(String results) {
        doOnStopScanning();
        bindInfo.orderId = getOrderId(results);
        if (bindInfo.orderId.isEmpty()) {
            doFail("扫描的订单二维码错误", null);
        } else {
            requestStateChange();
        }
    }

    /**
     * Self-operated express needs only the order code, so a single scan both parses the id and
     * sends the status 7 request.
     */
    private void consignorProcBindOrderToSelfExpress(String results) {
        doOnStopScanning();
        bindInfo.orderId = getOrderId(results);
        if (bindInfo.orderId.isEmpty()) {
            doFail("扫描的订单二维码错误", null);
        } else {
            requestStateChange();
        }
    }

    /**
     * Empty until the first third-party scan; compared with later raw values to tell the order
     * code from the express barcode.
     */
    String firstScanResult = "";

    /**
     * Third-party express needs two scans: the first raw code is remembered and parsed as the
     * order id, and a later code is bound as the express number only if it differs from the first.
     * A repeat of the first code is ignored, so the order code still in view cannot be taken as
     * the express barcode, and scanning restarts after the same 4 s pause.
     */
    private void consignorProcBindOrderToThirdExpress(String results) {
        // First scan: the raw value is stored before parsing, so even an unparsable code fills
        // firstScanResult before doFail finishes the activity.
        if (firstScanResult.isEmpty()) {
            Log.e(TAG, "first scan, continue second scan");
            firstScanResult = results;
            bindInfo.orderId = getOrderId(results);
            if (bindInfo.orderId.isEmpty()) {
                doFail("扫描的订单二维码错误", null);
            } else {
                // The shake, red prompt and 4000 ms delay give the user time to move away from the
                // order code before runnable restarts scanning.
                scanResult.startAnimation(answerShakeAnimation);
                scanResult.setTextColor(ContextCompat.getColor(CaptureActivity.this, R.color.red));
                scanResult.setText("请将手机离开二维码，稍等4秒才能再次扫描");
                scanResult.postDelayed(runnable, 4000);
                playBeepSoundAndVibrate(true);
            }
        } else if (!firstScanResult.equals(results)) {
            Log.e(TAG, "second scan, send bind request");
            bindInfo.oesNumber = results;
            doOnStopScanning();
            requestStateChange();
        } else {
            // A repeat of the order code only schedules another restart; each repeat queues its
            // own runnable.
            scanResult.postDelayed(runnable, 4000);
        }
    }

    /**
     * Receipt flow for status 8: one scan gives the order id in the orderId field, and
     * logisticsHandler handles the reply.
     */
    private void logisticsProc(String results) {
        doOnStopScanning();
        orderId = getOrderId(results);
        if (orderId.isEmpty()) {
            doFail("扫描的订单二维码错误", null);
        } else {
            requestStateChange();
        }
    }

    /**
     * The selected express type decides between the one-scan self-express path and the two-scan
     * third-party path.
     */
    private void consignorProc(String results) {
        Log.e(TAG, "consignorProc()::");
        String expId = MyApplication.getSelectedExpressTypeId();

        // The same four express ids are treated as self-operated in onCreate, requestStateChange
        // and expressHandler, so all four places must change together.
        if (expId.equals(MyApplication.EXP_ID_JLS) || expId.equals(MyApplication.EXP_ID_AGM)
                || expId.equals(MyApplication.EXP_ID_FLASH)
                || expId.equals(MyApplication.EXP_ID_CITY)) {
            Log.e(TAG, "expId.equals(MyApplication.EXP_ID_JLS)");
            DLog.eLog("正在配送-自营物流："+expId+",result:"+results);
            consignorProcBindOrderToSelfExpress(results);
        } else {
            Log.e(TAG, "expId.equals(MyApplication.EXP_ID_JLS) == false");
            Log.e(TAG, "first scan result=" + firstScanResult);
            Log.e(TAG, "current scan result=" + results);
            consignorProcBindOrderToThirdExpress(results);
        }
    }

    /**
     * barcodeScanned is the flag the restart button checks before restarting the processor.
     */
    private void doOnStopScanning() {
        previewing = false;
        barcodeScanned = true;
    }

    /**
     * Builds the request from shared state: statusCode and role choose both the parameters and the
     * response handler, and the order id comes from orderId or bindInfo depending on which scan
     * path ran.
     */
    private void requestStateChange() {

        StateChangRequest sentRequest = new StateChangRequest();
        RequestParams params = new RequestParams();
        //init request data
        params.add("accountId", MyApplication.accountId);
        params.add("statusCode", String.valueOf(MyApplication.statusCode));
        // The progress dialog is shown before branching; each response handler and the status 4 or
        // 13 branch cancel it.
        RoundDialog.showRoundProcessDialog(this);
        if (MyApplication.isStatusChangeRole()) {

            // Status 4 and 13 send no request. The order id and status code go back to the caller
            // with RESULT_CAPTURE_CODE, so the dialog is cancelled here because no response will
            // arrive.
            if (MyApplication.statusCode == 4 || MyApplication.statusCode == MyApplication.STATUS_CODE_CHECK_DONE_13) {
                DLog.eLog("正在审方");
                RoundDialog.cancelRoundDialog();
                Intent i = new Intent();
                //设置返回数据
                i.putExtra("orderId", orderId);
                i.putExtra("statusCode", MyApplication.statusCode);
                //设置返回代码
                this.setResult(MyApplication.RESULT_CAPTURE_CODE, i);
                finish();
            } else {
                // Other status-change codes send the scanned order id, and the generic handler
                // processes the reply.
                params.add("orderId", orderId);
                sentRequest.updateState(params, handler);
            }
        } else if (MyApplication.statusCode == 7) {
            params.add("orderId", bindInfo.orderId);
            String expId = MyApplication.getSelectedExpressTypeId();
            params.add("expId", expId);
            if (!expId.equals(MyApplication.EXP_ID_AGM)
                    && !expId.equals(MyApplication.EXP_ID_JLS)
                    && !expId.equals(MyApplication.EXP_ID_FLASH)
                    && !expId.equals(MyApplication.EXP_ID_CITY)) {
                // Only third-party express carries the scanned express number; self-express
                // requests leave it out.
                params.add("oesNumber", bindInfo.oesNumber);
            }
            DLog.eLog("正在配送-自营物流参数："+params.toString());
            sentRequest.updateState(params, expressHandler);
        } else if (MyApplication.statusCode == 8) {
            // Status 8 sends the orderId field parsed by logisticsProc.
            params.add("orderId", orderId);
            // Binding a phone number sends isReceive 0, and every other operation type sends 1.
            if(MyApplication.operType==MyApplication.OPER_TYPE_BIND_PHONE_NUM)
                params.add("isReceive", String.valueOf(0));
            else if(MyApplication.OPER_TYPE_CONFIRM_RECEIVED==MyApplication.operType)
                params.add("isReceive", String.valueOf(1));
            else
                params.add("isReceive", String.valueOf(1));
            DLog.eLog("客户已收货请求参数："+params.toString());
            sentRequest.updateState(params, logisticsHandler);
        }

    }

    /**
     * state is stored as the record state: STATE_SUCCESS is full success and STATE_EXCEPTION means
     * the state changed but the prescription send failed. doFail always stores STATE_FAIL. Each
     * call appends to the application-wide list and finishes the activity.
     */
    private void doSuccess(String uploadStatusMsg, String resultOrderNumber, int state) {
        // Plays the success sound and vibrates even for STATE_EXCEPTION, since the state change
        // itself went through.
        Log.e(TAG, "doSuccess()::" + uploadStatusMsg + "   " + resultOrderNumber);
        playBeepSoundAndVibrate(true);
        String time = Utils.getCurTime();
        // When confirming receipt the daily scan count is not requested.
        if(MyApplication.operType != MyApplication.OPER_TYPE_CONFIRM_RECEIVED)
            getScanCount();
        scanResult.setText("扫描成功！：扫描结果 " + uploadStatusMsg + orderId);

        RequestResult resItem = new RequestResult();
        resItem.uploadStatus = uploadStatusMsg;
        resItem.orderId = orderId;
        resItem.orderNumber = resultOrderNumber;
        resItem.time = time;
        resItem.state = state;
        // The record is added to the shared application list, where it outlives this activity.
        MyApplication.getInstance().data.add(resItem);
        // Finishing right after the asynchronous count request is sent means its toast uses this
        // activity as the context after it has finished.
        this.finish();

    }

    /**
     * Asks the server for the account's count with type 2 and shows it as a toast.
     */
    private void getScanCount() {
        ScanResultRequest.orderCount(MyApplication.accountId, 2,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // Only errorCode 100 shows the count; other codes are silent, and a
                            // missing key is caught as JSONException.
                            if (response.getInt("errorCode") == 100) {
                                int orderCount = response.getInt("data");
                                Utils.showToast(CaptureActivity.this,"当天成功扫码累计："+ orderCount + "次");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Toast.makeText(CaptureActivity.this, R.string.logging_check,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The failure sound plays, one record with STATE_FAIL is appended, and the activity finishes,
     * so each scan session ends with at most one record.
     */
    private void doFail(String msg, String orderNumber) {
        // The order id shown and stored is the orderId field, so the status 7 path, which keeps
        // its id in bindInfo, records whatever orderId currently holds.
        Log.e(TAG, "doFail()::" + msg + "    " + orderId);
        playBeepSoundAndVibrate(false);
        String time = Utils.getCurTime();
        scanResult.setText("操作失败：  " + msg + orderId);

        RequestResult resItem = new RequestResult();
        resItem.uploadStatus = msg;
        resItem.orderId = orderId;
        resItem.orderNumber = orderNumber;
        resItem.time = time;
        resItem.state = RequestResult.STATE_FAIL;
        MyApplication.getInstance().data.add(resItem);

        Utils.showToast(CaptureActivity.this, "扫码失败，请重试");
        finish();
    }

    /**
     * Status 5 needs a second request after the state change; its success or failure becomes the
     * record for the scan, so both callbacks end the activity.
     */
    private void updateDecoteOrder(String orderNumber) {
        StateChangRequest sentRequest = new StateChangRequest();
        RequestParams params = new RequestParams();
        //init request data
        params.add("odrId", orderId);
        sentRequest.updateDecoctState(params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                RoundDialog.cancelRoundDialog();
                DLog.eLog("煎药响应成功--*");
                doSuccess("操作成功", orderNumber, RequestResult.STATE_SUCCESS);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DLog.eLog("煎药响应失败--*");
                doFail(throwable.getMessage(), orderNumber);
                RoundDialog.cancelRoundDialog();
            }
        });
    }

    /**
     * Shown for response status 12 with the server's message; the request is sent only if the user
     * confirms.
     */
    private void showModifyConfirmDialog(String msg) {
        ModifyConfirmDialog confirmDialog = new ModifyConfirmDialog(this, msg,
                new ModifyConfirmDialog.IConfirmListener() {
                    @Override
                    public void onConfirm() {
                        submitConfirm();
                    }
                });
        confirmDialog.show();
    }

    /**
     * Both outcomes just close the dialog and finish, so this path adds no RequestResult to the
     * shared list.
     */
    private void submitConfirm() {
        RoundDialog.showRoundProcessDialog(this);

        StateChangRequest sentRequest = new StateChangRequest();
        RequestParams params = new RequestParams();
        //init request data
        params.add("orderId", orderId);
        sentRequest.confirmModify(params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                RoundDialog.cancelRoundDialog();
                CaptureActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                RoundDialog.cancelRoundDialog();
                CaptureActivity.this.finish();
            }
        });
    }

    private void initViews() {
    }

    /**
     * Handles status-change role responses: status 1 is success, 12 asks for confirmation, and any
     * other status is recorded as a failure with the server's message.
     */
    private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            RoundDialog.cancelRoundDialog();
            DLog.e("切换状态：" + response.toString());
            // The order number is read before checking the status so it can go into either record.
            String orderNumber = OrderNumberUtil.getOrderNuber(response);
            try {
                if(response.getInt("status") == 1) {
                    Log.e(TAG, "response.getInt(\"status\") == 1");
                    Log.e(TAG, "MyApplication.statusCode=" + MyApplication.statusCode
                    + ",delegateFormId=" + DecoctServerWSRequest.delegateFormId);
                    DLog.eLog("熬药单号是："+DecoctServerWSRequest.delegateFormId.isEmpty());
                    // Status 5 delays the success record until the decoct update answers in
                    // updateDecoteOrder.
                    if (MyApplication.statusCode == 5) {
                        updateDecoteOrder(orderNumber);
                    } else {
                        doSuccess("操作成功", orderNumber, RequestResult.STATE_SUCCESS);
                    }
                } else if (response.getInt("status") == 12) {
                    String errMsg = response.getString("message");
                    showModifyConfirmDialog(errMsg);
                } else {
                    String errMsg = response.getString("message");
                    doFail(errMsg, orderNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the dialog is dismissed here; no record is added and the activity stays open with
        // scanning stopped until restart is pressed.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            DLog.eLog("状态切换出错");
            RoundDialog.cancelRoundDialog();
        }

    };

    /**
     * Handles the status 8 receipt request with the same 1 and 12 status scheme as handler.
     */
    private JsonHttpResponseHandler logisticsHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            DLog.eLog("客户已收回请求成功："+response.toString());
            RoundDialog.cancelRoundDialog();
            String orderNumber = OrderNumberUtil.getOrderNuber(response);
            try {
                if(response.getInt("status") == 1) {
                    String msg = "订单二维码："+orderId;
                    Log.e(TAG, msg);
                    doSuccess("订单二维码", orderNumber, RequestResult.STATE_SUCCESS);
                } else if (response.getInt("status") == 12) {
                    String errMsg = response.getString("message");
                    showModifyConfirmDialog(errMsg);
                } else {
                    String errMsg = response.getString("message");
                    doFail(errMsg, orderNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.e(TAG, "onFailure()::");
            DLog.eLog("客户已收回请求成功："+errorResponse);
            RoundDialog.cancelRoundDialog();
            try {
                // A JSON error body supplies the server's message; without one, the exception
                // message is used.
                String errMsg = errorResponse != null ? errorResponse.getString("message") : throwable.getMessage();
                doFail(errMsg, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    };

    /**
     * Handles status 7 binding responses; for third-party express the success text also shows the
     * bound express number.
     */
    private JsonHttpResponseHandler expressHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            RoundDialog.cancelRoundDialog();
            String orderNumber = OrderNumberUtil.getOrderNuber(response);
            try {
                if(response.getInt("status") == 1) {
                    String msg = "订单二维码";
                    String expId = MyApplication.getSelectedExpressTypeId();
                    // Same four self-express ids as consignorProc, so the express number is added
                    // only when it was actually sent.
                    if (!expId.equals(MyApplication.EXP_ID_AGM)
                            && !expId.equals(MyApplication.EXP_ID_JLS)
                            && !expId.equals(MyApplication.EXP_ID_FLASH)
                            && !expId.equals(MyApplication.EXP_ID_CITY)) {
                        msg = "订单二维码\n物流条形码："+bindInfo.oesNumber;
                    }
                    Log.e(TAG, msg);
                    doSuccess(msg, orderNumber, RequestResult.STATE_SUCCESS);
                } else if (response.getInt("status") == 12) {
                    String errMsg = response.getString("message");
                    showModifyConfirmDialog(errMsg);
                } else {
                    String errMsg = response.getString("message");
                    doFail(errMsg, orderNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.e(TAG, "onFailure()::");
            RoundDialog.cancelRoundDialog();
            try {
                String errMsg = errorResponse != null ? errorResponse.getString("message") : throwable.getMessage();
                doFail(errMsg, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    };

    /**
     * Inner class holding the two values the status 7 request needs; both start empty, and
     * oesNumber stays empty for self-express.
     */
    public class BindInfo {
        String orderId = "";
        String oesNumber = "";
    }

    /**
     * Opens the raw sound through a file descriptor and prepares it synchronously, so start() can
     * play it immediately later.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.shake_match);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor is closed once the player holds the data source.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On IOException the player is set to null, which playBeepSoundAndVibrate treats
                // as "no sound" while vibration still happens.
                mediaPlayer = null;
            }
        }
    }

    /**
     * Same setup as initBeepSound with the second raw sound, used by doFail.
     */
    private void initFailSound() {
        if (playBeep && failMediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            failMediaPlayer = new MediaPlayer();
            failMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            failMediaPlayer.setOnCompletionListener(failListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.shake_nomatch);
            try {
                failMediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                failMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                failMediaPlayer.prepare();
            } catch (IOException e) {
                failMediaPlayer = null;
            }
        }
    }

    /**
     * true selects the success player and false the failure player; each plays only when sounds
     * are enabled and its player was prepared.
     */
    private void playBeepSoundAndVibrate(boolean correct) {

        if (correct) {
            if (playBeep && mediaPlayer != null) {
                mediaPlayer.start();
            }
        } else {
            if (playBeep && failMediaPlayer != null) {
                failMediaPlayer.start();
            }
        }
        // vibrate is set true on every resume, so the device vibrates on each success and failure
        // regardless of ringer mode.
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Rewinding to 0 when playback ends lets the next start() replay the sound from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Rewinds the failure player when it ends so the next doFail sound plays from the start.
     */
    private final MediaPlayer.OnCompletionListener failListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            failMediaPlayer.seekTo(0);
        }
    };

    /**
     * Reads the internal "status_bar_height" resource id by reflection and converts it to pixels;
     * any exception along the way is printed and 0 is returned.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return 0;
    }
}
