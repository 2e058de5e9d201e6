/*
 * Feeds a list view with rows built from (name, (first, second)) pairs. Each row shows the name
 * and the two integers as a count, and rows alternate between dark and light background selectors
 * by position. getView inflates book_category_row only when no recycled view is passed in. It
 * keeps the looked-up TextViews in a ViewHolder stored as the view's tag, so recycled rows skip
 * findViewById.
 */
package com.miritro.thailawlibrary;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

public class BookCategoryListAdapter extends BaseAdapter implements ListAdapter {

	private final Context mContext;
	/**
	 * Each entry is a category name plus a pair of integers shown as "first/second". The
	 * constructor keeps this reference, so changes made to the caller's list show up here.
	 */
	private List< Pair< String,  Pair< Integer,  Integer > > > mCategoryList;

	public BookCategoryListAdapter(Context context, List< Pair< String,  Pair< Integer,  Integer > > > list) {
		this.mContext = context;
		this.mCategoryList = list;
	}

	@Override
	public int getCount() {
		return mCategoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must identify rows by position, not by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if ( convertView == null ) {
			holder = new ViewHolder();
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.book_category_row, parent, false);
			holder.row = convertView;
			holder.txtCategoryName = (TextView) convertView.findViewById(R.id.txtCategoryName);
			holder.txtCategoryCount = (TextView) convertView.findViewById(R.id.txtCategoryCount);
			convertView.setTag(holder); 
		} else {
			// The tag was set when the view was first inflated above, so a recycled view always
			// carries a ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Pair< String,  Pair< Integer,  Integer > > item = (Pair< String,  Pair< Integer,  Integer > >) getItem(position);
		
		// Even positions (0, 2, ...) get the light selector and odd positions (1, 3, ...) get the
		// dark one.
		if ( position % 2 == 1 ) {
			holder.row.setBackgroundResource(R.drawable.dark_row_selector);
		} else {
			holder.row.setBackgroundResource(R.drawable.light_row_selector);
		}
		
		holder.txtCategoryName.setText(item.first);
		// For example, ("Tax", (5, 12)) shows "(5/12)". A null Integer in the pair makes toString
		// throw.
		holder.txtCategoryCount.setText( String.format("(%s/%s)", item.second.first.toString(), item.second.second.toString() ) );
		return convertView;
	}

	public class ViewHolder {
		View row;
		TextView txtCategoryName;
		TextView txtCategoryCount;
	}

}
