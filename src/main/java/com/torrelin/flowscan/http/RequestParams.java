package com.torrelin.flowscan.http;

/**
 * Form or multipart fields of a request: loopj's RequestParams.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
