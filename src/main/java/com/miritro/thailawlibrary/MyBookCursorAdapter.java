/*
 * newView inflates my_book_row and keeps its views in a ViewHolder set as the view's tag. bindView
 * reads the cursor row into a MyBook and looks up its Book by id through the Dao, which is one
 * provider query per bound row. It then stripes the background by cursor position and picks the
 * status text from the download state.
 */
package com.miritro.thailawlibrary;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.MyBook;

/**
 * Binds my_book rows from a cursor: the book's title and its download state.
 */
class MyBookCursorAdapter extends CursorAdapter {

    /**
     * Used by bindView to fetch each row's book title.
     */
    private Dao< Book > mBookDao;

    public MyBookCursorAdapter(Context context, Cursor c, Dao< Book > bookDao) {
        super(context, c, 0);
        this.mBookDao = bookDao;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MyBook myBook = new MyBook();
        myBook.fromCursor(cursor, context);
        // Null when no book has this id; the title then shows as empty.
        Book book = mBookDao.getById(myBook.getBookId());

        final ViewHolder holder = (ViewHolder) view.getTag();
        // Odd positions get the dark selector and even positions the light one: row 0 light, row 1
        // dark.
        if ( cursor.getPosition() % 2 == 1 ) {
            holder.row.setBackgroundResource(R.drawable.dark_row_selector);
        } else {
            holder.row.setBackgroundResource(R.drawable.light_row_selector);
        }

        holder.txtTitle.setText( book == null ? "" : book.getTitle() );
        // Checked in this order: a downloading book shows progress even if another flag is also
        // set. The progress is cast to int for the string's format argument.
        if (myBook.isDownloading()) {
            holder.txtStatus.setText( context.getString(R.string.downloading, (int) myBook.getProgress()) );
        } else if (myBook.isWaiting()) {
            holder.txtStatus.setText( R.string.waiting );
        } else if (myBook.isCompleted()) {
            holder.txtStatus.setText( R.string.downloaded );
        } else {
            holder.txtStatus.setText( R.string.not_downloaded );
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.my_book_row, parent, false);
        // bindView reads this holder from the tag, so rows must come from newView.
        final ViewHolder holder = new ViewHolder();
        holder.row = view;
        holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        holder.txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        view.setTag(holder);
        return view;
    }

    class ViewHolder {
        View row;
        TextView txtTitle;
        TextView txtStatus;
    }

}
