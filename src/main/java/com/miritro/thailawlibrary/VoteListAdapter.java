/*
 * Shows JSON items as rows inflated from the new_book_row layout, each with a name and a vote
 * count. Subclasses supply getCount and getItem, which must return JSONObject values. getView
 * reuses recycled rows through a holder kept in each row's tag, alternates row backgrounds and
 * marks the top three rows with stars.
 */
package com.miritro.thailawlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VoteListAdapter extends BaseAdapter implements
		ListAdapter {
	
	private Context mContext;
	
	/**
	 * Caches a row's child views so a recycled row needs no further findViewById lookups.
	 */
	private static final class ViewHolder {
		TextView txtBookTitle, txtScore;		
		ImageView imgStar1,imgStar2, imgStar3;
		View row;
	}
	
	public VoteListAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.new_book_row, parent, false);
			holder = new ViewHolder();
			holder.txtBookTitle = (TextView) convertView.findViewById(R.id.txtBookTitle);
			holder.txtScore = (TextView) convertView.findViewById(R.id.txtScore);
			holder.imgStar1 = (ImageView) convertView.findViewById(R.id.imgStar1);
			holder.imgStar2 = (ImageView) convertView.findViewById(R.id.imgStar2);
			holder.imgStar3 = (ImageView) convertView.findViewById(R.id.imgStar3);
			holder.row = convertView;
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}   	
		
    	// Odd positions get the dark selector: position 3 gives 3 % 2 = 1, so dark, while position
    	// 0 is light.
    	if ((position % 2) == 1) 
    	{
    		holder.row.setBackgroundResource(R.drawable.dark_row_selector);
    	} 
    	else 
    	{
    		holder.row.setBackgroundResource(R.drawable.light_row_selector);
    	}
    	
    	// All stars are shown first because a recycled row may still have stars hidden from the
    	// later position it last displayed.
    	holder.imgStar1.setVisibility(View.VISIBLE);
    	holder.imgStar2.setVisibility(View.VISIBLE);
    	holder.imgStar3.setVisibility(View.VISIBLE);
    	
    	// The first three rows show three, two and one stars; later rows show none
    	if(position > 0) holder.imgStar1.setVisibility(View.INVISIBLE);
    	if(position > 1) holder.imgStar2.setVisibility(View.INVISIBLE);
    	if(position > 2) holder.imgStar3.setVisibility(View.INVISIBLE);
    	
		JSONObject item = (JSONObject) getItem(position);
		// A missing or mistyped key throws JSONException; the trace is printed and the row keeps
		// its old text, which on a recycled row belongs to another item.
		try {
			holder.txtBookTitle.setText(item.getString("name"));
	    	holder.txtScore.setText(String.valueOf(item.getInt("vote_count")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return convertView;
	}

}
