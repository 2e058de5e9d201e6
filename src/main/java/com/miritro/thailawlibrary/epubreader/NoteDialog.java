/*
 * Dialog that writes a new note or edits a stored one for a book page. newInstance packs the item
 * name, my-book id, note id and page into the arguments. onCreate reads them back, and after
 * recreation it takes them from saved state instead. onViewCreated fills the fields, and onClick
 * saves through the application's note DAO. A note id of -1 means there is no stored note yet, so
 * saving inserts one; any other id loads that note and updates it.
 */
package com.miritro.thailawlibrary.epubreader;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.miritro.thailawlibrary.R;
import com.miritro.thailawlibrary.TLLApp;
import com.miritro.thailawlibrary.model.Note;

import java.util.Date;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class NoteDialog extends RoboSherlockDialogFragment implements OnClickListener {

    /**
     * The argument bundle and the saved-state bundle use the same four keys, so onCreate can read
     * either one with identical calls.
     */
    private static final String NOTE_ID_KEY = "NOTE_ID_KEY";
    private static final String MY_BOOK_ID_KEY = "MY_BOOK_ID_KEY";
    private static final String ITEM_NAME_KEY = "ITEM_NAME_KEY";
    private static final String PAGE_KEY = "PAGE_KEY";
    @InjectView(R.id.txtDialogTitle)
    private TextView txtDialogTitle;
    @InjectView(R.id.edtItemName)
    private EditText edtItemName;
    @InjectView(R.id.edtNote)
    private EditText edtNote;
    @InjectView(R.id.btnSave)
    private Button btnSave;
    @Inject
    Application mApp;
    private int mNoteId;
    private int mMyBookId;
    private String mItemName;
    private int mPage;


    /**
     * Pass -1 as noteId to create a new note on save; itemName becomes the note title in both the
     * insert and the update path.
     */
    public static NoteDialog newInstance(String itemName, int myBookId, int noteId, int page) {
        NoteDialog frag = new NoteDialog();
        Bundle args = new Bundle();
        args.putString(ITEM_NAME_KEY, itemName);
        args.putInt(MY_BOOK_ID_KEY, myBookId);
        args.putInt(NOTE_ID_KEY, noteId);
        args.putInt(PAGE_KEY, page);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // On first creation only the arguments exist; after recreation the saved bundle holds the
        // current values and the arguments are not read.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            mNoteId = savedInstanceState.getInt(NOTE_ID_KEY);
            mMyBookId = savedInstanceState.getInt(MY_BOOK_ID_KEY);
            mItemName = savedInstanceState.getString(ITEM_NAME_KEY);
            mPage = savedInstanceState.getInt(PAGE_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(NOTE_ID_KEY, mNoteId);
        outState.putInt(MY_BOOK_ID_KEY, mMyBookId);
        outState.putString(ITEM_NAME_KEY, mItemName);
        outState.putInt(PAGE_KEY, mPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtDialogTitle.setText(R.string.write_note);

        // The stored note is loaded on every view creation, but the title it sets is then replaced
        // by mItemName below, so only the note text survives from this load.
        if (mNoteId != -1) {
            Note note = ((TLLApp) mApp).getNoteDao().getById(mNoteId);
            edtItemName.setText(note.getTitle());
            Log.d("NoteDialog", note.getText());
            edtNote.setText(note.getText());
        }

        btnSave.setOnClickListener(this);
        edtItemName.setText(mItemName);
        edtNote.setFocusable(true);
        edtNote.requestFocus();
        // Keeps the soft keyboard shown so typing can start in the focused note field at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note_dialog, container, false);
    }

    @Override
    public void onClick(View view) {
        if (view == btnSave) {
            // The note is read again at save time and only its title, text and update time are
            // changed, so every other field keeps the value getById returned.
            if (mNoteId != -1) {
                Note note = ((TLLApp) mApp).getNoteDao().getById(mNoteId);
                note.setTitle(mItemName);
                note.setText(edtNote.getText().toString());
                note.setUpdatedAt(new Date());
                ((TLLApp) mApp).getNoteDao().update(note);
            } else {
                // A new note takes its book id and page from the arguments and its text from the
                // edit field.
                Note note = new Note(mMyBookId, mItemName, mPage, edtNote.getText().toString());
                ((TLLApp) mApp).getNoteDao().insert(note);
            }
            Log.d("NoteDialog", "" + ((TLLApp) mApp).getNoteDao().size());
            // The dialog closes only after the DAO call has returned.
            getDialog().dismiss();
        }
    }
}
