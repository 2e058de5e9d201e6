/*
 * Column-name constants for the book table, used by BookTable to build its SQL; the _ID key column
 * comes from BaseColumns, which this class implements.
 */
package com.miritro.thailawlibrary.model;

import android.provider.BaseColumns;

public class BookColumns implements BaseColumns {
    public static final String TITLE = "title";
    public static final String CATEGORY = "category";
    public static final String DETAIL = "detail";
    public static final String FREE = "free";
    public static final String SECTION_NUMBER = "section_number";
    public static final String SOURCE = "source";
    public static final String UID = "uid";
    public static final String DOWNLOADED_COUNT = "downloaded_count";
    public static final String ADDED_AT = "added_at";
    public static final String UPDATED_AT = "updated_at";
}
