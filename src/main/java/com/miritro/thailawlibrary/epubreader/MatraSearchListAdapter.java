/*
 * Shows each item's text up to its first colon in a recycled matra_row view and stripes rows by
 * position; subclasses provide the items.
 */
package com.miritro.thailawlibrary.epubreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miritro.thailawlibrary.R;

/**
 * Subclasses supply getCount and getItem; each item is a "title:resourceId" string and its row
 * shows the title.
 */
public abstract class MatraSearchListAdapter extends BaseAdapter implements ListAdapter {

    private Context mContext;

    public MatraSearchListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.matra_row, parent, false);
        }
        ((TextView) convertView).setText(((String) getItem(position)).split(":")[0]);
        // Set on every call, because a recycled view keeps the background of the row it showed
        // before.
        convertView.setBackgroundResource(position % 2 == 1 ? R.drawable.dark_row_selector : R.drawable.light_row_selector);
        return convertView;
    }
}
