/*
 * Posts the caller's login fields to MyApplication.LOGIN_URL through one static client that all
 * instances share, and the answer goes to the caller's handler.
 */
package com.torrelin.flowscan.request;

import com.torrelin.flowscan.MyApplication;
import com.torrelin.flowscan.http.AsyncHttpClient;
import com.torrelin.flowscan.http.JsonHttpResponseHandler;
import com.torrelin.flowscan.http.RequestParams;

/**
 * Sends the login name and password.
 */
public class LoginRequest {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public void login(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.LOGIN_URL, params, handler);
    }
}
