/*
 * Shared process-wide state for the screens: the scan result list, the logged-in account and role
 * code, the chosen express and operation type, request and result codes, and the server endpoint
 * strings. Most fields are static and screens set them directly. Only data, urls and
 * oneDimensionCode are instance fields, reached through getInstance, which returns the object
 * stored in onCreate.
 */
package com.torrelin.flowscan;

import android.app.Application;

import com.torrelin.flowscan.bean.ExpressInfo;
import com.torrelin.flowscan.bean.OperateVO;
import com.torrelin.flowscan.bean.RequestResult;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * The result list MainActivity appends to and both screens display. clear() replaces it with a
     * new list, so adapters have to read the field again to see later entries.
     */
    public List<RequestResult> data = new ArrayList<RequestResult>();
    private static MyApplication instance;

    public static int statusCode;
    public static String statusName;
    public static String accountId;

    //处方列表
    public List<String> urls = new ArrayList<String>();

    public static String user;

    /**
     * 上次扫码结果
     */
    public String oneDimensionCode = "";

    public static synchronized MyApplication getInstance() {
        if (null == instance) {
            instance = new MyApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Storing the running application here lets static callers such as getInstance return it.
        instance = this;
    }

    public static final String EXP_NAME_JLS = "\u81EA\u8425\u7269\u6D41";

    public static final String EXP_NAME_FLASH = "\u95EA\u9001";

    public static final String EXP_NAME_AGM = "\u5230\u5E97\u53D6\u836F";

    // 自营物流
    public static final String EXP_ID_JLS = "56fa5f7a0cf2863da216fae3";

    // 自营物流Key
    public static final String EXP_KEY_JLS = "JLS";

    // 闪送
    public static final String EXP_ID_FLASH = "5954663844f474dea5fe7458";

    // 闪送Key
    public static final String EXP_KEY_FLASH = "key001";

    public static final String EXP_ID_CITY = "5a571f7d44f4301afbf49930";

    // 到店取药
    public static final String EXP_ID_AGM = "5a581c6e44f41da2ccade99f";

    // 当前扫码的角色码，用于文件上传成功后续传，该功能模块的特殊需求
    public static final int STATUS_CODE_CHECK_DONE_13 = 13;


    // ==============上传图片到服务器（程序细节）==============
    public static final int REQUEST_CAMERA_CODE = 1000;
    public static final int RESULT_CAMERA_CODE = 1001;
    public static final int REQUEST_CAPTURE_CODE = 2000;
    /**
     * The result code MainActivity checks when the capture screen returns; REQUEST_CAPTURE_CODE is
     * the request code passed when it is started.
     */
    public static final int RESULT_CAPTURE_CODE = 2001;

    // 上传图片的宽高
    public static int width = 720;
    public static int height = 1280;

    // ==========快递相关配置==========
    // 当前选择的快递在expressInfoArrayList中的位置
    public static int expressType = 0;
    /**
     * Express options indexed by expressType; clear() empties the list without resetting
     * expressType.
     */
    public static ArrayList<ExpressInfo> expressInfoArrayList = new ArrayList<ExpressInfo>();

    public static String getSelectedExpressTypeId(){
        // An index past the end falls back to EXP_ID_JLS. For example, an empty list with
        // expressType 0 gives EXP_ID_JLS.
        return expressType < expressInfoArrayList.size() ? expressInfoArrayList.get(expressType).expId : EXP_ID_JLS;
    }


    // ==========配置操作类型相关==========
    // 绑定电话号码
    public static final int OPER_TYPE_BIND_PHONE_NUM = 0;
    // 确认收货
    public static final int OPER_TYPE_CONFIRM_RECEIVED = 1;

    //当前操作类型
    public static int operType = OPER_TYPE_BIND_PHONE_NUM;

    public static List<OperateVO> operateVOs;

    public static int scanCount = 0;

    public static String deviceConfigureName = "flowscan";

    //==========域名地址========（系统属性 flowscan.base_url 可指向别的服务器）
    public static String BASE_URL = System.getProperty("flowscan.base_url", "http://203.0.113.10:8080");

    public static String STATE_CHANG_REQUEST_URL = BASE_URL + "/admin/device/order";

    //修改煎药状态
    public static String STATE_CHANG_DECOCT_URL = BASE_URL + "/admin/device/update-order";

    public static String ADJUST_ORDER_REQUEST_URL = BASE_URL + "/admin/device/order/adjust";

    public static String MODIFY_CONFIRM_REQUEST_URL = BASE_URL + "/admin/device/order/confirm";

    public static String LOGIN_URL = BASE_URL + "/admin/device/login";

    public static String UPLOAD_PICS = BASE_URL + "/admin/device/upload/temporary/files";

    public static String UPLOAD_IMAGES = BASE_URL + "/admin/upload/multi/file";

    public static String SUBMIT_IMAGES_NAMES = BASE_URL + "/admin/device/order/upload";
    public static String SUBMIT_IMAGES_NAMES_FOR_STATUS_CODE_13 = BASE_URL + "/admin/device/ordercheck/upload";

    public static String EXPRESS_LIST_URL = BASE_URL + "/admin/device/express/list";

    public static String BIND_ORDER_AND_EXP_URL = BASE_URL + "/admin/device/order";

    public static String DEVICE_ORDER_COUNT = MyApplication.BASE_URL + "/admin/device/order/scansion/count";

    //当前选择的快递位置
    public static int currentPostion = -1;

    /**
     * 清除缓存数据
     */
    public void clear() {
        // Resets the account, role and results, and empties the express list. operType,
        // expressType, urls and the other static settings keep their values.
        statusCode = 0;
        statusName = null;
        accountId = null;
        data = new ArrayList<RequestResult>();
        expressInfoArrayList.clear();
    }

    public static boolean isStatusChangeRole() {
        // True for codes below 7 and for 11, 12 and 13. For example, 4 and 13 give true, while 7,
        // 8 and 10 give false.
        return statusCode < 7 || statusCode == 11 || statusCode == 12 || statusCode == 13;
    }


}
