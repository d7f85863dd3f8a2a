package com.torrelin.flowscan.http;

/**
 * The app's HTTP client: loopj's asynchronous client.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
