/*
 * Stores, per book, a list of integer history entries and a current position in a private
 * preference file named from NAV_HISTORY_PREF, a colon and the book id. The list is kept as a JSON
 * array string and the position as an int. Each setter commits synchronously and then notifies the
 * single registered listener. As a Guice singleton, one listener is shared by every user of the
 * manager.
 */
package com.miritro.thailawlibrary.epubreader;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

@Singleton
public class NavigationHistoryManager {
	public static interface OnNavigationHistoryChangeListener {
		void onNavigationHistoryChange(NavigationHistoryManager navigationHistoryManager);
	}
	// === Preferences Key ===
	private static final String NAV_HISTORY_PREF = "NAV_HISTORY_PREF";
	private static final String HISTORY_LIST_KEY = "HISTORY_LIST_KEY";
	private static final String HISTORY_POSITION_KEY = "HISTORY_POSITION_KEY";
	private static final String EMPTY_LIST_JSON = "[]";
	
	@Inject
	Provider<Context> mContextProvider;
	private OnNavigationHistoryChangeListener onNavigationHistoryChangeListener;
	
	public void setOnNavigationHistoryChangeListener(
			OnNavigationHistoryChangeListener onNavigationHistoryChangeListener) {
		this.onNavigationHistoryChangeListener = onNavigationHistoryChangeListener;
	}
	
	/**
	 * Returns null when the injected provider yields no Context; callers dereference the result
	 * directly, so a Context is required.
	 */
	private SharedPreferences getSharedPreferences(int myBookId) {
		return mContextProvider.get() != null ? mContextProvider.get()
		.getSharedPreferences(NAV_HISTORY_PREF + ":" + myBookId, Context.MODE_PRIVATE) : null;
	}
	
	public int getHistoryPosition(int myBookId) {
		// A book with no saved position starts at 0.
		return getSharedPreferences(myBookId).getInt(NavigationHistoryManager.HISTORY_POSITION_KEY, 0);
	}
	
	public void setHistoryPosition(int myBookId, int historyPosition) {
		SharedPreferences.Editor editor = getSharedPreferences(myBookId).edit();
		editor.putInt(HISTORY_POSITION_KEY, historyPosition);
		// commit writes synchronously, so the listener below reads the new value.
		editor.commit();
		if (onNavigationHistoryChangeListener != null) {
			onNavigationHistoryChangeListener.onNavigationHistoryChange(NavigationHistoryManager.this);
		}
	}
	
	public ArrayList<Integer> getNavigationHistory(int myBookId) {
		ArrayList<Integer> integers = new ArrayList<Integer>();
		
		try {
			// A missing key reads as an empty array; on malformed JSON the error is printed and
			// the entries parsed before it are returned.
			JSONArray jsonArray = new JSONArray(getSharedPreferences(myBookId)
					.getString(HISTORY_LIST_KEY, EMPTY_LIST_JSON));
			for (int i = 0; i < jsonArray.length(); i++) {
				integers.add(jsonArray.getInt(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return integers;
	}

	public void setNavigationHistory(int myBookId, ArrayList<Integer> histories) {
		SharedPreferences.Editor editor = getSharedPreferences(myBookId).edit();
		// Serialised as a JSON array string, e.g. [3,7,12].
		editor.putString(HISTORY_LIST_KEY, new JSONArray(histories).toString());
		editor.commit();
		if (onNavigationHistoryChangeListener != null) {
			onNavigationHistoryChangeListener.onNavigationHistoryChange(NavigationHistoryManager.this);
		}
	}
}
