/*
 * Creates and resets the book table and its two indexes on a SQLiteDatabase, for the open helper
 * to call on create and upgrade. onCreate builds the CREATE TABLE statement from BookColumns names
 * and then adds the indexes, which must come after the table because they refer to it.
 */
package com.miritro.thailawlibrary.model;

import android.database.sqlite.SQLiteDatabase;

public final class BookTable {
    public static final String TABLE_NAME = "book";
    private static final String BOOK_TITLE_INDEX_NAME = "book__title__idx";
    private static final String BOOK_CATEGORY_INDEX_NAME = "book__category__idx";

    /**
     * Titles are unique twice over: the column has a UNIQUE constraint and this index is also
     * unique, so a second book with the same title is rejected as a constraint conflict.
     */
    private static final String INDEX_BOOK_TITLE_CREATE =
            "CREATE UNIQUE INDEX " + BOOK_TITLE_INDEX_NAME + " ON " + TABLE_NAME +
                    " (" + BookColumns.TITLE + ");";
    private static final String INDEX_BOOK_CATEGORY_CREATE =
            "CREATE INDEX " + BOOK_CATEGORY_INDEX_NAME + " ON " + TABLE_NAME +
                    " (" + BookColumns.CATEGORY + ");";
    public static void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + TABLE_NAME + " (");
        sb.append(BookColumns._ID + " INTEGER PRIMARY KEY, ");
        sb.append(BookColumns.TITLE + " TEXT UNIQUE, ");
        sb.append(BookColumns.CATEGORY + " TEXT, ");
        sb.append(BookColumns.DETAIL + " TEXT, ");
        sb.append(BookColumns.FREE + " BOOLEAN, ");
        sb.append(BookColumns.SECTION_NUMBER + " INTEGER, ");
        sb.append(BookColumns.SOURCE + " TEXT, ");
        sb.append(BookColumns.UID+ " VARCHAR(10), ");
        sb.append(BookColumns.DOWNLOADED_COUNT + " INTEGER, ");
        sb.append(BookColumns.ADDED_AT + " TIMESTAMP, ");
        sb.append(BookColumns.UPDATED_AT + " TIMESTAMP");
        sb.append(");");
        db.execSQL(sb.toString());
        db.execSQL(INDEX_BOOK_TITLE_CREATE);
        db.execSQL(INDEX_BOOK_CATEGORY_CREATE);
    }

    /**
     * Drops everything and rebuilds from scratch whatever the two versions are, so every stored
     * book row is lost on upgrade.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP INDEX IF EXISTS " + BOOK_TITLE_INDEX_NAME);
        db.execSQL("DROP INDEX IF EXISTS " + BOOK_CATEGORY_INDEX_NAME);
        onCreate(db);
    }
}
