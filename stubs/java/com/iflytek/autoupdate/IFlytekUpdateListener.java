/*
 * Part of the stand-in for the iFlytek update SDK (not served by any registry).
 */
package com.iflytek.autoupdate;

public interface IFlytekUpdateListener {
    /** code 0 with the answer, or the failed request's code. */
    void onResult(int code, UpdateInfo info);
}
