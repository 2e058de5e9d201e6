/*
 * One row of the note table: a titled text note for a page, tied to a my_book id. fromCursor and
 * toContentValues map the fields to NoteColumns names, with dates stored as epoch milliseconds.
 */
package com.miritro.thailawlibrary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

public class Note extends ModelBase {
    private Context context;
    private int id;
    private int myBookId;
    private String title;
    private int page;
    private String text;
    private Date addedAt;
    private Date updatedAt;

    /**
     * Leaves both dates null, so fromCursor or both date setters must run before toContentValues,
     * which calls getTime on them.
     */
    public Note() {}

    /**
     * For a new note, addedAt is now and updatedAt is the epoch instant, so updated_at is stored
     * as 0 until it is set otherwise.
     */
    public Note(int myBookId, String title, int page, String text) {
        this.myBookId = myBookId;
        this.title = title;
        this.page = page;
        this.text = text;
        this.updatedAt = new Date(0);
        this.addedAt = new Date();
    }

    public int getId() { return id; }

    @Override
    public void fromCursor(Cursor cursor, Context context) {
        id = cursor.getInt(cursor.getColumnIndex(NoteColumns._ID));
        myBookId = cursor.getInt(cursor.getColumnIndex(NoteColumns.MY_BOOK_ID));
        title = cursor.getString(cursor.getColumnIndex(NoteColumns.TITLE));
        page = cursor.getInt(cursor.getColumnIndex(NoteColumns.PAGE));
        text = cursor.getString(cursor.getColumnIndex(NoteColumns.TEXT));
        addedAt = new Date(cursor.getLong(cursor.getColumnIndex(NoteColumns.ADDED_AT)));
        updatedAt = new Date(cursor.getLong(cursor.getColumnIndex(NoteColumns.UPDATED_AT)));
        this.context = context;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(NoteColumns.MY_BOOK_ID, myBookId);
        values.put(NoteColumns.TITLE, title);
        values.put(NoteColumns.PAGE, page);
        values.put(NoteColumns.TEXT, text);
        values.put(NoteColumns.ADDED_AT, addedAt.getTime());
        values.put(NoteColumns.UPDATED_AT, updatedAt.getTime());
        return values;
    }

    public int getMyBookId() {
        return myBookId;
    }

    public void setMyBookId(int myBookId) {
        this.myBookId = myBookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getAddedAt() {
        return addedAt;
    }

    public void setAddedAt(Date addedAt) {
        this.addedAt = addedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setId(int id) {
        this.id = id;
    }
}
