/*
 * Adapter that draws the flattened table of contents, one row per (reference, depth) pair, in list
 * order. Rows are recycled through a ViewHolder stored in the view tag. Each row's title, indent
 * and background are set from its pair.
 */
package com.miritro.thailawlibrary.epubreader;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miritro.thailawlibrary.R;

import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

public class TableOfContentsListAdapter extends BaseAdapter implements ListAdapter {

    /**
     * The list is held by reference, not copied, so changes to the caller's list show after
     * notifyDataSetChanged.
     */
    private List<Pair<TOCReference, Integer>> mFlattenedTOCReferences;
    private Context mContext;

    public TableOfContentsListAdapter(Context context, List<Pair<TOCReference, Integer>> flattenedTOCReferences) {
        this.mContext = context;
        this.mFlattenedTOCReferences = flattenedTOCReferences;
    }

    @Override
    public int getCount() {
        return mFlattenedTOCReferences.size();
    }

    @Override
    public Object getItem(int position) {
        return mFlattenedTOCReferences.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view already carries its holder, so inflation and view lookups happen only
        // once per view.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.toc_row, parent, false);
            holder = new ViewHolder();
            holder.row = convertView;
            holder.txtReferenceTitle = (TextView) convertView.findViewById(R.id.txtReferenceTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Pair<TOCReference, Integer> flattenedTOCReference = (Pair<TOCReference, Integer>) getItem(position);
        // Shows only the text before the first "[", so "Part 1 [notes]" becomes "Part 1 ".
        holder.txtReferenceTitle.setText(flattenedTOCReference.first.getTitle().split("\\[")[0]);
        // indent by depth
        holder.txtReferenceTitle.setPadding((flattenedTOCReference.second + 1) * 10, 0, 0, 0);
        // Depth also sets the indent: depth 0 gets 10 pixels and depth 2 gets 30. Both branches
        // set a background because a recycled view may still hold the previous row's background.
        if (flattenedTOCReference.second == 0) {
            holder.row.setBackgroundResource(R.drawable.toc_item_title_selector);
        } else {
            holder.row.setBackgroundResource(R.drawable.light_row_selector);
        }
        return convertView;
    }

    public static final class ViewHolder {
        View row;
        TextView txtReferenceTitle;
    }

}
