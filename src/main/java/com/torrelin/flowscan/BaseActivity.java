/*
 * Shared base for screens that show a grid of operations taken from the application-wide list.
 * Choosing a different grid item updates the global current position, status code and status name,
 * then opens the screen for that status and finishes this one. Subclasses must call initBaseHead
 * after setContentView, because it looks up the grid in their layout. doBack returns to Login and
 * clears the shared application state.
 */
package com.torrelin.flowscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torrelin.flowscan.bean.OperateVO;
import com.torrelin.flowscan.wiget.NoScrollGridView;

public class BaseActivity extends Activity {


    private NoScrollGridView gvOperate;    // 操作的GirdView
    private OperateAdapter operateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Binds the grid to MyApplication.operateVOs and checks the item at currentPostion, so the
     * grid opens with the operation chosen at login or on a previous screen.
     */
    protected void initBaseHead() {
        gvOperate = (NoScrollGridView) findViewById(R.id.gv_operate);
        operateAdapter = new OperateAdapter(MyApplication.operateVOs, this);
        gvOperate.setAdapter(operateAdapter);
        gvOperate.setItemChecked(MyApplication.currentPostion, true);
        gvOperate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the item that is already current does nothing, so the same screen is not
                // restarted.
                if (position != MyApplication.currentPostion) {
                    MyApplication.currentPostion = position;
                    OperateVO operateVO = MyApplication.operateVOs.get(position);
                    MyApplication.statusCode = operateVO.getStatusCode();
                    MyApplication.statusName = operateVO.getStatusName();
                    // The role check is tested first. Otherwise status 7 opens ExpressActivity and
                    // 8 opens LogisticsActivity. Any other code updates the globals but stays on
                    // this screen.
                    if (MyApplication.isStatusChangeRole()) {
                        startMainActivity();
                    } else if (7 == MyApplication.statusCode) {
                        startExpressActivity();
                    } else if (8 == MyApplication.statusCode) {
                        startLogisticsActivity();
                    }
                }
            }
        });

    }

    private void startMainActivity() {
        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void startExpressActivity() {
        Intent intent = new Intent(BaseActivity.this, ExpressActivity.class);
        startActivity(intent);
        finish();
    }

    private void startLogisticsActivity() {
        Intent intent = new Intent(BaseActivity.this, LogisticsActivity.class);
        startActivity(intent);
        finish();
    }

    public void doBack(View v) {
        Intent intent = new Intent(BaseActivity.this, Login.class);
        startActivity(intent);
        // Clears the state held by the MyApplication instance after Login has been started, then
        // finishes this screen.
        MyApplication.getInstance().clear();
        finish();
    }

}
