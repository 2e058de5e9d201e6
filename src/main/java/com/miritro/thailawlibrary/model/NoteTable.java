/*
 * Creates and resets the note table from NoteColumns names; it has no index besides the integer
 * primary key.
 */
package com.miritro.thailawlibrary.model;

import android.database.sqlite.SQLiteDatabase;

public final class NoteTable {
    public static final String TABLE_NAME = "note";

    public static void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + TABLE_NAME + " (");
        sb.append(NoteColumns._ID + " INTEGER PRIMARY KEY, ");
        sb.append(NoteColumns.MY_BOOK_ID + " INTEGER, ");
        sb.append(NoteColumns.TITLE + " TEXT, ");
        sb.append(NoteColumns.PAGE + " INTEGER, ");
        sb.append(NoteColumns.TEXT + " TEXT, ");
        sb.append(NoteColumns.ADDED_AT + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append(NoteColumns.UPDATED_AT + " TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Any version change drops and recreates the table, deleting every note.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
