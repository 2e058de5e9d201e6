/*
 * Lists the notes of one of the user's books and opens them for editing. The my-book id arrives as
 * an intent extra. onCreate resolves it to the book title for the subtitle and starts a loader
 * whose CursorLoader queries the note content URI for that id. Loader results are swapped into the
 * cursor adapter. A row tap rebuilds the Note from its cursor row and shows NoteDialog with that
 * note's id, so saving updates the note rather than inserting a new one.
 */
package com.miritro.thailawlibrary.epubreader;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.miritro.thailawlibrary.R;
import com.miritro.thailawlibrary.TLLApp;
import com.miritro.thailawlibrary.model.Note;
import com.miritro.thailawlibrary.model.TLLProvider;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.note_list)
public class NoteListActivity extends RoboSherlockFragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final String MY_BOOK_ID_KEY = "MY_BOOK_ID_KEY";
    private static final String NOTE_DIALOG_FRAGMENT = "NOTE_DIALOG_FRAGMENT";
    @Inject
    Application mApp;
    @InjectView(R.id.listView)
    ListView listView;
    @InjectExtra(MY_BOOK_ID_KEY)
    int myBookId;
    private NoteCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_box));

        // The my-book row only links to the book; the title shown in the subtitle is read from the
        // book row that the link points to.
        int bookId = ((TLLApp) mApp).getMyBookDao().getById(myBookId).getBookId();
        getSupportActionBar().setSubtitle(((TLLApp) mApp).getBookDao().getById(bookId).getTitle());
        // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in.
        mAdapter = new NoteCursorAdapter(this, null);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(this, TLLProvider.NOTE_CONTENT_URI, null,
                "my_book_id = " + myBookId, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference so the loader can close the old cursor without it still
        // being read.
        mAdapter.swapCursor(null);
    }


    private void showNoteDialog(int position) {
        FragmentTransaction xact = getSupportFragmentManager().beginTransaction();
        // Removing any dialog already shown under this tag keeps only one note dialog open.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(NOTE_DIALOG_FRAGMENT);
        if (frag != null)
            xact.remove(frag);
        // The back-stack entry lets Back pop this dialog transaction.
        xact.addToBackStack(null);
        Note note = new Note();
        Cursor cursor = mAdapter.getCursor();
        // The list position equals the cursor row, because the adapter shows the cursor rows in
        // order.
        cursor.moveToPosition(position);
        note.fromCursor(cursor, this);

        NoteDialog noteDialog = NoteDialog.newInstance(note.getTitle(), note.getMyBookId(), note.getId(), note.getPage());
        noteDialog.show(xact, NOTE_DIALOG_FRAGMENT);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        showNoteDialog(position);
    }
}
