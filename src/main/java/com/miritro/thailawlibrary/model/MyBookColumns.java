/*
 * Column-name constants for the my_book table, used by MyBookTable and MyBook; _ID comes from
 * BaseColumns.
 */
package com.miritro.thailawlibrary.model;

import android.provider.BaseColumns;

public class MyBookColumns implements BaseColumns {
    public static final String BOOK_ID = "book_id";
    public static final String COMPLETED = "completed";
    public static final String DOWNLOADING = "downloading";
    /**
     * The column is named order_number because ORDER is an SQL keyword and would need quoting as a
     * bare column name.
     */
    public static final String ORDER = "order_number";
    public static final String PATH = "path";
    public static final String CATEGORY = "category";
    public static final String PROGRESS = "progress";
    public static final String UNREADED = "unreaded";
    public static final String WAITING = "waiting";
    public static final String ADDED_AT = "added_at";
    public static final String UPDATED_AT = "updated_at";
}
