/*
 * Builds the form fields accountId and type and posts them to MyApplication.DEVICE_ORDER_COUNT
 * through a static client shared by every call.
 */
package com.torrelin.flowscan.request;

import com.torrelin.flowscan.MyApplication;
import com.torrelin.flowscan.http.AsyncHttpClient;
import com.torrelin.flowscan.http.JsonHttpResponseHandler;
import com.torrelin.flowscan.http.RequestParams;

/**
 * Asks for the number of orders the account moved on today.
 */
public class ScanResultRequest {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void orderCount(String accountId, int type, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.add("accountId", accountId);
        // The type is sent as decimal text, so 3 becomes "3".
        params.add("type", String.valueOf(type));
        client.post(MyApplication.DEVICE_ORDER_COUNT, params, handler);
    }
}
