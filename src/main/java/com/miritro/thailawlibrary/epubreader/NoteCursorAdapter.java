/*
 * Binds note rows from a cursor to list items. It caches the four TextViews in a ViewHolder tag
 * when a row view is created and fills them from a Note built from the current cursor row. The
 * date shown and its label depend on which of the two note timestamps is later.
 */
package com.miritro.thailawlibrary.epubreader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritro.thailawlibrary.R;
import com.miritro.thailawlibrary.model.Note;

public class NoteCursorAdapter extends CursorAdapter {
	public static final class ViewHolder {
		TextView txtItemName;
		TextView txtNote;
		TextView txtTimestamp;
		TextView txtLabel;
	}
	public NoteCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Relies on newView having set the ViewHolder tag.
		ViewHolder viewHolder = (ViewHolder) view.getTag(); 
		Note note = new Note();
		note.fromCursor(cursor, context);
		viewHolder.txtItemName.setText(note.getTitle());
		viewHolder.txtNote.setText(note.getText());
		CharSequence dateText;
		// If the update time is before the added time, the added date is shown with the created
		// label; otherwise, including equal times, the updated date is shown with the updated
		// label.
		if (note.getUpdatedAt().before(note.getAddedAt())) {
			dateText = DateFormat.format("dd MMM yyyy", note.getAddedAt());
		} else {
			dateText = DateFormat.format("dd MMM yyyy", note.getUpdatedAt());
		}
		
		String label = note.getUpdatedAt().before(note.getAddedAt()) ? context.getString(R.string.created_at) : context.getString(R.string.updated_at);
		viewHolder.txtLabel.setText(label + " ");
		// A trailing space follows both the label and the date.
		viewHolder.txtTimestamp.setText(dateText + " ");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.note_row, parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.txtItemName = (TextView) view.findViewById(R.id.txtItemName);
		viewHolder.txtNote = (TextView) view.findViewById(R.id.txtNote);
		viewHolder.txtTimestamp = (TextView) view.findViewById(R.id.txtTimestamp);
		viewHolder.txtLabel = (TextView) view.findViewById(R.id.txtLabel);
		view.setTag(viewHolder);
		return view;
	}

}
