/*
 * Binds rows of a book cursor into book_row list items. newView inflates the layout and stores its
 * child views in a ViewHolder tag. bindView runs for every shown row, including recycled views. It
 * reads a Book from the cursor's current row, fills the title, download count and update date, and
 * alternates the background by cursor position. It also queries the MyBook DAO to choose a status
 * icon, so a DAO query runs on every bind.
 */
package com.miritro.thailawlibrary;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.MyBook;

import java.text.MessageFormat;

class BookCursorAdapter extends CursorAdapter {

    private Dao< MyBook > mMyBookDao;

    public BookCursorAdapter(Context context, Cursor c, Dao< MyBook > myBookDao) {
        // Flags 0 turn off auto-requery and content-observer registration. The cursor may be null
        // until one is swapped in.
        super(context, c, 0);
        this.mMyBookDao = myBookDao;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Book book = new Book();
        book.fromCursor(cursor, context);

        // This depends on newView having tagged the view with a ViewHolder. Views not made by
        // newView would fail this cast.
        final ViewHolder holder = (ViewHolder) view.getTag();
        if ( cursor.getPosition() % 2 == 1 ) {
            holder.row.setBackgroundResource(R.drawable.dark_row_selector);
        } else {
            holder.row.setBackgroundResource(R.drawable.light_row_selector);
        }

        holder.txtTitle.setText( book.getTitle() );
        holder.txtDownloadCount.setHint(  MessageFormat.format(context.getString(R.string.item_count), book.getDownloadedCount()) );
        // For example, an update date that falls on the 5th of March 2013 shows as "05 March
        // 2013", with the month name in the device locale.
        holder.txtUpdatedAt.setHint( DateFormat.format("dd MMMM yyyy", book.getUpdatedAt()) );
        // If at least one MyBook row has this book id, the "have it" icon is shown; with zero rows
        // the other icon is shown.
        if (mMyBookDao.get("book_id = " + book.getId(), null).size() > 0) {
            holder.imgStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_have_it));
        } else {
            holder.imgStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_have_no2));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.book_row, parent, false);

        final ViewHolder holder = new ViewHolder();

        holder.row = view;

        holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        holder.txtUpdatedAt = (TextView) view.findViewById(R.id.txtUpdatedAt);
        holder.txtDownloadCount = (TextView) view.findViewById(R.id.txtDownloadedCount);
        holder.imgStatus = (ImageView) view.findViewById(R.id.imgStatus);

        // bindView reads this tag back, so it must be set before the view is returned.
        view.setTag(holder);
        return view;
    }

    class ViewHolder {
        View row;
        TextView txtTitle;
        TextView txtUpdatedAt;
        TextView txtDownloadCount;
        ImageView imgStatus;
    }

}
