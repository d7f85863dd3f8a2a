/*
 * Part of the stand-in for the iFlytek update SDK (not served by any registry).
 */
package com.iflytek.autoupdate;

public enum UpdateType {
    NoNeed, Normal
}
