package com.torrelin.flowscan.http;

/**
 * Receives a JSON answer on the thread that made the handler: loopj's JsonHttpResponseHandler.
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
