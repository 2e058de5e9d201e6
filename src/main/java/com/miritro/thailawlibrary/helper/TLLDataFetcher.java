/*
 * Sends authenticated GET requests for one book's key, the new-books list and the full book list,
 * and reports each request's start and end to a matching listener interface. Each fetch builds its
 * own RestClient, registers an anonymous finish listener and then executes, so results arrive
 * through callbacks rather than return values. Each listener field is read only when its event
 * fires, so a listener set after a fetch starts misses that fetch's start event. fetchBooks hands
 * the response to JSONResponseHandler on a worker thread and posts the outcome back through a
 * Handler made on the calling thread. Two volatile flags record whether a list fetch is in flight.
 */
package com.miritro.thailawlibrary.helper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.miritro.rest.RestClient;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.MyBook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TLLDataFetcher {
    /**
     * Set true when fetchNewBooks starts and cleared on either outcome before the listener is
     * told; volatile so a read on another thread sees the latest value.
     */
    private volatile boolean fetchingNewBooks;
    /**
     * Works like fetchingNewBooks, but on success it is cleared on the worker thread after
     * handleBooks returns and before the result is posted back.
     */
    private volatile boolean fetchingBooks;
    /**
     * Ids of key requests still in flight; fetchKey skips an id already listed, and both finish
     * paths remove it so the same id can be fetched again later.
     */
    private ArrayList<Integer> mFetchingKeys;
    private JSONResponseHandler jsonResponseHandler;
    private static final String TAG = "TLLDataFetcher";
    private OnFetchNewBooksListener onFetchNewBooksListener;
    private OnFetchBooksListener onFetchBooksListener;
    private OnFetchKeyListener onFetchKeyListener;

    public interface OnFetchNewBooksListener {
        public void onFetchNewBooksFinish(TLLDataFetcher dataFetcher, JSONArray books);
        public void onFetchNewBooksStart(TLLDataFetcher dataFetcher);
        public void onFetchNewBooksFinishWithError(TLLDataFetcher dataFetcher);
    }

    public interface OnFetchBooksListener {
        public void onFetchBooksFinish(TLLDataFetcher dataFetcher);
        public void onFetchBooksStart(TLLDataFetcher dataFetcher);
        public void onFetchBooksFinishWithError(TLLDataFetcher dataFetcher);
    }

    public interface OnFetchKeyListener {
        /**
         * On a failed request url, key and secret are all null; on success key and secret stay
         * null unless the response holds both fields.
         */
        public void onFetchKeyFinish(TLLDataFetcher dataFetcher, int myBookId, String url, String key, String secret);
        public void onFetchKeyStart(TLLDataFetcher dataFetcher, int bookId);
    }

    public void setOnFetchBooksListener(OnFetchBooksListener onFetchBooksListener) {
        this.onFetchBooksListener = onFetchBooksListener;
    }

    public void setOnFetchKeyListener(OnFetchKeyListener onFetchKeyListener) {
        this.onFetchKeyListener = onFetchKeyListener;
    }

    public void setOnFetchNewBooksListener(OnFetchNewBooksListener onFetchNewBooksListener) {
        this.onFetchNewBooksListener = onFetchNewBooksListener;
    }

    public TLLDataFetcher(Context context) {
        // The context is used only by the response handler that fetchBooks relies on.
        this.jsonResponseHandler = new JSONResponseHandler(context);
        this.mFetchingKeys = new ArrayList<Integer>();
    }

    /**
     * Starts a key request for id unless one for the same id is pending; bookId is sent as the
     * book_id parameter, while id is what listeners get back. Example: calling fetchKey(5, "a")
     * twice before the first reply sends one request and fires one start event.
     */
    public void fetchKey(final int id, String bookId) {
        if(!mFetchingKeys.contains(id)) {
            mFetchingKeys.add(id);

            if(onFetchKeyListener != null)
                onFetchKeyListener.onFetchKeyStart(this, id);
            String url = "https://library.example:8000/shop/book_url";
            RestClient restClient = new RestClient(url);
            restClient.addParam("book_id", bookId);
            restClient.addHeader("Authorization", "Bearer YOUR_ACCESS_TOKEN");

            restClient.setOnRequestFinishListener(new RestClient.OnRequestFinishListener() {
                @Override
                public void onRequestFinishWithError() {
                    Log.d("fetchKey", "error");
                    // The Integer cast selects remove(Object); with a plain int, remove(int) would
                    // treat id as a list index and remove the wrong entry or throw.
                    mFetchingKeys.remove((Integer)id);
                    if(onFetchKeyListener != null)
                        onFetchKeyListener.onFetchKeyFinish(TLLDataFetcher.this, id, null, null, null);
                }

                @Override
                public void onRequestFinish(RestClient.RequestMethod method, int responseCode, String message, String response) {
                    // The response carries the book key and secret, so it is not logged
                    Log.d("fetchKey", "response received");
                    mFetchingKeys.remove((Integer)id);

                    // A body that is not JSON or has no url leaves all three values null; key and
                    // secret are set only when both fields exist, and the listener is still called
                    // either way.
                    String url = null, key = null, secret = null;
                    try {
                        JSONObject jobj = new JSONObject(response);
                        url = jobj.getString("url");
                        if(jobj.has("key") && jobj.has("secret")) {
                            key = jobj.getString("key");
                            secret = jobj.getString("secret");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(onFetchKeyListener != null) {
                        onFetchKeyListener.onFetchKeyFinish(TLLDataFetcher.this, id, url, key, secret);
                    }
                }
            });
            restClient.execute(RestClient.RequestMethod.GET);
        }
    }

    /**
     * The start event fires synchronously before the request is sent, and the finish event
     * receives the body parsed as a JSON array.
     */
    public void fetchNewBooks() {
        fetchingNewBooks = true;
        if(onFetchNewBooksListener != null)
            onFetchNewBooksListener.onFetchNewBooksStart(this);
        String url = "https://library.example:8000/shop/new_books";
        RestClient restClient = new RestClient(url);
        restClient.addHeader("Authorization", "Bearer YOUR_ACCESS_TOKEN");

        restClient.setOnRequestFinishListener(new RestClient.OnRequestFinishListener() {
            @Override
            public void onRequestFinishWithError() {
                fetchingNewBooks = false;
                if(onFetchNewBooksListener != null)
                    onFetchNewBooksListener.onFetchNewBooksFinishWithError(TLLDataFetcher.this);
            }

            @Override
            public void onRequestFinish(RestClient.RequestMethod method, int responseCode, String message, String response) {
                // The flag is cleared before the listener runs, so isFetchingNewBooks already
                // reads false inside the callback.
                fetchingNewBooks = false;
                // With no listener set, the body is never parsed.
                if(onFetchNewBooksListener != null) {
                    try {
                        // A body that is not a JSON array throws here and is reported through the
                        // error callback instead.
                        onFetchNewBooksListener.onFetchNewBooksFinish(TLLDataFetcher.this, new JSONArray(response));
                    } catch (JSONException e) {
                        onFetchNewBooksListener.onFetchNewBooksFinishWithError(TLLDataFetcher.this);
                        e.printStackTrace();
                    }
                }
            }
        });
        restClient.execute(RestClient.RequestMethod.GET);
    }

    /**
     * Fetches the book list with detail=false and stores it through the two DAOs; handleBooks
     * decides success, so a reply that arrives but cannot be handled still ends in
     * onFetchBooksFinishWithError.
     */
    public void fetchBooks(final Dao<Book> bookDao, final Dao<MyBook> myBookDao) {
        fetchingBooks = true;
        // new Handler() binds to the looper of the thread calling fetchBooks, so that thread must
        // have one, and the final listener call runs there.
        final Handler handler = new Handler();
        if(onFetchBooksListener != null)
            onFetchBooksListener.onFetchBooksStart(this);
        String url = "https://library.example:8000/shop/books";
        RestClient restClient = new RestClient(url);
        restClient.addHeader("Authorization", "Bearer YOUR_ACCESS_TOKEN");
        restClient.addParam("detail", "false");
        restClient.setOnRequestFinishListener(new RestClient.OnRequestFinishListener() {
            @Override
            public void onRequestFinishWithError() {
                Log.d(TAG, "connection error");
                fetchingBooks = false;
                if(onFetchBooksListener != null)
                    onFetchBooksListener.onFetchBooksFinishWithError(TLLDataFetcher.this);
            }

            @Override
            public void onRequestFinish(RestClient.RequestMethod method, int responseCode, String message, final String response) {
                Log.d(TAG, response);
                // handleBooks runs on its own thread, and its boolean result is carried back to
                // the calling thread through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean handled = jsonResponseHandler.handleBooks(response, bookDao, myBookDao);
                        fetchingBooks = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When a listener is set, exactly one of the two finish events
                                // fires: the success event only if handleBooks returned true.
                                if (onFetchBooksListener != null && handled)
                                    onFetchBooksListener.onFetchBooksFinish(TLLDataFetcher.this);
                                else if (onFetchBooksListener != null)
                                    onFetchBooksListener.onFetchBooksFinishWithError(TLLDataFetcher.this);
                            }
                        });
                    }
                }).start();
            }
        });
        restClient.execute(RestClient.RequestMethod.GET);
    }

    public boolean isFetchingBooks() {
        return fetchingBooks;
    }
    /**
     * Lets a caller overwrite the flag directly; the fetch callbacks also write it, so a later
     * callback replaces a manual value.
     */
    public void setFetchingBooks(boolean fetchingBooks) {
        this.fetchingBooks = fetchingBooks;
    }

    public boolean isFetchingNewBooks() {
        return fetchingNewBooks;
    }
    public void setFetchingNewBooks(boolean fetchingNewBooks) {
        this.fetchingNewBooks = fetchingNewBooks;
    }
}
