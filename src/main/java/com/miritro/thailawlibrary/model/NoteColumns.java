/*
 * Column-name constants for the note table, used by NoteTable and Note; _ID comes from
 * BaseColumns.
 */
package com.miritro.thailawlibrary.model;

import android.provider.BaseColumns;

public class NoteColumns implements BaseColumns {
    public static final String MY_BOOK_ID = "my_book_id";
    public static final String TITLE = "title";
    public static final String PAGE = "page";
    public static final String TEXT = "text";
    public static final String ADDED_AT = "added_at";
    public static final String UPDATED_AT = "updated_at";
}
