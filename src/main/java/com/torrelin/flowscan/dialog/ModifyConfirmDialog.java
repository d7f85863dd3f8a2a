package com.torrelin.flowscan.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks whether a change that the server holds back should be made; confirm tells the listener.
 */
public class ModifyConfirmDialog extends AlertDialog {

    public interface IConfirmListener {
        void onConfirm();
    }

    public ModifyConfirmDialog(Context context, String message, final IConfirmListener listener) {
        super(context);
        setMessage(message);
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> listener.onConfirm());
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
    }
}
