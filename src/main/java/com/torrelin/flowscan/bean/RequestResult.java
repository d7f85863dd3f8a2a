/*
 * Carries one request's outcome as public fields, with state holding one of the three STATE_ codes
 * 0, 1 or 2.
 */
package com.torrelin.flowscan.bean;

public class RequestResult {
    public String content;
    public int state;
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_FAIL = 1;
    public static final int STATE_EXCEPTION = 2;

    public String orderNumber;
    public String time;
    public String uploadStatus;
    public String orderId;
}
