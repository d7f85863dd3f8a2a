/*
 * Plain stand-in for the Umeng update service, a vendor service that no registry serves and that
 * is not rebuilt here: it checks nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }
}
