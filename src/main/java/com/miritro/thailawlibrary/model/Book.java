/*
 * Catalogue book model. fromJSONObject fills it from the shop server, fromCursor fills it from the
 * provider, and toContentValues writes it back. The id is set only by fromCursor or setId; the Dao
 * uses it for item URIs. Dates are stored as epoch milliseconds.
 */
package com.miritro.thailawlibrary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Book extends ModelBase {
    /**
     * The pattern has no time zone, so dates are parsed in the device's default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Set only by fromCursor; it stays null for books built from JSON.
     */
    private Context context;
    private int id;
    private String title;
    private String category;
    private String detail;
    private boolean free;
    private int sectionNumber;
    private String source;
    private String uid;
    private int downloadedCount;
    /**
     * Both dates default to the time the object was created.
     */
    private Date addedAt = new Date();
    private Date updatedAt = new Date();

    public int getId() { return id; }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getSectionNumber() {
        return sectionNumber;
    }

    public String getSource() {
        return source;
    }

    public String getUid() {
        return uid;
    }

    public int getDownloadedCount() {
        return downloadedCount;
    }

    public Date getAddedAt() {
        return addedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Reads one book object of the shop server's catalogue; dates are "yyyy-MM-dd'T'HH:mm:ss".
     */
    public void fromJSONObject(JSONObject object) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Each getX throws JSONException when its key is missing or has the wrong type; detail
        // alone is optional and defaults to "". Fields are assigned in order, so a failure partway
        // leaves the earlier fields changed.
        uid = object.getString("uid");
        title = object.getString("title");
        category = object.getString("category");
        detail = object.optString("detail", "");
        free = object.getBoolean("free");
        sectionNumber = object.getInt("section_number");
        source = object.getString("source");
        downloadedCount = object.getInt("downloaded_count");
        addedAt = format.parse(object.getString("added_at"));
        updatedAt = format.parse(object.getString("updated_at"));
    }

    @Override
    public void fromCursor(Cursor cursor, Context context) {
        // Needs every column in the cursor; the Dao queries with a null projection, which returns
        // all columns.
        id = cursor.getInt(cursor.getColumnIndex(BookColumns._ID));
        title = cursor.getString(cursor.getColumnIndex(BookColumns.TITLE));
        category = cursor.getString(cursor.getColumnIndex(BookColumns.CATEGORY));
        detail = cursor.getString(cursor.getColumnIndex(BookColumns.DETAIL));
        // Only 1 reads as true.
        free = cursor.getInt(cursor.getColumnIndex(BookColumns.FREE)) == 1;
        sectionNumber = cursor.getInt(cursor.getColumnIndex(BookColumns.SECTION_NUMBER));
        source = cursor.getString(cursor.getColumnIndex(BookColumns.SOURCE));
        uid = cursor.getString(cursor.getColumnIndex(BookColumns.UID));
        downloadedCount = cursor.getInt(cursor.getColumnIndex(BookColumns.DOWNLOADED_COUNT));
        addedAt = new Date(cursor.getLong(cursor.getColumnIndex(BookColumns.ADDED_AT)));
        updatedAt = new Date(cursor.getLong(cursor.getColumnIndex(BookColumns.UPDATED_AT)));
        this.context = context;
    }

    @Override
    public ContentValues toContentValues() {
        // _ID is not put here, so insert gets an id from the provider and update keeps the id
        // taken from the item URI.
        ContentValues values = new ContentValues();
        values.put(BookColumns.TITLE, title);
        values.put(BookColumns.CATEGORY, category);
        values.put(BookColumns.DETAIL, detail);
        values.put(BookColumns.FREE, free);
        values.put(BookColumns.SECTION_NUMBER, sectionNumber);
        values.put(BookColumns.SOURCE, source);
        values.put(BookColumns.UID, uid);
        values.put(BookColumns.DOWNLOADED_COUNT, downloadedCount);
        // Epoch milliseconds, matching new Date(long) in fromCursor.
        values.put(BookColumns.ADDED_AT, addedAt.getTime());
        values.put(BookColumns.UPDATED_AT, updatedAt.getTime());
        return values;
    }
}
