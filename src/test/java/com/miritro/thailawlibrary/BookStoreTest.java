/*
 * Robolectric tests of the store tab, BookStoreActivity's list and detail dialog, the catalogue
 * merge in JSONResponseHandler.handleBooks, and TLLProvider's URI handling. Tests use the fake
 * shop server from TestSupport.ShopTest and the app's DAOs through app(). Background work is
 * awaited with waitFor polling. Each test builds its own MainActivity.
 */
package com.miritro.thailawlibrary;

import static com.miritro.thailawlibrary.TestSupport.app;
import static com.miritro.thailawlibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritro.thailawlibrary.helper.Constants;
import com.miritro.thailawlibrary.helper.JSONResponseHandler;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.MyBook;
import com.miritro.thailawlibrary.model.TLLProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class BookStoreTest extends TestSupport.ShopTest {
    /**
     * Kept so a test can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup runs the activity through create, start and resume. Tab 1 is the store. Pending
     * fragment transactions are run before findFragmentById so the fragment has been added, and
     * idling the main looper runs callbacks posted so far.
     */
    private BookStoreCategory openStoreTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (BookStoreCategory) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Waits for three things: the local table holds as many books as the server, the fetch has
     * ended, and the list shows one row per category. This keeps tests from starting on a
     * half-loaded store.
     */
    private BookStoreCategory openLoadedStore() {
        BookStoreCategory store = openStoreTab();
        waitFor("the catalogue", () -> app().getBookDao().size() == shop.books().size()
                && !app().getDataFetcher().isFetchingBooks()
                && store.getListAdapter().getCount() == categoryTotals().size());
        return store;
    }

    /**
     * Example: categories Acts, Acts, Codes give {Acts=2, Codes=1}; merge adds 1 for each repeat.
     */
    private Map<String, Integer> categoryTotals() {
        Map<String, Integer> totals = new HashMap<>();
        for (Map<String, String> book : shop.books()) {
            totals.merge(book.get("category"), 1, Integer::sum);
        }
        return totals;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> shownCounts(BookStoreCategory store) {
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < store.getListAdapter().getCount(); i++) {
            Pair<String, Pair<Integer, Integer>> item = (Pair<String, Pair<Integer, Integer>>) store.getListAdapter().getItem(i);
            View row = store.getListAdapter().getView(i, null, store.getListView());
            assertEquals(item.first, ((TextView) row.findViewById(R.id.txtCategoryName)).getText().toString());
            shown.put(item.first, ((TextView) row.findViewById(R.id.txtCategoryCount)).getText().toString());
        }
        return shown;
    }

    @Test
    public void storeTabLoadsTheCatalogueWithOwnedOverTotalCounts() {
        BookStoreCategory store = openLoadedStore();
        Map<String, Integer> totals = categoryTotals();
        Map<String, String> expected = new HashMap<>();
        for (Map.Entry<String, Integer> e : totals.entrySet()) {
            // Nothing is owned yet, so every count reads "(0/total)".
            expected.put(e.getKey(), "(0/" + e.getValue() + ")");
        }
        assertEquals(expected, shownCounts(store));
        for (Map<String, String> row : shop.books()) {
            // get(0) throws when the uid is missing, which also fails the test.
            Book book = app().getBookDao().get("uid = ?", new String[] { row.get("uid") }).get(0);
            assertEquals(row.get("title"), book.getTitle());
            assertEquals(Integer.parseInt(row.get("downloaded_count")), book.getDownloadedCount());
        }
        // After loading, the refresh item has no spinner view and the progress dialog is closed.
        assertNull(store.refreshMenu.getActionView());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());

        // Owning a book shows in its category's count.
        Book owned = app().getBookDao().get(0);
        MyBook myBook = new MyBook();
        myBook.setBookId(owned.getId());
        myBook.setCategory(owned.getCategory());
        app().getMyBookDao().insert(myBook);
        // Notifying the book URI lets the category list query again; the wait then expects "(1/3)"
        // for a category of three books.
        activity.getContentResolver().notifyChange(TLLProvider.BOOK_CONTENT_URI, null);
        waitFor("the new count", () -> ("(1/" + totals.get(owned.getCategory()) + ")").equals(shownCounts(store).get(owned.getCategory())));

        // A category opens its books in BookStoreActivity.
        store.getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookStoreActivity.class.getName(), intent.getComponent().getClassName());
        String category = ((Pair<String, ?>) store.getListAdapter().getItem(0)).first;
        assertEquals(category, intent.getStringExtra(Constants.CATEGORY_NAME_KEY));

        // Builds the activity from the captured intent so it gets the category extra.
        BookStoreActivity books = Robolectric.buildActivity(BookStoreActivity.class, intent).setup().get();
        ListView list = (ListView) books.findViewById(R.id.listView);
        waitFor("the books", () -> list.getAdapter().getCount() == totals.get(category));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
            int icon = shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
            // Only the owned book's row gets ic_have_it; every other row gets ic_have_no2.
            assertEquals(title.equals(owned.getTitle()) ? R.drawable.ic_have_it : R.drawable.ic_have_no2, icon);
        }
    }

    @Test
    public void refreshShowsTheConnectionErrorOfflineOrWithTheServerDown() {
        // When offline, opening the tab shows connection_error right away and starts no fetch.
        TestSupport.setOnline(false);
        openStoreTab();
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(app().getDataFetcher().isFetchingBooks());

        TestSupport.setOnline(true);
        // Online, but with the server stopped the connection fails; the refresh ends with the same
        // toast and stores no books.
        shop.stop();
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        waitFor("the error", () -> !app().getDataFetcher().isFetchingBooks());
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app().getBookDao().size());
    }

    @Test
    public void theLoadingDialogGoesWhenTheFetchEndsWhileTheStoreIsPaused() throws Exception {
        // HeldShop holds the server's answers until release, which keeps the loading dialog
        // showing. The fetch then ends while the store is paused, and resuming must leave the
        // dialog closed.
        try (TestSupport.HeldShop held = new TestSupport.HeldShop(shop)) {
            openStoreTab();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            controller.pause();
            held.release();
            waitFor("the fetch", () -> !app().getDataFetcher().isFetchingBooks());
            controller.resume();
            assertFalse(loading.isShowing());
        }
    }

    @Test
    public void refreshRunsOnceADayUnlessForced() {
        BookStoreCategory store = openLoadedStore();
        // Right after a load, a refresh that is not forced starts no fetch.
        store.refresh();
        assertFalse(app().getDataFetcher().isFetchingBooks());

        // Moves the last refresh back 25 hours, more than a day, so the next plain refresh
        // fetches.
        activity.getSharedPreferences("TIMESTAMP_PREF", Context.MODE_PRIVATE).edit()
                .putLong("LAST_REFRESH_TIMESTAMP", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit();
        store.refresh();
        assertTrue(app().getDataFetcher().isFetchingBooks());
        waitFor("the fetch", () -> !app().getDataFetcher().isFetchingBooks());

        // A forced refresh fetches whatever the timestamp says.
        store.refresh(true);
        assertTrue(app().getDataFetcher().isFetchingBooks());
        waitFor("the forced fetch", () -> !app().getDataFetcher().isFetchingBooks());
    }

    @Test
    public void searchOpensMatchingBooksOrSaysNoneMatch() {
        openLoadedStore();
        String title = shop.books().get(1).get("title");
        // A six-character keyword cut from the second server book's title; the title needs at
        // least 9 characters.
        String keyword = title.substring(3, 9);

        search(keyword);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookStoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(keyword, intent.getStringExtra(Constants.BOOK_SEARCH_KEYWORD_KEY));
        BookStoreActivity books = Robolectric.buildActivity(BookStoreActivity.class, intent).setup().get();
        ListView list = (ListView) books.findViewById(R.id.listView);
        waitFor("the results", () -> list.getAdapter().getCount() >= 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertTrue(((TextView) row.findViewById(R.id.txtTitle)).getText().toString().contains(keyword));
        }

        // With no match, no activity starts and an alert shows not_found_book, titled with the
        // keyword.
        search("no such book");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.not_found_book), shadowOf(notFound).getMessage().toString());
        assertEquals(activity.getString(R.string.keyword, "no such book"), shadowOf(notFound).getTitle().toString());
    }

    private void search(String keyword) {
        // Clicks menu item 7001, types into the EditText that the dialog shows, presses its
        // positive button, and idles the looper so posted work runs.
        shadowOf(activity).clickMenuItem(7001);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(keyword);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detailDialogQueuesABookOnceAndNeedsTheNetwork() {
        openLoadedStore();
        Map<String, String> row = shop.books().get(0);
        Intent intent = new Intent(activity, BookStoreActivity.class).putExtra(Constants.CATEGORY_NAME_KEY, row.get("category"));
        BookStoreActivity books = Robolectric.buildActivity(BookStoreActivity.class, intent).setup().get();
        ListView list = (ListView) books.findViewById(R.id.listView);
        waitFor("the books", () -> list.getAdapter().getCount() > 0);
        // An array so the anonymous observer can update the count. It counts DOWNLOADING_BOOKS_URI
        // notifications.
        final int[] notified = { 0 };
        books.getContentResolver().registerContentObserver(Constants.DOWNLOADING_BOOKS_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0]++;
            }
        });

        // When offline, pressing download shows the error toast and queues nothing.
        TestSupport.setOnline(false);
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btnDownload).performClick();
        assertEquals(books.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app().getMyBookDao().size());

        TestSupport.setOnline(true);
        list.performItemClick(null, 0, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(row.get("title"), ((TextView) dialog.findViewById(R.id.txtBookTitle)).getText().toString());
        assertEquals(row.get("source"), ((TextView) dialog.findViewById(R.id.txtSource)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.txtDownloadedCount)).getText().toString().contains(row.get("downloaded_count")));
        Button download = dialog.findViewById(R.id.btnDownload);
        // Enabled before the book is queued.
        assertTrue(download.isEnabled());
        download.performClick();
        assertFalse(dialog.isShowing());
        List<MyBook> queued = app().getMyBookDao().get(null, null);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).isWaiting());
        assertEquals(app().getBookDao().get("uid = ?", new String[] { row.get("uid") }).get(0).getId(), queued.get(0).getBookId());
        // Queuing sends exactly one notification.
        assertEquals(1, notified[0]);

        list.performItemClick(null, 0, 0);
        // Opening the same book again finds the download button disabled, because it is already
        // queued.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnDownload).isEnabled());
    }

    @Test
    public void catalogueUpdatesInsertNewerAndDeleteGoneBooks() throws Exception {
        // Calls handleBooks directly with JSON text, without the network.
        JSONResponseHandler handler = new JSONResponseHandler(app());
        handler.handleBooks("[" + json("a", "Act A", "2013-01-01T00:00:00", 1) + ", "
                + json("b", "Act B", "2013-01-01T00:00:00", 2) + "]", app().getBookDao(), app().getMyBookDao());
        assertEquals(2, app().getBookDao().size());
        Book b = app().getBookDao().get("uid = 'b'", null).get(0);
        MyBook owned = new MyBook();
        owned.setBookId(b.getId());
        app().getMyBookDao().insert(owned);

        // Same added_at: kept as it is; a later added_at: updated in place; b gone: deleted with
        // its my-book row; c new: inserted.
        handler.handleBooks("[" + json("a", "Act A changed", "2013-01-01T00:00:00", 5) + "]", app().getBookDao(), app().getMyBookDao());
        // The same added_at keeps the stored row even though the title differs.
        assertEquals("Act A", app().getBookDao().get("uid = 'a'", null).get(0).getTitle());
        int idOfA = app().getBookDao().get("uid = 'a'", null).get(0).getId();
        handler.handleBooks("[" + json("a", "Act A revised", "2013-02-01T00:00:00", 7) + ", "
                + json("c", "Act C", "2013-01-01T00:00:00", 0) + "]", app().getBookDao(), app().getMyBookDao());
        Book a = app().getBookDao().getById(idOfA);
        assertEquals("Act A revised", a.getTitle());
        assertEquals(7, a.getDownloadedCount());
        assertEquals(0, app().getBookDao().get("uid = 'b'", null).size());
        // Deleting b also removed the my_book row that pointed at it.
        assertEquals(0, app().getMyBookDao().size());
        assertEquals(1, app().getBookDao().get("uid = 'c'", null).size());
        assertEquals(2, app().getBookDao().size());
    }

    /**
     * Builds one catalogue object with a fixed category, free flag, section and source; updated_at
     * equals added_at.
     */
    private static String json(String uid, String title, String addedAt, int count) {
        return "{\"uid\": \"" + uid + "\", \"title\": \"" + title + "\", \"category\": \"Acts\", \"free\": true, "
                + "\"section_number\": 3, \"source\": \"Gazette\", \"downloaded_count\": " + count + ", "
                + "\"added_at\": \"" + addedAt + "\", \"updated_at\": \"" + addedAt + "\"}";
    }

    @Test
    public void providerServesListAndItemUrisAndRefusesUnknownOnes() {
        // Registers the provider under its authority for direct calls.
        TLLProvider provider = Robolectric.setupContentProvider(TLLProvider.class, TLLProvider.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put("title", "Act");
        android.net.Uri item = provider.insert(TLLProvider.BOOK_CONTENT_URI, values);
        // An item URI gives the item type, the notes URI gives the list type, and an unknown path
        // gives null.
        assertEquals(TLLProvider.BOOK_CONTENT_ITEM_TYPE, provider.getType(item));
        assertEquals(TLLProvider.NOTE_CONTENT_TYPE, provider.getType(TLLProvider.NOTE_CONTENT_URI));
        assertNull(provider.getType(android.net.Uri.parse("content://" + TLLProvider.AUTHORITY + "/shelves")));
        assertEquals(1, provider.query(item, null, null, null, null).getCount());
        values.put("title", "Act 2");
        // The selection matches the current title "Act", so one row changes.
        assertEquals(1, provider.update(item, values, "title = ?", new String[] { "Act" }));
        // The title is now "Act 2", so this selection deletes nothing; without a selection the
        // item is deleted.
        assertEquals(0, provider.delete(item, "title = ?", new String[] { "Act" }));
        assertEquals(1, provider.delete(item, null, null));
        assertEquals(0, provider.query(TLLProvider.BOOK_CONTENT_URI, null, null, null, null).getCount());
        // Insert refuses an item URI and an unknown path with an IllegalArgumentException that
        // carries a message.
        for (android.net.Uri bad : new android.net.Uri[] { item, android.net.Uri.parse("content://" + TLLProvider.AUTHORITY + "/shelves") }) {
            try {
                provider.insert(bad, values);
                throw new AssertionError("insert accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }
}
