/*
 * Dao wraps a ContentResolver on one content URI. Each read opens a cursor, turns rows into models
 * with mClass.newInstance and fromCursor, and closes the cursor in finally. Item reads, updates
 * and deletes append the model id to the URI. get(int) and size each query the whole table.
 */
package com.miritro.thailawlibrary.model;

import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * Reads and writes one model type through TLLProvider. Rows come in the provider's own order.
 */
public class Dao<T extends ModelBase> {
    /**
     * The model class needs an accessible no-argument constructor; otherwise newModel throws a
     * RuntimeException.
     */
    private final Class<T> mClass;
    private final Context mContext;
    private final Uri mContentUri;

    public Dao(Class<T> modelClass, Context context, Uri contentUri) {
        this.mClass = modelClass;
        this.mContext = context;
        this.mContentUri = contentUri;
    }

    private ContentResolver resolver() {
        return mContext.getContentResolver();
    }

    private T newModel(Cursor cursor) {
        try {
            T model = mClass.newInstance();
            model.fromCursor(cursor, mContext);
            return model;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The selection and its arguments go straight to the provider, for example "uid = ?" with
     * {uid}. null, null returns every row, and no match gives an empty list.
     */
    public ArrayList<T> get(String selection, String[] selectionArgs) {
        ArrayList<T> models = new ArrayList<T>();
        Cursor cursor = resolver().query(mContentUri, null, selection, selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                models.add(newModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * The row at this position of the whole table, or null past its end.
     */
    public T get(int position) {
        // The position is zero-based. A negative position or one past the end makes moveToPosition
        // false and returns null. Each call queries the whole table.
        Cursor cursor = resolver().query(mContentUri, null, null, null, null);
        try {
            return cursor.moveToPosition(position) ? newModel(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public T getById(int id) {
        Cursor cursor = resolver().query(ContentUris.withAppendedId(mContentUri, id), null, null, null, null);
        try {
            return cursor.moveToFirst() ? newModel(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public void insert(T model) {
        // The id the provider assigns is not written back into the model, so read the row again to
        // get it.
        resolver().insert(mContentUri, model.toContentValues());
    }

    public void update(T model) {
        // model.getId() selects the row, so the model must have been read from the provider or
        // given its id.
        resolver().update(ContentUris.withAppendedId(mContentUri, model.getId()), model.toContentValues(), null, null);
    }

    public void delete(T model) {
        resolver().delete(ContentUris.withAppendedId(mContentUri, model.getId()), null, null);
    }

    public int size() {
        // Only _ID is projected, because just the row count is needed.
        Cursor cursor = resolver().query(mContentUri, new String[] { BaseColumns._ID }, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
