/*
 * Category takes precedence over keyword for both the action-bar title and the query; with neither
 * extra, every book row is loaded. A CursorLoader queries the book content URI and hands its
 * cursor to a BookCursorAdapter. Clicking a row builds an inline detail dialog from the cursor row
 * at that position. The dialog's download button, when online, inserts a waiting MyBook row and
 * notifies both the book URI and the downloading-books URI.
 */
package com.miritro.thailawlibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;
import com.miritro.thailawlibrary.helper.Constants;
import com.miritro.thailawlibrary.helper.ShopServerUtilities;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.MyBook;
import com.miritro.thailawlibrary.model.TLLProvider;

import java.text.MessageFormat;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Displays a list of books in the selected category or matching a search keyword.
 */
@ContentView(R.layout.book_store)
public class BookStoreActivity extends RoboSherlockFragmentActivity implements LoaderManager.LoaderCallbacks< Cursor >, AdapterView.OnItemClickListener {

    @InjectView(R.id.listView)
    private ListView mListView;

    /**
     * Optional extras stay null when absent, and the null checks in onCreate and onCreateLoader
     * depend on that.
     */
    @InjectExtra(optional = true,
                 value = Constants.CATEGORY_NAME_KEY)
    private String categoryName;

    @InjectExtra(optional = true,
                 value = Constants.BOOK_SEARCH_KEYWORD_KEY)
    private String keyword;

    private BookCursorAdapter mAdapter;

    @Inject
    private Application mApp;

    /**
     * The download click handler uses this field to dismiss the dialog. Each item click replaces
     * it with a new dialog.
     */
    private  AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.ic_logo);

        if (categoryName != null) {
            getSupportActionBar().setTitle( categoryName );
        } else if ( keyword != null ) {
            getSupportActionBar().setTitle( getString(R.string.keyword, keyword) );
        }

        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loader's
        // result.
        mAdapter = new BookCursorAdapter(this, null, ((TLLApp) mApp).getMyBookDao());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader< Cursor > onCreateLoader(int id, Bundle data) {
        String selection = null;
        String[] selectionArgs = null;
        if (categoryName != null) {
            // No wildcards are added, so the whole category value is matched as a LIKE pattern.
            selection = "category LIKE ?";
            selectionArgs = new String[] { categoryName };
        } else if ( keyword != null ) {
            selection = "title LIKE ?";
            // The keyword is wrapped in wildcards: "tax" becomes "%tax%", which matches any title
            // containing "tax". It is bound as an argument, not joined into the selection text.
            selectionArgs = new String[] { "%" + keyword + "%" };
        }

        return new CursorLoader(this, TLLProvider.BOOK_CONTENT_URI, null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader< Cursor > loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns the cursors it delivers.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader< Cursor > loader) {
        // The adapter drops its reference here, before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView< ? > adapterView, View view, int position, long id) {
        final View contentView = getLayoutInflater().inflate(R.layout.book_detail_dialog, null);
        final Button btnDownload = (Button) contentView.findViewById(R.id.btnDownload);
        // The same Book object is captured by the click listener and filled further below, so the
        // listener sees the filled fields by the time the user can click.
        final Book book = new Book();
        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadBook(book);
                // mDialog is assigned before the dialog is shown, so it is set whenever this runs.
                mDialog.dismiss();
            }
        });
        Cursor cursor = mAdapter.getCursor();
        // This moves the adapter's shared cursor, so the row is read at once, before a later bind
        // moves it again.
        cursor.moveToPosition(position);
        book.fromCursor(cursor, this);
        ((TextView)contentView.findViewById(R.id.txtBookTitle)).setText(book.getTitle());
        ((TextView)contentView.findViewById(R.id.txtUpdatedAt)).setText(DateFormat.format("dd MMMM yyyy", book.getUpdatedAt()));
        ((TextView)contentView.findViewById(R.id.txtSource)).setText(book.getSource());
        ((TextView)contentView.findViewById(R.id.txtTotal)).setText(MessageFormat.format(getString(R.string.item_section), book.getSectionNumber()));
        ((TextView)contentView.findViewById(R.id.txtDownloadedCount)).setText(MessageFormat.format(getString(R.string.item_count), book.getDownloadedCount()));
        // The button is disabled if at least one MyBook row already exists for this book id.
        if (((TLLApp) mApp).getMyBookDao().get("book_id = " + book.getId(), null).size() > 0) {
            btnDownload.setEnabled(false);
        }
        mDialog = new AlertDialog.Builder(this).setView(contentView).create();
        mDialog.show();
    }

    private void downloadBook(Book book) {
        if (ShopServerUtilities.isOnline(this)) {
            MyBook myBook = new MyBook();
            myBook.setBookId(book.getId());
            myBook.setCategory(book.getCategory());
            myBook.setWaiting(true);
            ((TLLApp) mApp).getMyBookDao().insert(myBook);
            Toast.makeText(this, getString(R.string.add_book_complete), Toast.LENGTH_SHORT).show();
            // This runs only after a successful insert, so observers of both URIs can reload and
            // see the new waiting row.
            notifyDownloadingBooks();
        } else {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void notifyDownloadingBooks() {
        getContentResolver().notifyChange(TLLProvider.BOOK_CONTENT_URI, null);
        getContentResolver().notifyChange(Constants.DOWNLOADING_BOOKS_URI, null);
    }

}
