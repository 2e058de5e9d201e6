/*
 * Exposes three SQLite tables, books, my books and notes, through content URIs under one
 * authority. A static UriMatcher turns each URI into a code, and every CRUD method switches on
 * that code to pick the table. For item URIs ending in a numeric id, it also restricts the
 * statement to that row's _id. All methods use the one writable database opened in onCreate, so
 * onCreate must run before any of them. Insert, delete and update announce changes on the request
 * URI, and query cursors watch that URI so observers can reload.
 */
package com.miritro.thailawlibrary.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class TLLProvider extends ContentProvider {

	// authority used to access the content provider
	public static final String AUTHORITY = "com.miritro.thailawlibrary.model.contentprovider";
	
	public static final String BOOK_PATH = "books";
	public static final Uri BOOK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BOOK_PATH);
	public static final String BOOK_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/books";
	public static final String BOOK_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/book";
	
	public static final String MY_BOOK_PATH = "my_books";
	public static final Uri MY_BOOK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MY_BOOK_PATH);
	public static final String MY_BOOK_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/my_books";
	public static final String MY_BOOK_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/my_book";
	
	public static final String NOTE_PATH = "notes";
	public static final Uri NOTE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTE_PATH);
	public static final String NOTE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/notes";
	public static final String NOTE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/note";
	
	// match codes returned by the URI matcher
	private static final int BOOKS = 1001;
	private static final int BOOK_ID = 1002;
	private static final int MY_BOOKS = 1003;
	private static final int MY_BOOK_ID = 1004;
	private static final int NOTES = 1005;
	private static final int NOTE_ID = 1006;
	
	/**
	 * Starts with NO_MATCH, so a URI with no registered pattern matches as -1 and falls to the
	 * default branch of insert, query, delete and update.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// book
		sURIMatcher.addURI(AUTHORITY, BOOK_PATH, BOOKS);
		sURIMatcher.addURI(AUTHORITY, BOOK_PATH + "/#", BOOK_ID);
		
		// my_book
		sURIMatcher.addURI(AUTHORITY, MY_BOOK_PATH, MY_BOOKS);
		sURIMatcher.addURI(AUTHORITY, MY_BOOK_PATH + "/#", MY_BOOK_ID);
		
		// note
		sURIMatcher.addURI(AUTHORITY, NOTE_PATH, NOTES);
		sURIMatcher.addURI(AUTHORITY, NOTE_PATH + "/#", NOTE_ID);
	}
	
	/**
	 * Set once in onCreate; database is the writable handle that every query, insert, delete and
	 * update runs against.
	 */
	private TLLOpenHelper dbHelper;
	private SQLiteDatabase database;
	
	@Override
	public boolean onCreate() {
		dbHelper = new TLLOpenHelper(getContext());
		// Opened once here and kept for the provider's lifetime; returning true tells the system
		// the provider loaded.
		database = dbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		int uriType = sURIMatcher.match(uri);
		// Stays null for an unmatched URI, since no case sets it and the switch has no default.
		String contentType = null;
		switch (uriType) {
			case BOOKS:
				contentType = BOOK_CONTENT_TYPE;
				break;
			case BOOK_ID:
				contentType = BOOK_CONTENT_ITEM_TYPE;
				break;
			case MY_BOOKS:
				contentType = MY_BOOK_CONTENT_TYPE;
				break;
			case MY_BOOK_ID:
				contentType = MY_BOOK_CONTENT_ITEM_TYPE;
				break;
			case NOTES:
				contentType = NOTE_CONTENT_TYPE;
				break;
			case NOTE_ID:
				contentType = NOTE_CONTENT_ITEM_TYPE;
				break;
		}
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the three collection codes are accepted; an item URI such as notes/5 throws,
		// because the new row's id comes from the database, not the caller.
		int uriType = sURIMatcher.match(uri);
		long id;
		Uri insertUri;
		
		switch (uriType) {
		case BOOKS:
			id = database.insert(BookTable.TABLE_NAME, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			insertUri = Uri.parse(BOOK_CONTENT_URI + "/" + id);
			break;
		case MY_BOOKS:
			id = database.insert(MyBookTable.TABLE_NAME, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			insertUri = Uri.parse(MY_BOOK_CONTENT_URI + "/" + id);
			break;
		case NOTES:
			id = database.insert(NoteTable.TABLE_NAME, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			insertUri = Uri.parse(NOTE_CONTENT_URI + "/" + id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		return insertUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int uriType = sURIMatcher.match(uri);
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriType) {
		case BOOKS:
			queryBuilder.setTables(BookTable.TABLE_NAME);
			break;
		case BOOK_ID:
			queryBuilder.setTables(BookTable.TABLE_NAME);
			// The last segment is the numeric id guaranteed by the # pattern, so books/42 adds the
			// filter _id=42.
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case MY_BOOKS:
			queryBuilder.setTables(MyBookTable.TABLE_NAME);
			break;
		case MY_BOOK_ID:
			queryBuilder.setTables(MyBookTable.TABLE_NAME);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case NOTES:
			queryBuilder.setTables(NoteTable.TABLE_NAME);
			break;
		case NOTE_ID:
			queryBuilder.setTables(NoteTable.TABLE_NAME);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// SQLiteQueryBuilder ANDs the appendWhere filter with the caller's selection, so an item
		// query returns at most the row with that id, and only if it also passes the selection.
		// Group by and having are always null.
		Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the request URI lets this cursor be told when a later insert, update or
		// delete notifies the same URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsDeleted = 0;
		String id;
		switch (uriType) {
		case BOOKS:
			// With a null selection SQLiteDatabase.delete removes every row in the table; the
			// count returned is the number of rows removed.
			rowsDeleted = database.delete(BookTable.TABLE_NAME, selection, selectionArgs);
			break;
		case BOOK_ID:
			id = uri.getLastPathSegment();
			// Without a caller selection the id alone is the clause and no args are passed, since
			// there are no placeholders to fill.
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = database.delete(BookTable.TABLE_NAME, "_id=" + id, null);
			} else {
				// The id is written into the clause itself, so selectionArgs fill only the
				// placeholders in the caller's selection, which is bracketed and ANDed after it.
				rowsDeleted = database.delete(BookTable.TABLE_NAME, "_id=" + id + " AND (" + selection + ")", selectionArgs);
			}
			break;
		case MY_BOOKS:
			rowsDeleted = database.delete(MyBookTable.TABLE_NAME, selection, selectionArgs);
			break;
		case MY_BOOK_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = database.delete(MyBookTable.TABLE_NAME, "_id=" + id, null);
			} else {
				rowsDeleted = database.delete(MyBookTable.TABLE_NAME, "_id=" + id + " AND (" + selection + ")", selectionArgs);
			}
			break;
		case NOTES:
			rowsDeleted = database.delete(NoteTable.TABLE_NAME, selection, selectionArgs);
			break;
		case NOTE_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = database.delete(NoteTable.TABLE_NAME, "_id=" + id, null);
			} else {
				rowsDeleted = database.delete(NoteTable.TABLE_NAME, "_id=" + id + " AND (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Observers are notified on the request URI for every matched call, even when no row was
		// deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsUpdated = 0;
		String id;
		switch (uriType) {
		case BOOKS:
			// Collection updates pass the caller's selection straight through; a null selection
			// updates every row, and values supplies the new column contents.
			rowsUpdated = database.update(BookTable.TABLE_NAME, values, selection, selectionArgs);
			break;
		case BOOK_ID:
			id = uri.getLastPathSegment();
			// Same shape as delete: the id is the whole clause when no selection is given,
			// otherwise it is ANDed with the bracketed selection, so books/5 with selection
			// title=? becomes _id=5 AND (title=?).
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = database.update(BookTable.TABLE_NAME, 
											  values, 
											  "_id=" + id, 
											  null);
			} else {
				rowsUpdated = database.update(BookTable.TABLE_NAME, 
											  values, 
											  "_id=" + id + " AND (" + selection + ")", 
											  selectionArgs);
			}
			break;
		case MY_BOOKS:
			rowsUpdated = database.update(MyBookTable.TABLE_NAME, values, selection, selectionArgs);
			break;
		case MY_BOOK_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = database.update(MyBookTable.TABLE_NAME, 
											  values, 
											  "_id=" + id, 
											  null);
			} else {
				rowsUpdated = database.update(MyBookTable.TABLE_NAME, 
											  values, 
											  "_id=" + id + " AND (" + selection + ")", 
											  selectionArgs);
			}
			break;
		case NOTES:
			rowsUpdated = database.update(NoteTable.TABLE_NAME, values, selection, selectionArgs);
			break;
		case NOTE_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = database.update(NoteTable.TABLE_NAME, 
											  values, 
											  "_id=" + id, 
											  null);
			} else {
				rowsUpdated = database.update(NoteTable.TABLE_NAME, 
											  values, 
											  "_id=" + id + " AND (" + selection + ")", 
											  selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// The changed-row count is returned only after notifying, so a cursor registered on this
		// URI can requery.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

}
