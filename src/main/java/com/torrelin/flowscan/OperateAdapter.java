/*
 * Feeds a list view from a list of OperateVO items, drawing each row as an OperateCheckBox
 * labelled with that item's status name; count and items follow the list passed to the
 * constructor.
 */
package com.torrelin.flowscan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrelin.flowscan.bean.OperateVO;
import com.torrelin.flowscan.wiget.OperateCheckBox;

import java.util.List;

public class OperateAdapter extends BaseAdapter {
    private List<OperateVO> statusList;

    private Context mContext;

    public OperateAdapter(List<OperateVO> statusList, Context context) {
        this.statusList = statusList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return statusList.size();
    }

    @Override
    public Object getItem(int i) {
        return statusList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an item's id changes when the list order changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new OperateCheckBox is built on each call and the recycled view is ignored, so rows
        // keep no state between calls.
        OperateCheckBox operateCheckBox = new OperateCheckBox(mContext);
        String statusName = statusList.get(i).getStatusName();
        operateCheckBox.setOperateDesc(statusName);
        return operateCheckBox;
    }
}
