package com.miritro.thailawlibrary;

import static com.miritro.thailawlibrary.TestSupport.app;
import static com.miritro.thailawlibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritro.thailawlibrary.epubreader.EpubReaderActivity;
import com.miritro.thailawlibrary.epubreader.EpubWebView;
import com.miritro.thailawlibrary.epubreader.HorizontalScrollPager;
import com.miritro.thailawlibrary.epubreader.NavigationHistoryManager;
import com.miritro.thailawlibrary.epubreader.NoteListActivity;
import com.miritro.thailawlibrary.helper.FileUtilities;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.MyBook;
import com.miritro.thailawlibrary.model.Note;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.EngineWebView.class)
public class ReaderTest extends TestSupport.ShopTest {
    /**
     * Catalogue row of the shop's first book, read back from the DAO so it carries its local id as
     * well as its uid.
     */
    private Book book;
    /**
     * Owned-book row pointing at the downloaded epub; its id goes to the reader as an intent extra
     * and keys the notes.
     */
    private MyBook myBook;
    /**
     * Controller and activity of the reader opened last; open and the recreate steps replace both,
     * so the helpers act on the current instance.
     */
    private ActivityController<EpubReaderActivity> controller;
    private EpubReaderActivity reader;

    @Before
    public void setUp() throws Exception {
        // The fetch runs in the background, so the next line polls until the fetcher reports it
        // has stopped before the book DAO is read.
        app().getDataFetcher().fetchBooks(app().getBookDao(), app().getMyBookDao());
        waitFor("the catalogue", () -> !app().getDataFetcher().isFetchingBooks());
        // Looks the book up by the uid of the first book the shop lists; get(0) relies on the
        // fetch having stored it.
        book = app().getBookDao().get("uid = ?", new String[] { shop.books().get(0).get("uid") }).get(0);
        File file = app().getFileStreamPath(book.getUid() + ".epub");
        try (InputStream in = new URL("https://library.example:8000/books/" + book.getUid() + ".epub").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        myBook = new MyBook();
        myBook.setBookId(book.getId());
        myBook.setCompleted(true);
        myBook.setPath(file.getPath());
        app().getMyBookDao().insert(myBook);
        // Reads the first row of the owned-book table back, taking it to be the one just inserted,
        // so myBook carries the id the DAO assigned.
        myBook = app().getMyBookDao().get(0);
    }

    /**
     * Passes the epub path, title and owned-book id as extras and runs the activity through
     * create, start and resume, then stores the new controller and activity in the fields.
     */
    private EpubReaderActivity open(String path) {
        Intent intent = new Intent(app(), EpubReaderActivity.class).putExtra(MyBookList.EPUB_FILE_PATH, path)
                .putExtra(MyBookList.EPUB_TITLE, book.getTitle()).putExtra(MyBookList.MY_BOOK_ID, myBook.getId());
        controller = Robolectric.buildActivity(EpubReaderActivity.class, intent).setup();
        reader = controller.get();
        return reader;
    }

    private EpubWebView webView() {
        // Pending transactions are flushed first so a fragment added just now can be found; null
        // is returned while the fragment or its view is missing, which page's wait treats as not
        // ready.
        reader.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.Fragment fragment = reader.getSupportFragmentManager().findFragmentByTag(EpubReaderActivity.EPUB_READER_FRAGMENT_TAG);
        return fragment == null || fragment.getView() == null ? null : (EpubWebView) fragment.getView().findViewById(R.id.epubWebView);
    }

    /** Waits for the reader's page to load, plays the engine's page-finished callback once, returns the page's href. */
    private String page() {
        // Only file: URLs set the shadow's page field, so this waits until the reader has asked
        // for an actual book page.
        waitFor("the page", () -> webView() != null && ((TestSupport.EngineWebView) Shadow.extract(webView())).page != null);
        EpubWebView web = webView();
        TestSupport.EngineWebView engine = Shadow.extract(web);
        // finished is never reset by the shadow, so the callback is played only for the first file
        // page a web view loads; later loads on the same view are read straight from page.
        if (!engine.finished) {
            engine.finished = true;
            engine.getWebViewClient().onPageFinished(web, engine.page);
            // 200 ms of looper clock lets the work posted by the page-finished handler run before
            // the href is read.
            TestSupport.run(200);
        }
        // Cuts everything up to and including /OEBPS/, so a URL ending in /OEBPS/Text/part2.xhtml
        // yields Text/part2.xhtml.
        return engine.page.substring(engine.page.indexOf("/OEBPS/") + "/OEBPS/".length());
    }

    private static void touch(View view, float downX, float upX) {
        long now = SystemClock.uptimeMillis();
        // A down at downX and an up at upX 50 ms later, both at y 10, with no move between; equal
        // x values make a tap, different ones a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, 10, 0));
    }

    @Test
    public void openingABookUnzipsItAddsTheFontsOnceAndLoadsItsSavedPage() throws Exception {
        // Stores page index 1 under the per-file key the reader reads, so the book must open on
        // its second part.
        app().getSharedPreferences("epubreader.EpubReaderActivity", Context.MODE_PRIVATE).edit()
                .putInt("CURRENT_PAGE_KEY" + book.getUid() + ".epub", 1).commit();
        open(myBook.getPath());
        assertEquals("Text/part2.xhtml", page());
        // The unzip folder is the epub path without its .epub suffix.
        File unzipped = new File(myBook.getPath().replace(".epub", ""));
        assertTrue(new File(unzipped, "META-INF/container.xml").exists());
        File css = new File(unzipped, "OEBPS/Styles/fixed.css");
        String styles = new String(Files.readAllBytes(css.toPath()), "UTF-8");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // @font-face rules; four are expected.
        assertEquals(4, styles.split("@font-face", -1).length - 1);
        assertEquals(book.getTitle(), reader.getSupportActionBar().getSubtitle());

        controller.pause().stop().destroy();
        // Reopening the same book must leave the stylesheet byte for byte the same, which shows
        // the font rules are not added a second time.
        open(myBook.getPath());
        page();
        assertEquals(styles, new String(Files.readAllBytes(css.toPath()), "UTF-8"));

        // A path with no file behind it must end in the cannot-open dialog; pressing its positive
        // button finishes the reader.
        open(app().getFileStreamPath("missing.epub").getPath());
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reader.getString(R.string.cannot_open_book), shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run(0) drains the tasks already due, so what the click posted has run before isFinishing
        // is checked.
        TestSupport.run(0);
        assertTrue(reader.isFinishing());
    }

    /** Hands the book to the next reader of the pipe, once one opens it. */
    private static void feed(File pipe, byte[] book) {
        // Writes on its own thread because opening a FIFO for writing blocks until something opens
        // it for reading; an IOException from the reader closing early is swallowed.
        new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write(book);
            } catch (IOException closedEarly) {
                // the zip reader had what it needed
            }
        }).start();
    }

    @Test
    public void theBookOpensAfterATurnOrAPauseWhileItIsUnzipped() throws Exception {
        // A named pipe stands in for the epub, so the unzip blocks on it until feed supplies the
        // bytes, keeping the unzip in progress across the rotation and pause.
        File pipe = app().getFileStreamPath("held.epub");
        // mkfifo must exit with 0; the test needs a system that has that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        byte[] epub = Files.readAllBytes(new File(myBook.getPath()).toPath());
        open(pipe.getPath());
        Configuration turned = new Configuration(reader.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotates while the unzip is still blocked on the pipe.
        controller.configurationChange(turned);
        TestSupport.run(100);
        controller.pause();
        // Feeding during the pause lets the first unzip finish while the reader is paused; its
        // finished output is detected by container.xml appearing in the unzip folder.
        feed(pipe, epub);
        waitFor("the dropped unzip", () -> new File(FileUtilities.getUnzipPath(pipe.getPath()), "META-INF/container.xml").exists());
        controller.resume();
        // After resume the pipe is fed again for the next read of it, and the book must open at
        // its first part.
        feed(pipe, epub);
        assertEquals("Text/part1.xhtml", page());
    }

    @Test
    public void aRecreatedReaderKeepsItsPageContentsAndSeekBar() {
        open(myBook.getPath());
        page();
        shadowOf(reader).clickMenuItem(1001);
        // The menu click adds the dialog that dialogList later finds by its contents tag; flushing
        // commits it so recreate restores it with the new activity.
        reader.getSupportFragmentManager().executePendingTransactions();
        // recreate builds a new activity instance, so the field is refetched and the restored
        // dialog is used on it.
        controller.recreate();
        reader = controller.get();
        // The fifth contents row is a section of the second heading and opens Text/part2.xhtml.
        dialogList("TOC_DIALOG_FRAGMENT").performItemClick(null, 4, 0);
        assertEquals("Text/part2.xhtml", page());
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seekBar);
        // The seek bar's progress follows the part index, 1 for the second part.
        assertEquals(1, seekBar.getProgress());
        // Replays a user drag in listener order: start, move to max with fromUser true, stop; the
        // page changes on stop.
        reader.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax());
        reader.onProgressChanged(seekBar, seekBar.getProgress(), true);
        reader.onStopTrackingTouch(seekBar);
        assertEquals("Text/part3.xhtml", page());

        // After the process was killed, the book is opened again at its page.
        Bundle state = new Bundle();
        // Saving state and building a fresh controller from the same intent with setup(state)
        // models the process being killed and restored.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(EpubReaderActivity.class, reader.getIntent()).setup(state);
        reader = controller.get();
        assertEquals("Text/part3.xhtml", page());
    }

    @Test
    public void swipesSeekBarAndArrowsTurnPagesAndThePageIsKept() {
        open(myBook.getPath());
        assertEquals("Text/part1.xhtml", page());
        EpubWebView web = webView();
        // A nonzero width needs the shadow's setFrame; one column is one view width.
        int width = web.getWidth();
        assertTrue(width > 0);
        // A swipe that scrolls the content moves one column; at the column's edge it turns the page.
        long now = SystemClock.uptimeMillis();
        // Scrolling the content between down and up makes the pager treat the gesture as a column
        // swipe, so it settles on the next column at scrollX width instead of turning the page.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width - 20, 10, 0));
        web.scrollTo(width / 2, 0);
        web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 10, 0));
        // 1000 ms of looper clock lets the settle animation, which posts itself again, run to its
        // end.
        TestSupport.run(1000);
        assertEquals(width, web.getScrollX());
        // With no scroll between down and up, the same left swipe now turns to the next part.
        touch(web, width - 20, 20);
        assertEquals("Text/part2.xhtml", page());
        touch(webView(), 20, width - 20);
        assertEquals("Text/part1.xhtml", page());
        // Back on part1 the scroll position is width again, the column it was on when it was left.
        assertEquals(width, webView().getScrollX());

        // The seek bar names the section under the thumb while dragged, and jumps on release;
        // its right end is the last page.
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seekBar);
        // While dragging, this view shows the heading of the part under the thumb, here the third,
        // and no page loads until release.
        TextView title = (TextView) reader.findViewById(R.id.txtPageTitle);
        reader.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax());
        reader.onProgressChanged(seekBar, seekBar.getProgress(), true);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("ลักษณะ ๓ ทรัพย์", title.getText().toString());
        assertEquals("Text/part1.xhtml", page());
        reader.onStopTrackingTouch(seekBar);
        assertEquals(View.GONE, title.getVisibility());
        assertEquals("Text/part3.xhtml", page());

        // The arrows walk the history, each shown only where there is somewhere to go.
        View left = reader.findViewById(R.id.imgArrowLeft);
        // After the seek jump the history holds part1 then part3 with its position at the end, so
        // only the back arrow shows; going back flips which arrow is visible.
        View right = reader.findViewById(R.id.imgArrowRight);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        left.performClick();
        assertEquals("Text/part1.xhtml", page());
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        assertEquals("Text/part3.xhtml", page());

        // Reopening shows the page last reached by the arrows is the one saved.
        controller.pause().stop().destroy();
        open(myBook.getPath());
        assertEquals("Text/part3.xhtml", page());
    }

    @Test
    public void edgeTapsTurnPagesAndMiddleTapsToggleTheBars() {
        open(myBook.getPath());
        page();
        EpubWebView web = webView();
        // Tap positions use the display width: 10 px from either edge turns the page, the middle
        // toggles the action bar and bottom bar.
        int width = reader.getResources().getDisplayMetrics().widthPixels;
        touch(web, width - 10, width - 10);
        // Each tap is followed by 300 ms of looper clock so whatever it posted has run before the
        // check.
        TestSupport.run(300);
        assertEquals("Text/part2.xhtml", page());
        touch(webView(), 10, 10);
        TestSupport.run(300);
        assertEquals("Text/part1.xhtml", page());

        View bottom = reader.findViewById(R.id.layoutBgBottom);
        touch(webView(), width / 2, width / 2);
        TestSupport.run(300);
        assertFalse(reader.getSupportActionBar().isShowing());
        // Hidden bars leave the bottom layout INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        touch(webView(), width / 2, width / 2);
        TestSupport.run(300);
        assertTrue(reader.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    private ListView dialogList(String tag) {
        reader.getSupportFragmentManager().executePendingTransactions();
        // Throws NullPointerException if no fragment has this tag or its view is not created,
        // which makes a missing dialog fail the test.
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
        return (ListView) dialog.getView().findViewById(R.id.listView);
    }

    /** The text of each row: a contents row's title, or a section search row. */
    private List<String> rows(ListView list) {
        // Each row is inflated fresh, with no convertView; rows without txtReferenceTitle are
        // taken to be TextViews themselves.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View title = row.findViewById(R.id.txtReferenceTitle);
            rows.add(((TextView) (title != null ? title : row)).getText().toString());
        }
        return rows;
    }

    @Test
    public void contentsAndSectionSearchOpenTheChosenPage() {
        open(myBook.getPath());
        page();
        shadowOf(reader).clickMenuItem(1001);
        ListView toc = dialogList("TOC_DIALOG_FRAGMENT");
        // Nine rows in document order, each of the three headings followed by its sections.
        assertEquals(Arrays.asList("ลักษณะ ๑ บทเบื้องต้น", "มาตรา ๑", "มาตรา ๒", "ลักษณะ ๒ บุคคล", "มาตรา ๓", "มาตรา ๔",
                "ลักษณะ ๓ ทรัพย์", "มาตรา ๕", "มาตรา ๑๐"), rows(toc));
        // Indentation is left padding: 10 px for a heading, as row 0, and 20 px for a section, as
        // row 4.
        assertEquals(10, toc.getAdapter().getView(0, null, toc).findViewById(R.id.txtReferenceTitle).getPaddingLeft());
        assertEquals(20, toc.getAdapter().getView(4, null, toc).findViewById(R.id.txtReferenceTitle).getPaddingLeft());
        toc.performItemClick(null, 4, 0);
        assertEquals("Text/part2.xhtml", page());

        shadowOf(reader).clickMenuItem(1002);
        ListView sections = dialogList("MATRA_SEARCH_FRAGMENT");
        TextView input = (TextView) ((View) sections.getParent()).findViewById(R.id.txtInput);
        // With no input the search lists the six sections.
        assertEquals(6, sections.getAdapter().getCount());
        // Typing 1 keeps sections one and ten, and 10 keeps only ten.
        input.setText("1");
        assertEquals(Arrays.asList("มาตรา ๑", "มาตรา ๑๐"), rows(sections));
        input.setText("10");
        assertEquals(Arrays.asList("มาตรา ๑๐"), rows(sections));
        // An input with a parenthesis must leave the list empty rather than throw.
        input.setText("1(");
        assertTrue(rows(sections).isEmpty());
        input.setText("10");
        // With 10 typed, row 0 is the tenth section, which is in part3.
        sections.performItemClick(null, 0, 0);
        assertEquals("Text/part3.xhtml", page());
    }

    @Test
    public void fontSizeAndBackgroundAreSavedAndTheyReloadThePage() {
        open(myBook.getPath());
        page();
        EpubWebView before = webView();
        // The menu click saves font size 52 and replaces the web view with a new one, hence the
        // reference compare; page waits for the new view's load.
        shadowOf(reader).clickMenuItem(2001);
        page();
        assertEquals(52, reader.getSharedPreferences(EpubReaderActivity.DISPLAY_SETTING_PREF, 0).getInt(EpubReaderActivity.FONT_SIZE, 0));
        assertTrue(before != webView());
        assertEquals(52, webView().getSettings().getDefaultFontSize());

        // The background choice is saved as THEME_BLACK, turns the fragment background black and
        // is passed in the loaded URL as THEME_BLACK_BG.
        shadowOf(reader).clickMenuItem(3002);
        page();
        assertEquals(EpubWebView.THEME_BLACK, reader.getSharedPreferences(EpubReaderActivity.DISPLAY_SETTING_PREF, 0).getInt(EpubReaderActivity.THEME, 0));
        assertEquals(Color.BLACK, ((ColorDrawable) reader.findViewById(R.id.epub_fragment).getBackground()).getColor());
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains(EpubWebView.THEME_BLACK_BG));
    }

    @Test
    public void notesAreWrittenForTheSectionListedAndEdited() {
        open(myBook.getPath());
        page();
        shadowOf(reader).clickMenuItem(4002);
        reader.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("NOTE_DIALOG_FRAGMENT");
        // The note dialog is prefilled with the title of the first section of the current page,
        // part1.
        assertEquals("มาตรา ๑", ((EditText) dialog.getView().findViewById(R.id.edtItemName)).getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.edtNote)).setText("Compare with the 1992 act.");
        dialog.getView().findViewById(R.id.btnSave).performClick();
        // Notes are looked up by owned-book id; exactly one must exist after saving.
        List<Note> notes = app().getNoteDao().get("my_book_id = " + myBook.getId(), null);
        assertEquals(1, notes.size());
        assertEquals("มาตรา ๑", notes.get(0).getTitle());
        assertEquals("Compare with the 1992 act.", notes.get(0).getText());

        shadowOf(reader).clickMenuItem(4001);
        // The note list activity is only requested, so it is built from the captured intent to
        // continue.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(NoteListActivity.class.getName(), intent.getComponent().getClassName());
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class, intent).setup().get();
        TestSupport.run(0);
        assertEquals(book.getTitle(), list.getSupportActionBar().getSubtitle());
        ListView listView = (ListView) list.findViewById(R.id.listView);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Compare with the 1992 act.", ((TextView) row.findViewById(R.id.txtNote)).getText().toString());
        listView.performItemClick(null, 0, 0);
        list.getSupportFragmentManager().executePendingTransactions();
        DialogFragment edit = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("NOTE_DIALOG_FRAGMENT");
        EditText text = (EditText) edit.getView().findViewById(R.id.edtNote);
        assertEquals("Compare with the 1992 act.", text.getText().toString());
        text.setText("Compare with the 2008 act.");
        edit.getView().findViewById(R.id.btnSave).performClick();
        // Editing updates the same row: the text changes, updatedAt is not before addedAt and the
        // table still holds one note.
        Note edited = app().getNoteDao().getById(notes.get(0).getId());
        assertEquals("Compare with the 2008 act.", edited.getText());
        assertFalse(edited.getUpdatedAt().before(edited.getAddedAt()));
        assertEquals(1, app().getNoteDao().size());
    }

    @Test
    public void pagerTurnsOnlyPastItsThresholdsAndReportsTaps() {
        EpubWebView web = new EpubWebView(app());
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(web);
        // Pager over a 720 px column, so a quarter column is 180 px.
        HorizontalScrollPager pager = new HorizontalScrollPager(web, 720, 0);
        List<String> calls = new ArrayList<>();
        pager.setOnTurnPageNeedListener(new HorizontalScrollPager.OnTurnPageNeedListener() {
            public void onTurnNext(HorizontalScrollPager sender, int lastScrollX) {
                calls.add("next " + lastScrollX);
            }

            public void onTurnBack(HorizontalScrollPager sender, int lastScrollX) {
                calls.add("back " + lastScrollX);
            }
        });
        pager.setOnTapListener((sender, x, y) -> calls.add("tap " + (int) x));
        web.setOnTouchListener(pager);
        // Expected results: the 200 px left swipe turns next, the 150 px one does nothing, the 200
        // px right swipe turns back, and the unmoved touch at 400 reports a tap.
        touch(web, 500, 300);   // 200 px: past a quarter column, content at its edge
        touch(web, 500, 350);   // 150 px: not past a quarter column
        touch(web, 300, 500);
        touch(web, 400, 400);
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 10, 0));
        web.scrollTo(60, 0);     // the content moved: a column swipe, not a page turn
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 10, 0));
        assertEquals(Arrays.asList("next 0", "back 0", "tap 400"), calls);
        TestSupport.run(1000);
        // The column swipe settles one column right, at 720, once the animation has run.
        assertEquals(720, web.getScrollX());
        touch(web, 300, 600);    // back to column 0 needs a scroll too; at the edge it turns back from column 1
        // The back turn reports the scroll at the time of the touch, 720.
        assertEquals("back 720", calls.get(3));
    }

    @Test
    public void historyIsKeptPerBookWithItsPosition() {
        // The manager comes from the RoboGuice injector and keeps history and position per book
        // id, 7 and 8 here.
        NavigationHistoryManager history = RoboGuice.getInjector(app()).getInstance(NavigationHistoryManager.class);
        List<Integer> changes = new ArrayList<>();
        // Records book 7's position at each change notification.
        history.setOnNavigationHistoryChangeListener(manager -> changes.add(manager.getHistoryPosition(7)));
        assertTrue(history.getNavigationHistory(7).isEmpty());
        assertEquals(0, history.getHistoryPosition(7));
        history.setNavigationHistory(7, new ArrayList<>(Arrays.asList(0, 4, 2)));
        history.setHistoryPosition(7, 2);
        assertEquals(Arrays.asList(0, 4, 2), history.getNavigationHistory(7));
        assertEquals(2, history.getHistoryPosition(7));
        assertTrue(history.getNavigationHistory(8).isEmpty());
        assertEquals(0, history.getHistoryPosition(8));
        // Two notifications: setting the history reports position 0, setting the position reports
        // 2.
        assertEquals(Arrays.asList(0, 2), changes);
        assertNotNull(RoboGuice.getInjector(app()).getInstance(NavigationHistoryManager.class));
    }
}
