/*
 * Creates and resets the my_book table, with column names from MyBookColumns and types for the
 * values that MyBook.toContentValues writes.
 */
package com.miritro.thailawlibrary.model;

import android.database.sqlite.SQLiteDatabase;

public final class MyBookTable {
    public static final String TABLE_NAME = "my_book";

    public static void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + TABLE_NAME + " (");
        sb.append(MyBookColumns._ID + " INTEGER PRIMARY KEY, ");
        sb.append(MyBookColumns.BOOK_ID + " INTEGER, ");
        sb.append(MyBookColumns.COMPLETED + " BOOLEAN, ");
        sb.append(MyBookColumns.DOWNLOADING + " BOOLEAN, ");
        sb.append(MyBookColumns.ORDER + " INTEGER, ");
        sb.append(MyBookColumns.PATH + " TEXT, ");
        sb.append(MyBookColumns.CATEGORY + " TEXT, ");
        sb.append(MyBookColumns.PROGRESS + " FLOAT, ");
        sb.append(MyBookColumns.UNREADED + " BOOLEAN, ");
        sb.append(MyBookColumns.WAITING + " BOOLEAN, ");
        // The default fills added_at only when an insert leaves the column out;
        // MyBook.toContentValues always supplies it.
        sb.append(MyBookColumns.ADDED_AT + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append(MyBookColumns.UPDATED_AT + " TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Rebuilds the table on any version change, discarding every stored entry.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
