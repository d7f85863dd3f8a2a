/*
 * Main scanning screen: each action button opens the capture screen for a result, and the order id
 * and status code it returns decide which request chain runs. A plain status switch sends an
 * adjust request and then the status update. At scanned status 13 it instead goes photo,
 * compression, file upload, name submission and then the status update. The upload-only button
 * runs photo, compression, file upload and name submission. Outcomes are recorded by doSuccess or
 * doFail, which append a RequestResult to MyApplication's shared list and rebuild the adapter. The
 * fields orderId, currentStatusCode and currentButtonType carry the last scan across these
 * asynchronous callbacks, so a newer scan changes what pending callbacks read.
 */
package com.torrelin.flowscan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallalix.zbar.scan.CaptureActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelin.flowscan.bean.DeviceFileUploadVO;
import com.torrelin.flowscan.bean.RequestResult;
import com.torrelin.flowscan.dialog.ModifyConfirmDialog;
import com.torrelin.flowscan.http.JsonHttpResponseHandler;
import com.torrelin.flowscan.request.DecoctServerWSRequest;
import com.torrelin.flowscan.request.ScanResultRequest;
import com.torrelin.flowscan.request.StateChangRequest;
import com.torrelin.flowscan.util.DLog;
import com.torrelin.flowscan.util.OrderNumberUtil;
import com.torrelin.flowscan.util.PicUtils.Utils;
import com.torrelin.flowscan.wiget.RoundDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面， 根据不同的角色显示不同的按钮
 */
public class MainActivity extends BaseImageActivity implements BaseImageActivity.OnImageSelectListener {

    private ListView listView;
    private ScanAdapter adapter;
    private Button btOnlySwitch;
    private Button btOnlyUpload;
    private View dividerLeft;
    private LinearLayout llDecoct;

    private TextView decoctServerState;
    private ImageView ivDecoctIcon;

    public static final int MSG_INIT_DELEGATE_FORM_ID_RSP = 0;
    public static final int ONLY_SWITCH_STATUS = 1;
    public static final int ONLY_UPLOAD_PICS = 2;

    /**
     * Which button started the current scan, ONLY_SWITCH_STATUS or ONLY_UPLOAD_PICS.
     * onActivityResult reads it to pick the flow; zero matches neither, so it is treated like the
     * upload button.
     */
    private int currentButtonType = 0;

    private long exitTime = 0;
    /**
     * Order id from the last successful scan. Every request in the following chain sends it; it
     * stays empty until a scan returns one.
     */
    private String orderId = "";

    /**
     * 扫码获取的当前状态代码
     */
    private int currentStatusCode = -1;

    /**
     * 切换状态响应处理
     */
    private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
        // Reads the status update response: status 1 records a counted success, 12 asks the user
        // to confirm with the server's message, and any other value records a failure with that
        // message.
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            //隐藏进度
            RoundDialog.cancelRoundDialog();

            // The order number is read before the status check so that success and failure entries
            // both carry it.
            String orderNuber = OrderNumberUtil.getOrderNuber(response);

            try {
                int status = response.getInt("status");
                //成功
                if (1 == status) {
                    doSuccess(true, orderNuber, RequestResult.STATE_SUCCESS, "状态切换成功！");
                } else if (status == 12) {
                    //状态码为12时提示是否确定操作，点击'确定'提交确定处方到服务器
                    String message = response.getString("message");
                    showModifyConfirmDialog(message);
                } else {
                    String message = response.getString("message");
                    doFail(message, orderNuber);
                }
            } catch (JSONException e) {
                // If status or message is missing, the exception is only printed, so nothing is
                // added to the list and no toast is shown.
                e.printStackTrace();
            }
        }

        // A network failure only hides the progress dialog; no entry is added to the list.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            //隐藏进度
            RoundDialog.cancelRoundDialog();
        }
    };

    /**
     * The adjust request is a step before the status update. Any successful HTTP response,
     * whatever its body holds, moves on to goToSwitchStatus.
     */
    private JsonHttpResponseHandler adjustHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            //隐藏进度
            DLog.eLog("调剂响应：" + response.toString());
            RoundDialog.cancelRoundDialog();
            goToSwitchStatus();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // A failed adjust stops the chain here, so the status update is not sent.
            DLog.eLog("调剂响应失败：" + statusCode + "," + errorResponse);
            //隐藏进度
            RoundDialog.cancelRoundDialog();
        }
    };

    /**
     * Name submission for the upload-only flow: errorCode 1 records an uncounted success, and any
     * other code records a failure with the server's errorMessage plus a fixed suffix. This step
     * checks errorCode 1, while the file upload before it checks 100.
     */
    private JsonHttpResponseHandler submitPicsNamesHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            //隐藏进度
            DLog.eLog("上传图片名响应：" + response.toString());
            RoundDialog.cancelRoundDialog();

            String orderNuber = OrderNumberUtil.getOrderNuber(response);

            try {
                //成功
                if (1 == response.getInt("errorCode")) {
                    doSuccess(false, orderNuber, RequestResult.STATE_SUCCESS, "图片上传成功！");
                } else {
                    String errorMessage = response.getString("errorMessage");
                    doFail(errorMessage + "图片名上传失败", orderNuber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            DLog.e("上传图片名失败：");
            //隐藏进度
            RoundDialog.cancelRoundDialog();
        }
    };

    /**
     * Name submission for scans at status 13: errorCode 1 goes on to the status update instead of
     * recording success here. The picture names therefore reach the server before the status
     * changes, and the final success comes from the status handler.
     */
    private JsonHttpResponseHandler submitPicsNamesHandlerForStatusCode13 = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            //隐藏进度
            DLog.eLog("上传图片名响应：" + response.toString());
            RoundDialog.cancelRoundDialog();

            String orderNuber = OrderNumberUtil.getOrderNuber(response);

            try {
                //成功
                if (1 == response.getInt("errorCode")) {
                    goToSwitchStatus();
                } else {
                    String errorMessage = response.getString("errorMessage");
                    doFail(errorMessage + "图片名上传失败", orderNuber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            //隐藏进度
            RoundDialog.cancelRoundDialog();
        }
    };

    private DecoctServerWSRequest.IDecoctServerWSResponseHandler initDelegateFormIdHandler;
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initView();
        // Only role status code 4 keeps the upload-only button and its divider; every other role
        // sees just the switch button.
        if (4 != MyApplication.statusCode) {
            btOnlyUpload.setVisibility(View.GONE);
            dividerLeft.setVisibility(View.GONE);
        }
    }

    private void initView() {
        initBaseHead();
        setOnImageSelectListener(this);
        btOnlySwitch = (Button) findViewById(R.id.bt_only_switch);
        btOnlyUpload = (Button) findViewById(R.id.bt_only_upload);
        listView = (ListView) findViewById(R.id.state_list);
        dividerLeft = findViewById(R.id.bt_divider_left);
    }

    public void onlySwitchStatus(View view) {
        goToScanQRCode(ONLY_SWITCH_STATUS);
    }

    public void onlyUploadPics(View view) {
        goToScanQRCode(ONLY_UPLOAD_PICS);
    }

    /**
     * The button type is stored before the capture screen starts because the result comes back
     * asynchronously in onActivityResult.
     */
    private void goToScanQRCode(int which) {
        currentButtonType = which;
        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
        intent.putExtra("duty", "no_express");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //为了在onActivityForResult中区分不同的响应
        startActivityForResult(intent, MyApplication.REQUEST_CAPTURE_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume so entries added during the capture and photo
        // steps appear.
        refreshScanResultList();
    }

    private void refreshScanResultList() {
        // A new adapter is built over whatever list MyApplication.data holds right now.
        // MyApplication.clear() replaces that list object, so rebuilding keeps the screen on the
        // current list.
        adapter = new ScanAdapter(this, MyApplication.getInstance().data);
        listView.setAdapter(adapter);
    }


    /**
     * 连续点击两次返回键退出程序
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The same two-press rule as the logistics screen: presses less than 2000 ms apart
            // call exit, and a longer gap resets the timer and shows the prompt.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                exit();
            }
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 退出
     */
    public void exit() {
        // finish closes the screen, then System.exit ends the whole process, so static fields in
        // MyApplication do not outlive the exit.
        finish();
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the capture result code is handled; requestCode is not checked. A result without
        // orderId is ignored and keeps the previous orderId.
        if (resultCode == MyApplication.RESULT_CAPTURE_CODE) {
            if (data != null && data.hasExtra("orderId")) {
                orderId = data.getStringExtra("orderId");
                // The default -1 never equals 13, so a result without a status code takes the
                // adjust path when switching.
                currentStatusCode = data.getIntExtra("statusCode", -1);
                DLog.eLog("正在配方、复核完成扫码返回的orderId：" + orderId);
                // Routing example: switch button with status 13 takes a photo first; switch button
                // with any other status goes straight to adjust; upload button always takes a
                // photo.
                if (currentButtonType == ONLY_SWITCH_STATUS) {
                    if (currentStatusCode == MyApplication.STATUS_CODE_CHECK_DONE_13) {
                        takePhoto();
                    } else {
                        goToAdjustOrder();
                    }
                } else {
                    takePhoto();
                }
            }
        }
    }

    @Override
    public void onImageSelected(String imagePaths) {
        //上传照片之前先将拍的大图进行压缩
        if (!TextUtils.isEmpty(imagePaths)) {
            RoundDialog.showRoundProcessDialog(MainActivity.this);
            // Compression runs asynchronously and the callback wraps the resulting file path in a
            // one-element list for goToUploadPics. The progress dialog shown here is hidden only
            // by the upload callbacks.
            Utils.compressFileAsync(getApplicationContext(), imagePaths,
                    new Utils.CompressSingleFileAsyncHandler() {
                        @Override
                        public void handle(boolean succes, File srcFile) {
                            ArrayList<String> pathList = new ArrayList<>();
                            pathList.add(srcFile.getAbsolutePath());
                            goToUploadPics(pathList);
                        }
                    }
            );
        }
    }

    private void goToAdjustOrder() {
        RoundDialog.showRoundProcessDialog(this);
        StateChangRequest stateChangRequest = new StateChangRequest();
        com.torrelin.flowscan.http.RequestParams params = new com.torrelin.flowscan.http.RequestParams();
        // Adjust uses the short keys actId and odrId, while the status update below uses accountId
        // and orderId.
        params.add("actId", MyApplication.accountId);
        params.add("odrId", orderId);
        DLog.eLog("去调剂");
        stateChangRequest.adjustOrder(params, adjustHandler);
    }

    private void goToSwitchStatus() {
        RoundDialog.showRoundProcessDialog(this);
        StateChangRequest stateChangRequest = new StateChangRequest();
        com.torrelin.flowscan.http.RequestParams params = new com.torrelin.flowscan.http.RequestParams();
        params.add("accountId", MyApplication.accountId);
        // The status sent is the logged-in role code from MyApplication, not currentStatusCode
        // from the scan.
        params.add("statusCode", String.valueOf(MyApplication.statusCode));
        params.add("orderId", orderId);
        stateChangRequest.updateState(params, handler);
    }

    private void goToUploadPics(final ArrayList<String> pathList) {
        // A null or empty list sends no request.
        if (pathList != null && pathList.size() > 0) {
            File[] files = new File[pathList.size()];
            for (int i = 0; i < pathList.size(); i++) {
                files[i] = new File(pathList.get(i));
            }
            StateChangRequest stateChangRequest = new StateChangRequest();
            com.torrelin.flowscan.http.RequestParams params =
                    new com.torrelin.flowscan.http.RequestParams();
            try {
                // A missing file only prints the exception; the request is still sent with
                // whatever params holds.
                params.put("files", files);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Success here means errorCode 100. The data field is a JSON array of uploaded file
            // records, and their names are sent in a second request.
            stateChangRequest.uplaodImages(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    //隐藏进度
                    RoundDialog.cancelRoundDialog();
                    DLog.eLog("上传图片服务器的响应数据：" + response.toString());
                    try {
                        int errorCode = response.getInt("errorCode");

                        //成功
                        if (100 == errorCode) {
                            //删除已经上传的图片
                            deletePicsAfterUploadSuccess(pathList);
                            String data = response.getString("data");
                            JSONArray jsonArray = new JSONArray(data);
                            Gson gson = new Gson();
                            Type listType = new
                                    TypeToken<List<DeviceFileUploadVO>>() {
                                    }.getType();
                            List<DeviceFileUploadVO> deviceFileUploadVOs = gson.fromJson
                                    (jsonArray.toString(), listType);
                            DLog.eLog("图片vo：" + deviceFileUploadVOs.toString());
                            String imageNames = "";
                            String finalImageNames = "";
                            for (int i = 0; i < deviceFileUploadVOs.size(); i++) {
                                DeviceFileUploadVO vo = deviceFileUploadVOs.get(i);
                                // Names are joined with a trailing comma that is then cut off. For
                                // example, a.jpg and b.jpg give "a.jpg,b.jpg," and then
                                // "a.jpg,b.jpg". An empty result leaves finalImageNames empty, and
                                // ofeName is left out.
                                imageNames += vo.getFileName() + ",";
                            }
                            if (!TextUtils.isEmpty(imageNames)) {
                                finalImageNames = imageNames.substring(0, imageNames.length() - 1);
                            }
                            DLog.eLog("imageNames:" + imageNames + ",finalImageNames:" +
                                    finalImageNames);
                            //将从服务器获取到的图片名上传到服务器
                            StateChangRequest stateChangRequest = new StateChangRequest();
                            com.torrelin.flowscan.http.RequestParams params = new com.torrelin.flowscan
                                    .http.RequestParams();
                            params.add("actId", MyApplication.accountId);
                            params.add("odrId", orderId);
                            if (!TextUtils.isEmpty(finalImageNames)) {
                                params.add("ofeName", finalImageNames);
                            }
                            // The dialog was hidden at the start of this callback, so it is shown
                            // again for the second request.
                            RoundDialog.showRoundProcessDialog(MainActivity.this);
                            // The scanned status picks the endpoint and handler: at 13 a
                            // successful submission goes on to the status update; otherwise it
                            // records success.
                            if (MyApplication.STATUS_CODE_CHECK_DONE_13 == currentStatusCode) {
                                stateChangRequest.submitPicsNamesForStatusCode13(params,
                                        submitPicsNamesHandlerForStatusCode13);
                            } else {
                                stateChangRequest.submitPicsNames(params, submitPicsNamesHandler);
                            }
                        } else {
                            String errorMessage = response.getString("errorMessage");
                            doFail(errorMessage + ",图片文件上传失败",
                                    OrderNumberUtil.getOrderNuber(response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    //隐藏进度
                    RoundDialog.cancelRoundDialog();
                    // A network failure during the file upload only shows a toast; no list entry
                    // is recorded.
                    com.torrelin.flowscan.util.Utils.showToast(MainActivity.this, "网络异常，请稍后扫码重试！");
                }
            });
        }
    }

    private void deletePicsAfterUploadSuccess(ArrayList<String> list) {
        for (int i = 0; i < list.size(); i++) {
            String path = list.get(i);
            File picFile = new File(path);
            // Paths that no longer exist on disk are skipped.
            if (picFile.exists()) {
                picFile.delete();
            }
        }
    }

    private void showModifyConfirmDialog(String message) {
        // Only the confirm action calls submitConfirm; the dialog's other outcomes send nothing.
        new ModifyConfirmDialog(this, message, new ModifyConfirmDialog.IConfirmListener() {
            @Override
            public void onConfirm() {
                submitConfirm();
            }
        }).show();
    }

    private void submitConfirm() {
        RoundDialog.showRoundProcessDialog(this);
        StateChangRequest stateChangRequest = new StateChangRequest();
        com.torrelin.flowscan.http.RequestParams params = new com.torrelin.flowscan.http.RequestParams();
        params.add("orderId", orderId);
        // Only orderId is sent. Both outcomes just hide the progress dialog, and nothing is
        // recorded in the list.
        stateChangRequest.confirmModify(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //隐藏进度
                RoundDialog.cancelRoundDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable
                    throwable, JSONObject
                                          errorResponse) {
                //隐藏进度
                RoundDialog.cancelRoundDialog();
            }
        });
    }

    /**
     * 失败
     */
    private void doFail(String message, String orderNumber) {
        // A failure entry gets the order number from the response but no orderId, unlike
        // doSuccess, and the toast is the same generic text for every failure.
        String friendly_time = com.torrelin.flowscan.util.Utils.getCurTime();
        RequestResult result = new RequestResult();

        result.uploadStatus = message;
        result.orderNumber = orderNumber;
        result.time = friendly_time;
        result.state = RequestResult.STATE_FAIL;
        MyApplication.getInstance().data.add(result);

        com.torrelin.flowscan.util.Utils.showToast(this, "扫码失败，请重试");
        refreshScanResultList();
    }

    /**
     * @param shouldCountScan true: 处方流转， false: 上传处方图片
     * @param messages        0到1个String， 0个代表成功无message， 1个代表需要 显示的内容
     */
    private void doSuccess(boolean shouldCountScan, String orderNumber,
                           int state, String... messages) {
        String friendly_time = com.torrelin.flowscan.util.Utils.getCurTime();
        String uploadStatus = "";
        // Only the first message is used and any others are ignored. For example, doSuccess(true,
        // n, STATE_SUCCESS, "status switched") stores that text, and a call with no messages
        // stores an empty string.
        if (messages.length > 0) {
            uploadStatus += messages[0];
        }

        if (shouldCountScan) {
            // Counting applies only to status switches. Its request runs asynchronously, so its
            // toast may appear after the list is refreshed.
            getScanCount();
        }

        RequestResult result = new RequestResult();
        result.uploadStatus = uploadStatus;
        result.orderId = orderId;
        result.orderNumber = orderNumber;
        result.time = friendly_time;
        result.state = state;
        MyApplication.getInstance().data.add(result);
        refreshScanResultList();
    }

    private void getScanCount() {
        // Asks for the account's scan count with the fixed argument 2. errorCode 100 means the
        // count is in data and is shown as a toast; any other code shows nothing.
        ScanResultRequest.orderCount(MyApplication.accountId, 2, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("errorCode") == 100) {
                        int count = response.getInt("data");
                        com.torrelin.flowscan.util.Utils.showToast(MainActivity.this, "当天成功扫码累计：" + count + "次");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A failed count request shows the logging_check string resource instead of a
                // count.
                Toast.makeText(MainActivity.this, R.string.logging_check, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
