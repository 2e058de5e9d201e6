/*
 * Holds one row of the my_book table, tracking a book entry's order, download and reading state.
 * fromCursor fills every field from a cursor row and toContentValues writes them back, storing
 * booleans as integers and dates as epoch milliseconds so that the two methods round-trip.
 */
package com.miritro.thailawlibrary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

public class MyBook extends ModelBase {
    private Context context;
    private int id;
    /**
     * bookId is a column of its own; only id is the row key.
     */
    private int bookId;
    /**
     * The defaults describe a fresh entry: not completed or downloading, unread, not waiting, zero
     * progress, and both dates set to creation time.
     */
    private boolean completed = false;
    private boolean downloading = false;
    private int order = 0;
    private String path;
    private String category;
    private float progress = 0;
    private boolean unreaded = true;
    private boolean waiting = false;
    private Date addedAt = new Date();
    private Date updatedAt = new Date();

    public int getId() { return id; }
    public int getBookId() {
        return bookId;
    }
    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public boolean isUnreaded() {
        return unreaded;
    }

    public void setUnreaded(boolean unreaded) {
        this.unreaded = unreaded;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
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

    @Override
    public void fromCursor(Cursor cursor, Context context) {
        id = cursor.getInt(cursor.getColumnIndex(MyBookColumns._ID));
        bookId = cursor.getInt(cursor.getColumnIndex(MyBookColumns.BOOK_ID));
        completed = cursor.getInt(cursor.getColumnIndex(MyBookColumns.COMPLETED)) == 1;
        downloading = cursor.getInt(cursor.getColumnIndex(MyBookColumns.DOWNLOADING)) == 1;
        order = cursor.getInt(cursor.getColumnIndex(MyBookColumns.ORDER));
        path = cursor.getString(cursor.getColumnIndex(MyBookColumns.PATH));
        category = cursor.getString(cursor.getColumnIndex(MyBookColumns.CATEGORY));
        progress = cursor.getFloat(cursor.getColumnIndex(MyBookColumns.PROGRESS));
        unreaded = cursor.getInt(cursor.getColumnIndex(MyBookColumns.UNREADED)) == 1;
        waiting = cursor.getInt(cursor.getColumnIndex(MyBookColumns.WAITING)) == 1;
        // The column holds the epoch milliseconds written by toContentValues; for example 0 gives
        // the epoch instant itself.
        addedAt = new Date(cursor.getLong(cursor.getColumnIndex(MyBookColumns.ADDED_AT)));
        updatedAt = new Date(cursor.getLong(cursor.getColumnIndex(MyBookColumns.UPDATED_AT)));
        this.context = context;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MyBookColumns.BOOK_ID, bookId);
        values.put(MyBookColumns.COMPLETED, completed);
        values.put(MyBookColumns.DOWNLOADING, downloading);
        values.put(MyBookColumns.ORDER, order);
        values.put(MyBookColumns.PATH, path);
        values.put(MyBookColumns.CATEGORY, category);
        values.put(MyBookColumns.PROGRESS, progress);
        values.put(MyBookColumns.UNREADED, unreaded);
        values.put(MyBookColumns.WAITING, waiting);
        // getTime is called on both dates, so neither may be null; the field initialisers ensure
        // that unless a setter was given null.
        values.put(MyBookColumns.ADDED_AT, addedAt.getTime());
        values.put(MyBookColumns.UPDATED_AT, updatedAt.getTime());
        return values;
    }
}
