/*
 * Opens tll.db through SQLiteOpenHelper, which calls onCreate when the file is first created and
 * onUpgrade when the stored version is below DATABASE_VERSION; both hand off to the three table
 * classes in turn.
 */
package com.miritro.thailawlibrary.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TLLOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tll.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates all three
     * tables and loses their data.
     */
    private static final int DATABASE_VERSION = 1;

    public TLLOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BookTable.onCreate(db);
        MyBookTable.onCreate(db);
        NoteTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BookTable.onUpgrade(db, oldVersion, newVersion);
        MyBookTable.onUpgrade(db, oldVersion, newVersion);
        NoteTable.onUpgrade(db, oldVersion, newVersion);
    }
}
