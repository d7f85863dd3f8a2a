package com.torrelin.flowscan.wiget;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckedTextView;

import com.torrelin.flowscan.R;
import com.torrelin.flowscan.util.Utils;

/**
 * One role in the role grid: its name, marked while it is the checked one.
 */
public class OperateCheckBox extends CheckedTextView {

    public OperateCheckBox(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = Utils.dip2px(context, 8);
        setPadding(padding, padding, padding, padding);
        setTextColor(context.getResources().getColor(R.color.white));
        setBackgroundResource(R.drawable.operate_item);
    }

    public void setOperateDesc(String desc) {
        setText(desc);
    }
}
