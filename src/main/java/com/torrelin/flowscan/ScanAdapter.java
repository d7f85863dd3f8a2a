/*
 * Shows a list of RequestResult entries in reverse order, the last-added entry on top, inflating
 * state_item rows and caching their child views in a ViewHolder. Each row gets a status icon
 * picked from the entry's state and up to three text fields, each shown only when its string is
 * non-empty.
 */
package com.torrelin.flowscan;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelin.flowscan.bean.RequestResult;

import java.util.List;

public class ScanAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<RequestResult> data;

    public ScanAdapter(Context context, List<RequestResult> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated and looked up once; a recycled convertView carries its holder in its
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.state_item, null);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.tvOrderNumber = (TextView) convertView.findViewById(R.id.tv_orderNumber);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // newest entries are shown first
        int p = getCount() - position - 1;

        // The icon comes from the entry at the reversed index p: with three entries, position 0
        // reads index 2 and position 2 reads index 0.
        if(data.get(p).state == RequestResult.STATE_SUCCESS)
            holder.img.setBackgroundResource(R.drawable.right);
        else if(data.get(p).state == RequestResult.STATE_FAIL)
            holder.img.setBackgroundResource(R.drawable.error);
        else if(data.get(p).state == RequestResult.STATE_EXCEPTION)
            holder.img.setBackgroundResource(R.drawable.point);


        RequestResult item = data.get(p);
        // Hiding every text view first matters because the holder may come from a recycled row;
        // without it, a row with an empty time would still show the previous row's time.
        resetView(holder);
        if(!TextUtils.isEmpty(item.uploadStatus)) {
            holder.info.setText(item.uploadStatus);
            holder.info.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(item.orderNumber)) {
            holder.tvOrderNumber.setText(item.orderNumber);
            holder.tvOrderNumber.setVisibility(View.VISIBLE);
        }
        if(!TextUtils.isEmpty(item.time)) {
            holder.tvTime.setText(item.time);
            holder.tvTime.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private void resetView(ViewHolder holder){
        holder.info.setVisibility(View.GONE);
        holder.tvOrderNumber.setVisibility(View.GONE);
        holder.tvTime.setVisibility(View.GONE);
    }

    /**
     * Holds the four child views of one row, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        public ImageView img;
        public TextView info;
        public TextView tvOrderNumber;
        public TextView tvTime;
    }
}
