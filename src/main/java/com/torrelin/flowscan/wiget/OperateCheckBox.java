package com.torrelin.flowscan.wiget;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckedTextView;

import com.torrelin.flowscan.R;

/**
 * One role in the role grid: its name, marked while it is the checked one.
 */
public class OperateCheckBox extends CheckedTextView {

    public OperateCheckBox(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 6;
        setPadding(padding, padding, padding, padding);
        setTextColor(context.getResources().getColor(R.color.white));
        setBackgroundResource(R.drawable.operate_item);
    }

    public void setOperateDesc(String desc) {
        setText(desc);
    }
}
