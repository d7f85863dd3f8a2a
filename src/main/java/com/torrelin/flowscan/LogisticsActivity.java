/*
 * Logistics scanning screen: it shows the shared scan results from MyApplication and opens the
 * capture screen with the "express" duty when the scan button is pressed. It also keeps the static
 * MyApplication.operType in step with the radio group. The adapter is built once over
 * MyApplication.getInstance().data, and onResume only notifies it, so results added while another
 * screen was in front show up on return.
 */
package com.torrelin.flowscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tallalix.zbar.scan.CaptureActivity;

public class LogisticsActivity extends BaseActivity {

    private Button btnScan;
    private ListView lvScanResult;
    private RadioGroup grpOperType;
    private ScanAdapter scanAdapter;
    /**
     * Time in milliseconds of the last back press that showed the exit prompt. Zero makes the
     * first press always show the prompt.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logistics);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanAdapter.notifyDataSetChanged();
    }

    /**
     * 按两次返回键退出程序
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses less than 2000 ms apart exit. For example, presses at 5000 and 6500 ms
            // differ by 1500, so the second press ends the process; a gap of 2500 ms just shows
            // the prompt again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            // Returning false without calling super keeps the back key from closing only this
            // screen.
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    private void initViews() {
        initBaseHead();
        btnScan = (Button) findViewById(R.id.btn_scan);
        grpOperType = (RadioGroup) findViewById(R.id.grp_oper_type);
        lvScanResult = (ListView) findViewById(R.id.lv_scan_result);
        scanAdapter = new ScanAdapter(this, MyApplication.getInstance().data);
        lvScanResult.setAdapter(scanAdapter);
        scanAdapter.notifyDataSetChanged();

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LogisticsActivity.this, CaptureActivity.class);
                intent.putExtra("duty", "express");
                // With CLEAR_TOP, if a capture activity is already in the task, the activities
                // above it are cleared instead of another being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LogisticsActivity.this.startActivity(intent);
            }
        });

        grpOperType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                int radioButtonId = radioGroup.getCheckedRadioButtonId();
                // Any id other than the two known buttons falls back to the bind-phone-number
                // type, so operType always holds one of the two constants.
                if (R.id.gbtn_bind_phone_num == radioButtonId) {
                    MyApplication.operType = MyApplication.OPER_TYPE_BIND_PHONE_NUM;
                } else if (R.id.gbtn_confirm_received == radioButtonId) {
                    MyApplication.operType = MyApplication.OPER_TYPE_CONFIRM_RECEIVED;
                } else {
                    MyApplication.operType = MyApplication.OPER_TYPE_BIND_PHONE_NUM;
                }
            }
        });

        // The listener is registered before this call, so checking the default button fires it and
        // sets operType to bind phone number before the user touches the group.
        grpOperType.check(R.id.gbtn_bind_phone_num);
    }
}
