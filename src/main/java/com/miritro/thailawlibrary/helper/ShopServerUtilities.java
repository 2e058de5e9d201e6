/*
 * Gathers the shop server's endpoint URLs, each built on one host prefix, plus a connectivity
 * check for use before a request.
 */
package com.miritro.thailawlibrary.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ShopServerUtilities {

	private static final String HOST = "http://shop-server.example:8000/";
	public static final String FETCH_BOOKS_URL = HOST + "shop/books";

	public static final String FETCH_NEW_BOOKS_URL = HOST + "shop/new_books";

	public static final String FETCH_KEY_URL = HOST + "shop/book_url";

	public static final String FEED_BACK_URL = HOST + "shop/send_feedback";

	public static final String VOTE_URL = HOST + "shop/vote";

	// Change this to your token.
	public static final String OAUTH_TOKEN = "YOUR_OAUTH_TOKEN";

	/**
	 * Returns true only when a non-null context yields an active network that is connected or
	 * connecting; a null context or no active network gives false.
	 */
	public static boolean isOnline(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
			return false;
		}
		return false;
	}

}
