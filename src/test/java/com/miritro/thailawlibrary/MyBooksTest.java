/*
 * Drives the My Books list of MainActivity against a running shop server. Books are queued by
 * inserting MyBook rows and notifying DOWNLOADING_BOOKS_URI. The tests then poll the MyBook DAO
 * and the list rows until downloads, key fetches, deletions or clicks have taken effect. setUp
 * builds the activity, takes the MyBookList shown in the content area and loads the catalogue so
 * that Book rows exist. Helpers map shop rows to local Books, insert MyBook rows with chosen flags
 * and render a row's status text; the shop field comes from ShopTest, and several tests stop it
 * midway.
 */
package com.miritro.thailawlibrary;

import static com.miritro.thailawlibrary.TestSupport.app;
import static com.miritro.thailawlibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritro.thailawlibrary.epubreader.EpubReaderActivity;
import com.miritro.thailawlibrary.helper.Constants;
import com.miritro.thailawlibrary.helper.FileUtilities;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.MyBook;
import com.miritro.thailawlibrary.model.TLLProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The EngineWebView shadow is registered so the about test can reach the WebView the activity
 * creates through EngineWebView.last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.EngineWebView.class)
public class MyBooksTest extends TestSupport.ShopTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MyBookList myBooks;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs main-looper work queued during setup so the first tab's fragment is attached before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        myBooks = (MyBookList) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The catalogue is fetched explicitly and awaited, so book() and the DAO lookups by index
        // below find Book rows.
        app().getDataFetcher().fetchBooks(app().getBookDao(), app().getMyBookDao());
        waitFor("the catalogue", () -> !app().getDataFetcher().isFetchingBooks());
    }

    private Book book(Map<String, String> row) {
        // Matches on the shop row's uid; get(0) throws if the catalogue fetch did not store that
        // book.
        return app().getBookDao().get("uid = ?", new String[] { row.get("uid") }).get(0);
    }

    private Map<String, String> row(boolean free) {
        for (Map<String, String> row : shop.books()) {
            // Boolean.parseBoolean treats anything but "true" (case-insensitive) as false, so a
            // missing free column counts as a paid book.
            if (Boolean.parseBoolean(row.get("free")) == free) {
                return row;
            }
        }
        throw new AssertionError();
    }

    /** Queues a book the way the store does: a waiting row, then DOWNLOADING_BOOKS_URI. */
    private MyBook queue(Book book) {
        MyBook myBook = new MyBook();
        myBook.setBookId(book.getId());
        myBook.setCategory(book.getCategory());
        myBook.setWaiting(true);
        app().getMyBookDao().insert(myBook);
        // The row is inserted before the notification, so whatever reacts to DOWNLOADING_BOOKS_URI
        // already finds it waiting.
        activity.getContentResolver().notifyChange(Constants.DOWNLOADING_BOOKS_URI, null);
        // Re-read by book_id so the returned object carries the id the DAO stored; with two rows
        // for one book, the first one found is returned.
        return app().getMyBookDao().get("book_id = " + book.getId(), null).get(0);
    }

    private String status(int position) {
        ListView list = myBooks.getListView();
        // A fresh row view is built with nothing to recycle, so the status reflects the adapter's
        // current data rather than what is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtStatus)).getText().toString();
    }

    @Test
    public void queuedBooksDownloadOneAfterAnotherToCompletedRowsOnDisk() throws Exception {
        Map<String, String> paid = row(false);
        Map<String, String> free = row(true);
        MyBook first = queue(book(paid));
        MyBook second = queue(book(free));
        // A one-element array lets the polling lambda keep a result across calls, since captured
        // locals must be effectively final.
        boolean[] together = { false };
        waitFor("both downloads", () -> {
            MyBook a = app().getMyBookDao().getById(first.getId());
            MyBook b = app().getMyBookDao().getById(second.getId());
            // && binds tighter than ||, so the flag is set when both books download at once or
            // when the second finishes before the first; |= keeps it set once seen, so the
            // assertion below covers every poll.
            together[0] |= a.isDownloading() && b.isDownloading() || b.isCompleted() && !a.isCompleted();
            return a.isCompleted() && b.isCompleted();
        });
        assertFalse(together[0]);
        for (MyBook queued : new MyBook[] { first, second }) {
            MyBook done = app().getMyBookDao().getById(queued.getId());
            assertFalse(done.isWaiting() || done.isDownloading());
            assertEquals(100, (int) done.getProgress());
            File file = new File(done.getPath());
            // The expected file is uid.epub in the app's files directory, with the uid chosen by
            // whether this row belongs to the paid book or the free one.
            assertEquals(activity.getFileStreamPath(book(done.getBookId() == book(paid).getId() ? paid : free).getUid() + ".epub"), file);
            try (ZipFile zip = new ZipFile(file)) {
                // An EPUB's mimetype entry holds exactly application/epub+zip, so this checks that
                // a real archive was saved.
                assertEquals("application/epub+zip", new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes()));
            }
        }
        // The list reloads in the background after the last change.
        String downloaded = activity.getString(R.string.downloaded);
        waitFor("the rows", () -> myBooks.getListAdapter().getCount() == 2
                && downloaded.equals(status(0)) && downloaded.equals(status(1)));
        // The paid book's downloaded_count on the shop must be exactly one higher than in the row
        // read at the start of the test.
        assertEquals(Integer.parseInt(paid.get("downloaded_count")) + 1,
                Integer.parseInt(shop.books().stream().filter(r -> r.get("uid").equals(paid.get("uid"))).findFirst().get().get("downloaded_count")));
    }

    @Test
    public void aFailedDownloadOrKeyFetchShowsItsMessageAndLeavesTheBookIncomplete() {
        Map<String, String> paid = row(false);
        MyBook myBook = queue(book(paid));
        // Set to downloading by hand, so the end of the refused attempt shows as this flag being
        // cleared.
        myBook.setDownloading(true);
        app().getMyBookDao().update(myBook);
        // The file of a book that is not free, fetched without its credentials, is refused.
        myBooks.onFetchKeyFinish(app().getDataFetcher(), myBook.getId(),
                "https://library.example:8000/books/" + paid.get("uid") + ".epub", null, null);
        waitFor("the refusal", () -> !app().getMyBookDao().getById(myBook.getId()).isDownloading());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(app().getMyBookDao().getById(myBook.getId()).isCompleted());
        assertFalse(activity.getFileStreamPath(paid.get("uid") + ".epub").exists());

        // With the shop stopped, the key fetch for the next queued book cannot connect and must
        // report a connection error.
        shop.stop();
        MyBook other = queue(book(row(true)));
        waitFor("the key fetch", () -> !app().getMyBookDao().getById(other.getId()).isWaiting());
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(app().getMyBookDao().getById(other.getId()).isCompleted());
        // status(1) is the second row, which the test expects to be the book queued after the shop
        // stopped.
        waitFor("the row", () -> myBooks.getListAdapter().getCount() == 2 && activity.getString(R.string.not_downloaded).equals(status(1)));
    }

    private MyBook insert(Book book, boolean waiting, boolean downloading, boolean completed, String path) {
        MyBook myBook = new MyBook();
        myBook.setBookId(book.getId());
        myBook.setWaiting(waiting);
        myBook.setDownloading(downloading);
        myBook.setCompleted(completed);
        myBook.setPath(path);
        app().getMyBookDao().insert(myBook);
        // The new row is taken as the last one by index, so this relies on the DAO returning rows
        // in insertion order.
        return app().getMyBookDao().get(app().getMyBookDao().size() - 1);
    }

    @Test
    public void tappingARowOpensCancelsStopsOrQueuesTheBook() {
        shop.stop();
        Book book = app().getBookDao().get(0);
        MyBook done = insert(book, false, false, true, "/data/books/a.epub");
        MyBook waiting = insert(app().getBookDao().get(1), true, false, false, null);
        MyBook downloading = insert(app().getBookDao().get(2), true, true, false, null);
        MyBook idle = insert(app().getBookDao().get(3), false, false, false, null);
        ListView list = myBooks.getListView();
        waitFor("the rows", () -> list.getAdapter().getCount() == 4);
        assertEquals(activity.getString(R.string.waiting), status(1));
        // A downloading row shows the downloading string formatted with the stored progress, which
        // is still 0 here.
        assertEquals(activity.getString(R.string.downloading, 0), status(2));

        // Only a completed row starts an activity: the reader, given the stored path, the book
        // title and the MyBook id.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpubReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/data/books/a.epub", intent.getStringExtra(MyBookList.EPUB_FILE_PATH));
        assertEquals(book.getTitle(), intent.getStringExtra(MyBookList.EPUB_TITLE));
        assertEquals(done.getId(), intent.getIntExtra(MyBookList.MY_BOOK_ID, -1));

        // Clicking a waiting row cancels it, clicking a downloading row stops it by clearing both
        // flags, and clicking an idle row queues it by setting waiting.
        list.performItemClick(null, 1, 0);
        assertFalse(app().getMyBookDao().getById(waiting.getId()).isWaiting());
        list.performItemClick(null, 2, 0);
        MyBook stopped = app().getMyBookDao().getById(downloading.getId());
        assertFalse(stopped.isWaiting() || stopped.isDownloading());
        list.performItemClick(null, 3, 0);
        assertTrue(app().getMyBookDao().getById(idle.getId()).isWaiting());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deletingABookRemovesItsFileFolderAndRow() throws Exception {
        File file = activity.getFileStreamPath("civil1.epub");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // A book's unpacked folder sits at getUnzipPath of its file; an OEBPS child holding a file
        // checks that deletion removes a non-empty tree.
        File unzipped = new File(FileUtilities.getUnzipPath(file.getPath()), "OEBPS");
        unzipped.mkdirs();
        Files.write(new File(unzipped, "content.opf").toPath(), new byte[] { 4 });
        MyBook myBook = insert(app().getBookDao().get(0), false, false, true, file.getPath());

        AlertDialog confirm = confirmDeletion();
        assertEquals(activity.getString(R.string.confirm_deletion), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> app().getMyBookDao().getById(myBook.getId()) == null);
        assertFalse(file.exists());
        // The parent of OEBPS is the unpack folder itself, which must be gone along with its
        // contents.
        assertFalse(unzipped.getParentFile().exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A download or key fetch that ends after its book was deleted finds no row to update.
        myBooks.onDownloadingFinish(app().getFileDownloader(), myBook.getId(), true);
        myBooks.onFetchKeyFinish(app().getDataFetcher(), myBook.getId(), null, null, null);
        assertEquals(0, app().getMyBookDao().size());

        // The deletion goes on when the screen is left meanwhile.
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        MyBook again = insert(app().getBookDao().get(0), false, false, true, file.getPath());
        confirmDeletion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main-looper tasks are run one at a time only until the progress dialog appears, so the
        // deletion has begun but the activity is torn down before it is awaited.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.pause().stop().destroy();
        waitFor("the deletion", () -> app().getMyBookDao().getById(again.getId()) == null);
        assertFalse(file.exists());
    }

    private AlertDialog confirmDeletion() {
        waitFor("the row", () -> myBooks.getListAdapter().getCount() == 1);
        // Item id 1001 is the context-menu entry that leads to the deletion dialog; the menu info
        // points at adapter position 0 with no view, which is why exactly one row is awaited
        // first.
        myBooks.onContextItemSelected(new RoboMenuItem(1001) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anItemUriUpdatesAndDeletesOnlyItsRowWhateverTheSelection() {
        MyBook first = insert(app().getBookDao().get(0), false, false, false, null);
        insert(app().getBookDao().get(1), true, false, false, null);
        // The selection passed below matches every row, so a count of 1 shows that the id in the
        // URI alone decides which row changes.
        Uri uri = ContentUris.withAppendedId(TLLProvider.MY_BOOK_CONTENT_URI, first.getId());
        ContentValues values = new ContentValues();
        values.put("progress", 50);
        assertEquals(1, activity.getContentResolver().update(uri, values, "waiting = 0 OR waiting = 1", null));
        assertEquals(0, (int) app().getMyBookDao().get(1).getProgress());
        assertEquals(1, activity.getContentResolver().delete(uri, "waiting = 0 OR waiting = 1", null));
        assertEquals(1, app().getMyBookDao().size());
    }

    @Test
    public void aboutUsShowsItsPageOnceLoadedAndTheFanPageAsksFirst() {
        // Menu item 8001 loads the bundled index.html into a WebView; no dialog exists until the
        // page reports it has finished loading.
        shadowOf(activity).clickMenuItem(8001);
        WebView page = TestSupport.EngineWebView.last;
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/index.html");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(page, shadowOf(about).getView());

        // Item 8003 only asks first; the browser intent is started after the positive button is
        // clicked and the main looper has run the queued work.
        shadowOf(activity).clickMenuItem(8003);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_goto_fan_page), shadowOf(ask).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http", view.getData().getScheme());
    }

    @Test
    public void progressIsSavedOnlyInStepsOfMoreThanTwentyAndAtTheEnd() {
        shop.stop();
        MyBook myBook = insert(app().getBookDao().get(0), true, true, false, null);
        // Each pair gives the reported progress and the progress stored. Starting from 0, 10 is
        // too small a step; 25 is saved (+25), 40 is not (+15), 46 is (+21, over twenty), 60 is
        // not (+14), and 100 is saved as the end.
        int[][] steps = { { 10, 0 }, { 25, 25 }, { 40, 25 }, { 46, 46 }, { 60, 46 }, { 100, 100 } };
        for (int[] step : steps) {
            myBooks.onProgressUpdate(app().getFileDownloader(), "url", "file", myBook.getId(), step[0]);
            assertEquals(step[1], (int) app().getMyBookDao().getById(myBook.getId()).getProgress());
        }
    }
}
