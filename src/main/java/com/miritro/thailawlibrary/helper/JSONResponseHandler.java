/*
 * Syncs the local book table with a JSON array of books: unknown uids are inserted, newer copies
 * replace stored rows, and stored books absent from the array are deleted with their MyBook rows.
 */
package com.miritro.thailawlibrary.helper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.MyBook;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponseHandler {
	private static final String TAG = "JSONResponseHandler";

	public JSONResponseHandler(Context context) {
	}

	public boolean handleBooks(String jsonResponse, Dao<Book> bookDao,
			Dao<MyBook> myBookDao) {
		try {
			JSONArray jsonArray = new JSONArray(jsonResponse);
			// Records every uid in the response so the second pass can find books the server no
			// longer lists.
			ArrayList<String> bookUids = new ArrayList<String>(
					jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				Book book = new Book();
				book.fromJSONObject(object);
				bookUids.add(book.getUid());

				List<Book> books = bookDao.get("uid LIKE "
						+ DatabaseUtils.sqlEscapeString(book.getUid()), null);
				if (books.size() == 0) {
					Log.d(TAG, book.getUid());
					bookDao.insert(book);
				} else {
					Book existingBook = books.get(0);
					// Only a strictly later addedAt replaces the stored row; copying the stored id
					// makes update target that row.
					if (existingBook.getAddedAt().before(book.getAddedAt())) {
						book.setId(existingBook.getId());
						bookDao.update(book);
					}
				}
			}

			// Runs after all inserts, so books just added appear here and are kept because their
			// uids are listed.
			for (Book book : bookDao.get(null, null)) {
				if (!bookUids.contains(book.getUid())) {
					// This book has been deleted. We should also delete it on
					// our db.

					// First delete it from mybook when found.
					for (MyBook mybook : myBookDao.get("book_id = "
							+ book.getId(), null)) {
						myBookDao.delete(mybook);
					}
					// Then delete it from book db.
					bookDao.delete(book);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		// False means malformed JSON or a ParseException, possibly after some rows were already
		// written.
		return true;
	}

}
