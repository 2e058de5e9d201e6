/*
 * Contract for rows mapped to SQLite: each model exposes its id, writes its columns to
 * ContentValues and fills itself from a Cursor.
 */
package com.miritro.thailawlibrary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public abstract class ModelBase {
    public abstract int getId();
    public abstract ContentValues toContentValues();
    public abstract void fromCursor(Cursor cursor, Context context);
}
