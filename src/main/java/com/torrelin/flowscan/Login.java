/*
 * Login screen. It fills the fields from saved preferences, shows the installed version, requests
 * storage and camera permissions on each resume, and starts two update checks. loginMainView
 * validates the input, saves the credentials, shows a progress dialog and posts them through
 * LoginRequest. On status 1, the shared handler parses statusList into MyApplication's operation
 * list and makes the first entry the current status. It then stores the account id, requests the
 * day's scan count and opens the screen for that status. Any other status, or a JSON error, shows
 * an alert.
 */
package com.torrelin.flowscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;
import com.umeng.update.UmengUpdateAgent;
import com.torrelin.flowscan.bean.OperateVO;
import com.torrelin.flowscan.http.JsonHttpResponseHandler;
import com.torrelin.flowscan.http.RequestParams;
import com.torrelin.flowscan.persistence.PreferenceHelper;
import com.torrelin.flowscan.request.LoginRequest;
import com.torrelin.flowscan.request.ScanResultRequest;
import com.torrelin.flowscan.util.DLog;
import com.torrelin.flowscan.util.Utils;
import com.torrelin.flowscan.wiget.RoundDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	public static String LOG_TAG = Login.class.getSimpleName();

	Context mContext;

    /**
     * Filled by initVersionInfo during onCreate and compared with the server's version code in the
     * update callback.
     */
    int apkVersionCode;

	private EditText userName;
	private EditText password;
	private View userLine;
	private View passwordLine;

    private TextView tvVersionName;

	private JsonHttpResponseHandler handler = new JsonHttpResponseHandler(){

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            DLog.eLog("登录响应：" + response.toString());
            RoundDialog.cancelRoundDialog();
			try {

				// Status 1 means success; any other value shows the server's "message" field in
				// the alert.
				int status = response.getInt("status");
				if(status == 1) {
					String statusListJS = response.getString("statusList");

					// statusList arrives as a JSON string. It is parsed as an array, then Gson
					// turns it into OperateVO objects.
					JSONArray jsonArray = new JSONArray(statusListJS);
					List<OperateVO> operateVOs =  new Gson().fromJson(jsonArray.toString(), new TypeToken<List<OperateVO>>() {}.getType());
					MyApplication.operateVOs = operateVOs;
                    DLog.eLog("操作选项：" + operateVOs.toString());
                    // The first entry becomes the current status. An empty array makes
                    // getJSONObject(0) throw, which ends in the alert with the exception message.
                    JSONObject defaultObject = jsonArray.getJSONObject(0);
                    MyApplication.statusCode = defaultObject.getInt("statusCode");
					MyApplication.statusName = defaultObject.getString("statusName");
					MyApplication.accountId = response.getString("accountId");
					// List.indexOf compares with OperateVO.equals and returns -1 when no entry
					// matches the new object.
					MyApplication.currentPostion = operateVOs.indexOf(new OperateVO(MyApplication.statusCode, MyApplication.statusName));
					// The count request is sent before navigating. Its toast uses the application
					// context, so it can still appear after this activity has finished.
					getScanCount();
					// Same routing as the grid in BaseActivity. For any other code the user stays
					// here, with the progress dialog already closed.
					if (MyApplication.isStatusChangeRole()) {
						//进入跟换角色后的首页
						startMainActivity();
					} else if (7 == MyApplication.statusCode) {
						// 快递员入口
						startExpressActivity();
					} else if (8 == MyApplication.statusCode) {
						// 物流员入口
						startLogisticsActivity();
					}
				} else {
					showError(response.getString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showError(e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			RoundDialog.cancelRoundDialog();
			// Any transport failure shows the logging_check string in the same alert.
			showError(getString(R.string.logging_check));
		}

		private void showError(String errorStr) {

			new AlertDialog.Builder(Login.this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle(getString(R.string.logging_fail))
					.setMessage(errorStr)
					.create()
					.show();
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
        UmengUpdateAgent.update(this);// 友盟更新
		setContentView(R.layout.login);
		initView();
		getScreenWithAndHeight();
		initIFlyTekAutoUpdateSDK();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Each missing permission is collected, and only those are requested together under code
        // 112233. Because this runs on every resume, a denied permission is asked for again
        // whenever the screen comes back.
        int status1 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int status2 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int status3 = checkSelfPermission(Manifest.permission.CAMERA);
        final List<String> deniedPermissions = new ArrayList<>();
        if(status1 != PackageManager.PERMISSION_GRANTED) {  // 若用户没有存不卡权限,立即申请
            deniedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(status2 != PackageManager.PERMISSION_GRANTED) {  // 若用户没有存不卡权限,立即申请
            deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
         }
        if ( status3 != PackageManager.PERMISSION_GRANTED ){
            deniedPermissions.add(Manifest.permission.CAMERA);
        }
        if ( deniedPermissions.size() > 0) {
            String[]permissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            requestPermissions(permissions, 112233);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are only passed to super; nothing here reacts to grants or denials.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void getScreenWithAndHeight() {
		WindowManager wm = this.getWindowManager();
		// Screen size is stored globally for use by other screens.
		MyApplication.width = wm.getDefaultDisplay().getWidth();
		MyApplication.height = wm.getDefaultDisplay().getHeight();
	}

	private void initView() {
		userLine = findViewById(R.id.user_line);
		passwordLine = findViewById(R.id.password_line);
		userName = (EditText) findViewById(R.id.login_user_edit);
		password = (EditText) findViewById(R.id.login_passwd_edit);
		userName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The underline takes the main colour while its field has focus and the disabled
				// colour otherwise; the password field does the same.
				if (hasFocus) {
					userLine.setBackgroundColor(getResources().getColor(R.color.main_color));
				} else {
					userLine.setBackgroundColor(getResources().getColor(R.color.disable_text_color));
				}
			}
		});
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					passwordLine.setBackgroundColor(getResources().getColor(R.color.main_color));
				} else {
					passwordLine.setBackgroundColor(getResources().getColor(R.color.disable_text_color));
				}
			}
		});
        tvVersionName = (TextView) findViewById(R.id.tv_version_name);
		// The keys match those written in loginMainView, so the last entered credentials are shown
		// again.
		userName.setText(PreferenceHelper.get(this, "username"));
		password.setText(PreferenceHelper.get(this, "password"));
        initVersionInfo();
	}

    private void initVersionInfo(){
        PackageManager packageManager = getPackageManager();
        // A blank PackageInfo is the fallback if the lookup fails. Then apkVersionCode is 0 and
        // the label ends in null.
        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        apkVersionCode = packageInfo.versionCode;
        tvVersionName.setText("订单处理工具 " + packageInfo.versionName);
    }

	private void getScanCount() {
		ScanResultRequest.orderCount(MyApplication.accountId, 1, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Any other code is ignored without a message.
					int responseCode = response.getInt("errorCode"); // 100为正确响应码
					if (100 == responseCode) {
						int scanCount = response.getInt("data"); // 当天成功扫码总数
						Utils.showToast(getApplicationContext(), "当天成功扫码累计：" + scanCount + "次");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// A failed count request only shows a short toast and does not affect navigation.
				Toast.makeText(getApplicationContext(), R.string.logging_check, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 进入物流員入口
	 */
	private void startLogisticsActivity() {
		Intent intent = new Intent(Login.this, LogisticsActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 进入快递员入口
	 */
	private void startExpressActivity() {
		Intent intent = new Intent(Login.this, ExpressActivity.class);
		startActivity(intent);
		finish();
	}

    /**
     * 进入主页面
     */
    private void startMainActivity() {
        Intent intent = new Intent(Login.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

	/***
	 * 登录点击事件
	 * @param view
     */
	public void loginMainView(View view) {
        Log.e("dev", "包名：" + getPackageName());
		// The username is checked first, so with both fields empty only the account error shows.
		// The checks use the raw text, while the request sends trimmed values.
		if(TextUtils.isEmpty(userName.getText().toString())) {
			Toast.makeText(Login.this, getString(R.string.account_error), Toast.LENGTH_SHORT).show();
			return;
		} else if(TextUtils.isEmpty(password.getText().toString())) {
			Toast.makeText(Login.this, getString(R.string.inputPassword), Toast.LENGTH_SHORT).show();
			return;
		}

		// Keeps the untrimmed name as the current user.
		MyApplication.user = userName.getText().toString();

		// 存储信息
		PreferenceHelper.setParam(Login.this, "username", userName.getText().toString());
		PreferenceHelper.setParam(Login.this, "password", password.getText().toString());

		LoginRequest request = new LoginRequest();
		RequestParams params = new RequestParams();
		params.add("loginName", userName.getText().toString().trim());
		params.add("password", password.getText().toString().trim());

        // The dialog is shown before the request is sent; both handler callbacks cancel it.
        RoundDialog.showRoundProcessDialog(this);
		request.login(params, handler);

	}
	/**
	 * Starts mClass from the given context and finishes this screen.
	 */
	private void intentView(Context context, Class<?> mClass) {
		Intent intent = new Intent();
		intent.setClass(context, mClass);
		startActivity(intent);
		finish();
	}

    IFlytekUpdate updManager;
    IFlytekUpdateListener updateListener;

    // 科大讯飞升级
    private void initIFlyTekAutoUpdateSDK() {
        updManager = IFlytekUpdate.getInstance(mContext);
        updManager.setDebugMode(false);// 关闭调试模式
        updManager.setParameter("update_wifi", "true");// 设置wifi网络下检查sdk
        updManager.setParameter("update_icon", "true");// 自动更新时是否创建桌面快捷方式
        updManager.setParameter("update_style", "dialog");// dialog 更新弹窗， notice
        // 通知消息栏,autoUpdate静默更新

        updateListener = new IFlytekUpdateListener() {
            /**
             *
             * @param code 返回错误码
             * @param info 返回的响应值封装在UpdateInfo中
             */
            @Override
            public void onResult(int code, UpdateInfo info) {
                // Code 0 with a non-null info counts as a reply. NoNeed leaves nothing to do; any
                // other code shows a toast with that code.
                if (code == 0 && null != info) {//返回响应成功
                    if (info.getUpdateType() == UpdateType.NoNeed) {
                        // 检查更新信息返回中无更新
                    } else {
                        // 检查更新信息返回中有更新
                        int newVersionCode = Integer.valueOf(info.getUpdateVersionCode());
                        if ( apkVersionCode < newVersionCode){
                            // 展示对应的信息
                            updManager.showUpdateInfo(getApplicationContext(), info);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求更新失败！\n更新错误码：" + code,
                            Toast.LENGTH_SHORT).show();
                }
            }

        };

        // Starts the check; its outcome arrives in updateListener, separately from the Umeng check
        // started in onCreate.
        updManager.forceUpdate(getApplicationContext(), updateListener);

    }
}
