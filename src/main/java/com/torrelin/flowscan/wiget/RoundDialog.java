/*
 * Keeps at most one progress dialog in a static field; showing a new one first dismisses the old.
 */
package com.torrelin.flowscan.wiget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog shown while a request is out.
 */
public class RoundDialog {
    private static ProgressDialog dialog;

    public static void showRoundProcessDialog(Context context) {
        cancelRoundDialog();
        dialog = new ProgressDialog(context);
        dialog.setMessage("请稍候...");
        // Not cancelable, so the back key does not close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void cancelRoundDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later call never acts on a stale
        // dialog.
        dialog = null;
    }
}
