/*
 * Seven thin wrappers, each posting caller-built fields to its own MyApplication address through
 * one static client and handing the answer to the handler passed in. The class keeps no state
 * between calls, so on this side no call depends on another having run first. The caller chooses
 * the fields each address needs.
 */
package com.torrelin.flowscan.request;

import com.torrelin.flowscan.MyApplication;
import com.torrelin.flowscan.http.AsyncHttpClient;
import com.torrelin.flowscan.http.JsonHttpResponseHandler;
import com.torrelin.flowscan.http.RequestParams;

/**
 * The order requests: each sends its fields to the address its name matches.
 */
public class StateChangRequest {
    /**
     * Static, so every instance shares one client and its settings.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public void updateState(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.STATE_CHANG_REQUEST_URL, params, handler);
    }

    public void updateDecoctState(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.STATE_CHANG_DECOCT_URL, params, handler);
    }

    public void adjustOrder(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.ADJUST_ORDER_REQUEST_URL, params, handler);
    }

    public void confirmModify(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.MODIFY_CONFIRM_REQUEST_URL, params, handler);
    }

    /**
     * Posts to UPLOAD_IMAGES; any files to send must already be in params.
     */
    public void uplaodImages(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.UPLOAD_IMAGES, params, handler);
    }

    public void submitPicsNames(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.SUBMIT_IMAGES_NAMES, params, handler);
    }

    public void submitPicsNamesForStatusCode13(RequestParams params, JsonHttpResponseHandler handler) {
        client.post(MyApplication.SUBMIT_IMAGES_NAMES_FOR_STATUS_CODE_13, params, handler);
    }
}
