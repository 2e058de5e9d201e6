/*
 * Lists the user's own books from the content provider through a cursor loader, and runs a
 * download queue that starts one book at a time. Each row carries waiting, downloading and
 * completed flags, and a tap opens, queues, unqueues or stops the book depending on them. A queued
 * book moves through three steps: downloadWaitingFiles asks TLLDataFetcher for a key,
 * onFetchKeyFinish hands the returned url, key and secret to FileDownloader, and
 * onDownloadingFinish records the outcome. Every queue change sets shouldDownloadWaitingBooks, and
 * the next cursor delivered to onLoadFinished clears it and looks for the next waiting row. A
 * content observer on the downloading-books URI also starts that lookup.
 */
package com.miritro.thailawlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.miritro.thailawlibrary.epubreader.EpubReaderActivity;
import com.miritro.thailawlibrary.helper.Constants;
import com.miritro.thailawlibrary.helper.FileDownloader;
import com.miritro.thailawlibrary.helper.FileUtilities;
import com.miritro.thailawlibrary.helper.TLLDataFetcher;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.MyBook;
import com.miritro.thailawlibrary.model.TLLProvider;

import java.io.File;
import java.util.Iterator;

import javax.inject.Inject;

/**
 * Acts as the cursor-loader callback and as the listener of the app-wide key fetcher and file
 * downloader, registering itself on both in onActivityCreated.
 */
public class MyBookList extends RoboSherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TLLDataFetcher.OnFetchKeyListener,
        FileDownloader.OnFileDownloadListener {
    private static final String TAG = "MyBookList";
    /**
     * Menu item ids, matched in onContextItemSelected and onOptionsItemSelected.
     */
    private static final int MENU_DELETE_ID = 1001;
    private static final int MENU_ITEM_ABOUT_US = 8001;
    private static final int MENU_ITEM_TUTORIAL = 8002;
    private static final int MENU_ITEM_FAN_PAGE = 8003;

    /**
     * Keys under which openEpubFile puts the file path, title and row id into the intent for
     * EpubReaderActivity.
     */
    public static final String EPUB_FILE_PATH = "EPUB_FILE_PATH";
    public static final String EPUB_TITLE = "EPUB_TITLE";
    public static final String MY_BOOK_ID = "MY_BOOK_ID";

    /**
     * Cast to TLLApp wherever the shared DAOs, fetcher and downloader are needed, so the
     * application class must be TLLApp.
     */
    @Inject Application mApp;

    private MyBookCursorAdapter mAdapter;
    private FileDownloader mFileDownloader;
    private TLLDataFetcher mDataFetcher;
    /**
     * Created with the fragment, so it is bound to that thread's looper and the observer's
     * onChange runs there.
     */
    private Handler mHandler = new Handler();
    private ContentObserver mContentObserver;
    /**
     * Set by every change to the queue and consumed by onLoadFinished, which then starts the next
     * waiting book.
     */
    private boolean shouldDownloadWaitingBooks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
        getListView().setDividerHeight(1);

        // Registers this fragment on the shared downloader and fetcher so their progress and
        // result callbacks arrive here.
        mFileDownloader = ((TLLApp) mApp).getFileDownloader();
        mFileDownloader.setOnFileDownlodListener(this);

        mDataFetcher = ((TLLApp) mApp).getDataFetcher();
        mDataFetcher.setOnFetchKeyListener(this);

        setEmptyText(getString(R.string.no_book));

        // The adapter starts without a cursor; onLoadFinished swaps one in and onLoaderReset takes
        // it out again.
        mAdapter = new MyBookCursorAdapter(getActivity(), null, bookDao());
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // onCreateLoader ignores both the id and the args; initLoader reuses an existing loader
        // with this id after a configuration change instead of starting a new query.
        getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The null check stops a second observer from being registered before onDetach removes the
        // first; passing false means only changes to exactly this URI, not to its descendants,
        // call onChange.
        if (mContentObserver == null) {
            mContentObserver = new ContentObserver(mHandler) {
                public void onChange(boolean selfChange) {
                    downloadWaitingFiles();
                }
            };
            activity.getContentResolver()
                    .registerContentObserver(Constants.DOWNLOADING_BOOKS_URI , false, mContentObserver);
        }
    }

    @Override
    public void onDetach() {
        if (mContentObserver != null) {
            // Done before super.onDetach, since getActivity returns null once the fragment is
            // detached.
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed for long presses on rows to reach onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The submenu always shows as an action-bar icon and holds the about and fan-page items.
        SubMenu aboutMenu = menu.addSubMenu(R.string.about);

        aboutMenu.getItem().setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setIcon(R.drawable.ic_about);

        aboutMenu.add(Menu.NONE, MENU_ITEM_ABOUT_US, Menu.NONE, R.string.about_us)
                .setIcon(R.drawable.ic_info);

        aboutMenu.add(Menu.NONE, MENU_ITEM_FAN_PAGE, Menu.NONE, R.string.fan_page)
                .setIcon(R.drawable.ic_fanpage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true; any other id gets its result from the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_ITEM_ABOUT_US:
                showInfoPage();
                break;
            case MENU_ITEM_FAN_PAGE:
                confirmGotoFanPage();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showInfoPage() {
        // getActivity is null while detached; then no page is shown.
        if (getActivity() != null) {
            WebView webView = new WebView(getActivity());
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    new AlertDialog.Builder(getActivity())
                            .setView(view)
                            .setPositiveButton(R.string.close, null)
                            .show();
                }
            });
            webView.loadUrl("file:///android_asset/index.html");
        }
    }

    private void confirmGotoFanPage() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_goto_fan_page)
                .setMessage(R.string.fan_page_information)
                .setNegativeButton(R.string.visit_later, null)
                .setPositiveButton(R.string.visit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW with an http URI leaves it to the system to pick the app
                        // that opens the page.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://m.facebook.com/examplepublisher?v=feed")));
                    }
                })
                .show();
    }

    /**
     * Rows that are waiting but neither downloading nor completed are the queue; the key for the
     * first is requested with the row id and the book's uid. With no such row nothing happens.
     */
    public void downloadWaitingFiles() {
        // Only the first waiting book is fetched; the rest follow once it finishes.
        Iterator<MyBook> iterator = myBookDao().get("waiting = 1 AND downloading = 0 AND completed = 0", null)
                .iterator();
        if (iterator.hasNext()) {
            MyBook myBook = iterator.next();
            Book book = bookDao().getById(myBook.getBookId());
            // The result comes back in onFetchKeyFinish under the same row id.
            mDataFetcher.fetchKey(myBook.getId(), book.getUid());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Rows are looked up by list position in the DAO, so the DAO's order has to match the
        // order of the loader's cursor.
        MyBook myBook = myBookDao().get(position);
        // Branches are checked in order: completed opens the reader; idle queues it; waiting
        // without downloading unqueues it; downloading stops it. For example, waiting true and
        // downloading false leads to cancelWaitingBook.
        if (myBook.isCompleted()) {
            openEpubFile(myBook.getPath(), ((TLLApp) mApp).getBookDao().getById(myBook.getBookId()).getTitle(), myBook.getId());
        } else if (!(myBook.isDownloading() || myBook.isWaiting())) {
            downloadBook(myBook);
        } else if (myBook.isWaiting() && !myBook.isDownloading()) {
            cancelWaitingBook(myBook);
        } else if (myBook.isDownloading()) {
            stopDownloadingBook(myBook);
        }
    }

    private void stopDownloadingBook(MyBook myBook) {
        // Both flags are cleared and stored before the downloader is stopped, so the row is
        // already out of the queue by then.
        myBook.setWaiting(false);
        myBook.setDownloading(false);
        // Set before the update so that the cursor delivered after it starts the next waiting
        // book.
        shouldDownloadWaitingBooks = true;
        myBookDao().update(myBook);
        mFileDownloader.stopDownload(myBook.getId());
        Log.d(TAG, "stopDownloadingBook");
    }

    private void cancelWaitingBook(MyBook myBook) {
        // Only waiting needs clearing, since this branch is reached only when downloading is
        // false.
        myBook.setWaiting(false);
        shouldDownloadWaitingBooks = true;
        myBookDao().update(myBook);
        Log.d(TAG, "cancelWaitingBook");
    }

    private void downloadBook(MyBook myBook) {
        // The row joins the queue; downloadWaitingFiles picks it up after the next cursor is
        // delivered.
        myBook.setWaiting(true);
        shouldDownloadWaitingBooks = true;
        myBookDao().update(myBook);
        Log.d(TAG, "downloadBook");
    }

    private void openEpubFile(String path, String title, int myBookId) {
        Intent intent = new Intent(getActivity(), EpubReaderActivity.class);
        intent.putExtra(EPUB_FILE_PATH, path);
        intent.putExtra(EPUB_TITLE, title);
        intent.putExtra(MY_BOOK_ID, myBookId);
        startActivity(intent);
    }

    private Dao<MyBook> myBookDao() {
        return ((TLLApp) mApp).getMyBookDao();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort load every column of every row in the provider's
        // default order.
        return new CursorLoader(getActivity(), TLLProvider.MY_BOOK_CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Animated only while resumed; otherwise the list appears at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        // Cleared before the call, so each queue change leads to one lookup for the next book.
        if (shouldDownloadWaitingBooks) {
            shouldDownloadWaitingBooks = false;
            downloadWaitingFiles();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onFetchKeyStart(TLLDataFetcher fetcher, int myBookId) {
    }

    @Override
    public void onFetchKeyFinish(TLLDataFetcher fetcher, int myBookId, String url, String key, String secret) {
        MyBook myBook = myBookDao().getById(myBookId);
        // The book may have been deleted while its key was fetched.
        if (myBook == null) {
            return;
        }
        // A null url means the key could not be fetched: the row goes back to idle, so a later tap
        // queues it again. The queue flag is not set here.
        if (url == null) {
            myBook.setWaiting(false);
            myBook.setDownloading(false);
            myBookDao().update(myBook);

            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        } else {
            // Starting the download needs the activity; while detached, the row stays waiting and
            // not downloading.
            if (getActivity() != null) {
                Log.d("onFetchKeyFinish", url);
                Book book = bookDao().getById(myBook.getBookId());
                // The file is named after the book uid, e.g. uid "abc" gives "abc.epub", and
                // getFileStreamPath turns that name into the full path inside the app's private
                // files directory.
                String name = book.getUid() + ".epub";
                Log.d(TAG, "start download my book id = " + myBookId);
                mFileDownloader.startDownload(getActivity(), url, name, myBookId, key, secret);
                // Marked downloading and given its path only after the download has been started;
                // deleteMyBook later takes the file name from this path.
                myBook.setDownloading(true);
                myBook.setPath(getActivity().getFileStreamPath(name).toString());
                myBookDao().update(myBook);
            }
        }
    }

    private Dao<Book> bookDao() {
        return ((TLLApp) mApp).getBookDao();
    }

    @Override
    public void onTotalFileSizeChange(FileDownloader downloder, String url,
                                      String destination, int id, long totalFileSize) {
    }

    @Override
    public void onProgressUpdate(FileDownloader downloder, String url,
                                 String destination, int id, int progress) {
        MyBook myBook = myBookDao().getById(id);
        // Progress is stored only at 100 or when it is more than 20 points past the stored value:
        // stored 10, update 25 is skipped (15), update 31 is saved (21). This keeps DAO writes
        // few.
        if (myBook != null && (progress == 100 || progress - myBook.getProgress() > 20)) {
            Log.d("onProgressUpdate", "" + progress);
            myBook.setProgress(progress);
            myBookDao().update(myBook);
        }
    }

    @Override
    public void onDownloadingFinish(FileDownloader downloder, int id,
                                    boolean isDownloadSuccess) {
        MyBook myBook = myBookDao().getById(id);
        // The book may have been deleted while it was downloading.
        if (myBook == null) {
            return;
        }
        // Both flags are cleared on success and on failure; only completed depends on the outcome.
        myBook.setDownloading(false);
        myBook.setWaiting(false);

        if (isDownloadSuccess) {
            Log.d("onDownloadingFinish", "" + isDownloadSuccess);
            myBook.setCompleted(true);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.download_finished), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d("onDownloadingFinish", "" + isDownloadSuccess);
            myBook.setCompleted(false);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            }
        }
        // The next cursor that is delivered starts the next waiting book.
        shouldDownloadWaitingBooks = true;
        myBookDao().update(myBook);
        Log.d(TAG, "onDownloadingFinish");
    }

    @Override
    public void onDownloadingFinishWithError(FileDownloader downloder, int id, int resourceId) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list registered in onViewCreated gets the menu; its menu info carries the row
        // position.
        if (v instanceof ListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Same position-based lookup as in onListItemClick; the book title becomes the menu
            // header.
            MyBook myBook = myBookDao().get(info.position);
            menu.setHeaderTitle(bookDao().getById(myBook.getBookId()).getTitle());
            menu.add(Menu.NONE, MENU_DELETE_ID, Menu.NONE, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The platform MenuItem type is used because context menus come from the framework and not
        // from the action-bar library.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final MyBook myBook = myBookDao().get(info.position);
        switch (item.getItemId()) {
            case MENU_DELETE_ID:
                confirmDeleteingMyBook(myBook);
                break;
        }
        // The superclass result is returned even after the delete item was handled.
        return super.onContextItemSelected(item);
    }

    private void confirmDeleteingMyBook(final MyBook myBook) {
        String title = bookDao().getById(myBook.getBookId()).getTitle();
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(R.string.confirm_deletion)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMyBook(myBook);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    private void deleteMyBook(final MyBook myBook) {
        // The dialog is indeterminate and cannot be cancelled, so it stays until the posted
        // runnable dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                getString(R.string.please_wait), getString(R.string.deleting_files), true, false);
        // Bound to the calling thread, so the DAO delete and the dismiss run there and not on the
        // worker thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (myBook.getPath() != null) {
                    // Keeps the last path segment, e.g. ".../files/abc.epub" gives "abc.epub",
                    // because deleteFile takes a private file name, not a path.
                    String[] splited = myBook.getPath().split("/");
                    String filename = splited[splited.length - 1];
                    // The application context stays when the fragment leaves its activity.
                    mApp.deleteFile(filename);
                    // Also removes the unpacked copy, whose directory FileUtilities derives from
                    // the same path.
                    FileUtilities.deleteRecursive(new File(FileUtilities.getUnzipPath(myBook.getPath())));
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row is deleted only after its files have been removed.
                        myBookDao().delete(myBook);

                        // refresh book list
                        mApp.getContentResolver().notifyChange(TLLProvider.BOOK_CONTENT_URI, null);
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }
}
