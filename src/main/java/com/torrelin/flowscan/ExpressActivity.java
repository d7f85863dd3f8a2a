/*
 * Courier screen. On create it loads the layout and sets up the shared operation grid, a scan
 * button and a company spinner, then fetches the company list from EXPRESS_LIST_URL. The response
 * fills the spinner adapter and MyApplication.expressInfoArrayList in the same loop, so the
 * spinner position stored in MyApplication.expressType indexes that list. The scan button opens
 * CaptureActivity with duty "express". onResume binds the list view to MyApplication's shared scan
 * data and refreshes it. Pressing back twice within two seconds ends the process.
 */
package com.torrelin.flowscan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallalix.zbar.scan.CaptureActivity;
import com.torrelin.flowscan.bean.ExpressInfo;
import com.torrelin.flowscan.http.AsyncHttpClient;
import com.torrelin.flowscan.http.JsonHttpResponseHandler;
import com.torrelin.flowscan.http.RequestParams;
import com.torrelin.flowscan.util.DLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressActivity extends BaseActivity {

    private static final String TAG = ExpressActivity.class.getName();
    private ListView listView;
    private Spinner spiExpressType;
    private Button btnScan;
    private ScanAdapter adapter;

    private static final String EXP_LIST_RESP_EXP_NAME = "expName";
    private static final String EXP_LIST_RESP_EXP_ID = "expId";
    private static final String EXP_LIST_RESP_EXP_KEY = "expKey";
    private static final String EXP_LIST_RESP_DATA = "data";
    private static final String EXP_LIST_RESP_ERR_MSG = "errorMessage";
    private static final String EXP_LIST_RESP_ERR_CODE = "errorCode";

    private ArrayAdapter<String> expressTypeAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.express);
        initView();
        requestExpressList();
    }

    private void initView() {
        initBaseHead();
        listView = (ListView) findViewById(R.id.state_list);
        spiExpressType = (Spinner) findViewById(R.id.spi_express_type);
        btnScan = (Button) findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExpressActivity.this, CaptureActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP: if a CaptureActivity is already in the task, the
                // activities above it are cleared instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("duty", "express");
                startActivity(intent);
            }
        });
        expressTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text_root);
        expressTypeAdapter.setDropDownViewResource(R.layout.item_choose_express);
        spiExpressType.setAdapter(expressTypeAdapter);
        spiExpressType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                DLog.eLog("选择的物流公司：" + position + ", " + id);
                // Stores the position, not the id. It matches an index in expressInfoArrayList
                // because the names and the infos are appended together.
                MyApplication.expressType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e(TAG, "spiExpressType onNothingSelected");
            }
        });
    }

    private void showGetExpressListFailTip(String errorText) {
        Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
    }

    private void requestExpressList() {
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        // 20 * 1000 ms gives a 20-second timeout.
        client.setTimeout(20 * 1000);
        client.get(MyApplication.EXPRESS_LIST_URL,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DLog.eLog("请求物流公司响应：" + statusCode + "," + "物流商家：" + response.toString());
                        // Even on the success callback, a status other than 200 is shown as the
                        // generic failure.
                        if (200 == statusCode) {
                            initExpressList(response);
                        } else {
                            showGetExpressListFailTip("获取快递商家列表失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Log.e(TAG, "onFailure");
                        showGetExpressListFailTip("获取快递商家列表失败");
                    }
                });
    }

    public void initExpressList(JSONObject response) {
        try {
            // Both errorCode and errorMessage must be present, or the JSONException branch shows
            // the generic failure. Code 1 shows the server's message; any other code is treated as
            // success.
            int responseCode = response.getInt(EXP_LIST_RESP_ERR_CODE);
            String errorMessage = response.getString(EXP_LIST_RESP_ERR_MSG);
            if (1 == responseCode) {
                showGetExpressListFailTip(errorMessage);
            } else {
                int defaultPosition = 0;
                final JSONArray jsonArray = response.getJSONArray(EXP_LIST_RESP_DATA);
                // Cleared so the global list holds only this response's companies, in response
                // order.
                MyApplication.expressInfoArrayList.clear();
                for (int i = 0, s = jsonArray.length(); i < s; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object != null) {
                        String expressKey = object.getString(EXP_LIST_RESP_EXP_KEY);
                        String id = object.getString(EXP_LIST_RESP_EXP_ID);
                        String name = object.getString(EXP_LIST_RESP_EXP_NAME);
                        expressTypeAdapter.add(name);
                        MyApplication.expressInfoArrayList.add(new ExpressInfo(expressKey, id, name));
                        // Picks the index of the entry whose id equals EXP_ID_JLS, and the last
                        // one wins if several match. With no match, position 0 (the first company)
                        // stays selected.
                        if (id.equals(MyApplication.EXP_ID_JLS)) {
                            defaultPosition = i;
                        }
                    }
                }
                // Selecting the default lets the spinner listener write its position into
                // MyApplication.expressType, without the user having to choose.
                spiExpressType.setSelection(defaultPosition);
                expressTypeAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showGetExpressListFailTip("获取快递商家列表失败");
        }
    }

    /**
     * Time of the last back press. At 0, the first press always shows the hint.
     */
    private long exitTime = 0L;


    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created once, on the first resume after initView has found listView.
        // Later resumes only refresh it, so changes to the shared data made while another screen
        // was in front appear here.
        if (adapter == null) {
            adapter = new ScanAdapter(this, MyApplication.getInstance().data);
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: exitTime 0, press at 10000 ms; 10000 > 2000, so the hint shows and exitTime
            // becomes 10000. A press at 11500 gives 1500 ≤ 2000, so exit runs.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                exit();
            }
            // Returning false without calling super keeps the first back press from reaching
            // default handling, so Back alone never finishes this screen.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public void exit() {
        finish();
        // Ends the whole process once this activity is finishing.
        System.exit(0);
    }
}
