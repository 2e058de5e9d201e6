/*
 * Holds two string keys and a content URI naming the downloading-books collection.
 */
package com.miritro.thailawlibrary.helper;

import android.net.Uri;

public class Constants {
	public static final String BOOK_SEARCH_KEYWORD_KEY = "book search keyword";
	public static final String CATEGORY_NAME_KEY = "category name";

	/**
	 * Parsed once at class load, so every user shares this Uri.
	 */
	public static final Uri DOWNLOADING_BOOKS_URI = Uri
			.parse("content://com.miritro.thailawlibrary.notification/downloading_books");

}
