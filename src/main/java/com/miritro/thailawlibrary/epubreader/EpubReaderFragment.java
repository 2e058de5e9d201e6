/*
 * Shows one spine item of an EPUB book in an EpubWebView and handles moving between items, table
 * of contents and matra lookups, link clicks, notes, font size and theme. Each page turn, jump,
 * font or theme change builds a fresh instance through reloadFragment and swaps it into
 * R.id.epub_fragment. The data source and listeners are handed on to that instance, so lasting
 * state lives in the argument Bundle, in SharedPreferences and in the injected
 * NavigationHistoryManager. Page numbers throughout are zero-based indices into the book's spine.
 * The data source must be set before onCreate runs, because onCreate reads the book through it.
 */
package com.miritro.thailawlibrary.epubreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.miritro.thailawlibrary.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;

import roboguice.inject.InjectView;

/**
* This fragment renders a single epub document page on the screen.
*/
public class EpubReaderFragment extends RoboSherlockFragment implements
        HorizontalScrollPager.OnTurnPageNeedListener,
        TableOfContentsFragment.TableOfContentsDataSource,
        TableOfContentsFragment.OnReferenceSelectListener,
        EpubWebView.OnLinkClickListener,
        MatraSearchFragment.MatraSearchDataSource,
        MatraSearchFragment.OnMatraSearchItemClickListener,
        OnPageChangeListener, OnMotionEventDispatchListener {

    /**
     * Keys for the argument Bundle built by newInstance and read in onCreate; CURRENT_PAGE_KEY
     * also keys the saved instance state and, with the file name appended, the page stored in
     * onPause.
     */
    private static final String EPUB_FILE_NAME_KEY = "EPUB_FILE_NAME_KEY";
    private static final String UNZIP_PATH_KEY = "UNZIP_PATH_KEY";
    public static final String CURRENT_PAGE_KEY = "CURRENT_PAGE_KEY";
    private static final String LAST_SCROLL_X_KEY = "LAST_SCROLL_X_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String MY_BOOK_ID_KEY = "MY_BOOK_ID_KEY";
    private static final String TOC_DIALOG_FRAGMENT = "TOC_DIALOG_FRAGMENT";
    private static final String MATRA_SEARCH_FRAGMENT = "MATRA_SEARCH_FRAGMENT";
    private static final String NOTE_DIALOG_FRAGMENT = "NOTE_DIALOG_FRAGMENT";

    /**
     * Menu ids grouped by submenu: 1xxx navigation, 2xxx font, 3xxx theme, 4xxx notes; all must
     * stay distinct because onOptionsItemSelected switches on them.
     */
    private static final int MENU_ITEM_THEME_WHITE = 3001;

    private static final int MENU_ITEM_THEME_BLACK = 3002;

    private static final int MENU_ITEM_THEME_SEPIA = 3003;

    private static final int MENU_ITEM_FONT_LARGEST = 2001;

    private static final int MENU_ITEM_FONT_LARGE = 2002;
    /*
     * font medium
     */
    private static final int MENU_ITEM_FONT_MEDIUM = 2003;

    private static final int MENU_ITEM_FONT_SMALL = 2004;

    private static final int MENU_ITEM_FONT_SMALLEST = 2005;

    private static final int MENU_ITEM_TOC = 1001;

    private static final int MENU_ITEM_MATRA = 1002;

    /*
     * menu item id for reading notes
     */
    public static final int MENU_ITEM_READ_NOTE = 4001;

    /*
     * menu item id for writing a note
     */
    public static final int MENU_ITEM_WRITE_NOTE = 4002;

    /**
     * Keys this book's history in sharedHistoryManager and is passed on to NoteDialog.
     */
    private int mMyBookId;
    /**
     * Assigned in onViewCreated from the book; null before that.
     */
    private Spine mSpine;
    /**
     * Zero-based spine index; onViewCreated resets it to 0 when it is not below the spine size.
     */
    private int mCurrentPage = 0;
    /**
     * Pixel offset the web view starts at, taken from the arguments.
     */
    private int mLastScrollX = 0;
    private String mEpubFileName;
    /**
     * Folder the book was unpacked to; pages are read from its OEBPS subfolder.
     */
    private String mUnzipPath;
    private String mEpubTitle;

    /**
     * Filled by RoboGuice once the view exists, so it is null in onCreate.
     */
    @InjectView(R.id.epubWebView)
    private EpubWebView epubWebView;

    /**
     * Injected and shared across instances, so the history survives each fragment replacement.
     */
    @Inject
    private NavigationHistoryManager sharedHistoryManager;

    /*
     * store history navigation array
     */
    private ArrayList<Integer> mNavHistory;
    /**
     * Entries of the form "title:resourceId" built in onCreate and served to MatraSearchFragment.
     */
    private List<String> mMatraList;

    /*
     * hosting activity
     */
    private EpubReaderActivity mActivity;

    /**
     * onViewCreated runs before onActivityCreated sets mActivity, so the theme preference is read
     * through this provider there.
     */
    @Inject
    private Provider<Context> mContextProvider;

    /*
     * root view of this fragment
     */
    private View mView;
    /**
     * Callbacks that reloadFragment copies into each replacement fragment.
     */
    private OnFragmentCreateListner onFragmentCreateListner;
    private OnBackgroundColorChangeListener onBackgroundColorChangeListener;
    private OnLoadLinkListener onLoadLinkListener;
    /**
     * Supplies the Book each time one is needed; only the spine is kept in a field.
     */
    private EpubBookDataSource dataSource;

    /*
     * This callback is called when fragment is loaded with page data.
     */
    public interface OnFragmentCreateListner {
        /**
         * Fired at the end of onCreate with the page after any saved state has been applied.
         */
        void onFragmentCreate(Fragment fragment, int page);
    }

    /**
     * Called when background color of fragment changes.
     */
    public interface OnBackgroundColorChangeListener {
        /**
         * Receives the color actually applied, which is 0 for an unknown theme id.
         */
        void onBackgroundColorChange(int colorCode);
    }

    public interface OnLoadLinkListener {
        /**
         * Told of every clicked link before this fragment decides whether to handle it, whatever
         * its protocol.
         */
        void onLoadLink(Fragment fragment, String url);
    }

    public interface EpubBookDataSource {
        /**
         * Called again in onCreate, onViewCreated, findItemName, tableOfContents and
         * onReferenceSelect, with this fragment as the argument.
         */
        Book book(EpubReaderFragment fragment);
    }

    /**
     * Only these six values go into the Bundle; the data source and listeners must be set through
     * the setters after creation.
     */
    public static EpubReaderFragment newInstance(String epubFileName, String unzipPath,
            int currentPage, int lastScrollX, String title, int myBookId) {
        Bundle args = new Bundle();
        EpubReaderFragment fragment = new EpubReaderFragment();
        args.putString(EPUB_FILE_NAME_KEY, epubFileName);
        args.putString(UNZIP_PATH_KEY, unzipPath);
        args.putInt(CURRENT_PAGE_KEY, currentPage);
        args.putInt(LAST_SCROLL_X_KEY, lastScrollX);
        args.putString(TITLE_KEY, title);
        args.putInt(MY_BOOK_ID_KEY, myBookId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDataSource(EpubBookDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setOnBackgroundColorChangeListener(final OnBackgroundColorChangeListener listener) {
        onBackgroundColorChangeListener = listener;
    }

    public void setOnFragmentCreateListner(final OnFragmentCreateListner onFragmentCreateListner) {
        this.onFragmentCreateListner = onFragmentCreateListner;
    }

    public void setOnLoadLinkListener(final OnLoadLinkListener onLoadLinkListener) {
        this.onLoadLinkListener = onLoadLinkListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mEpubFileName = getArguments().getString(EPUB_FILE_NAME_KEY);
        mUnzipPath = getArguments().getString(UNZIP_PATH_KEY);
        mCurrentPage = getArguments().getInt(CURRENT_PAGE_KEY);
        mLastScrollX = getArguments().getInt(LAST_SCROLL_X_KEY);
        mEpubTitle = getArguments().getString(TITLE_KEY);
        mMyBookId = getArguments().getInt(MY_BOOK_ID_KEY);

        // Fetches this book's shared history; seeding it below with the current page keeps it
        // non-empty, which setCurrentPage relies on when it reads the last element.
        mNavHistory = sharedHistoryManager.getNavigationHistory(mMyBookId);

        /*
         * first time when user enter an EBook.
         */
        if (mNavHistory.size() == 0) {
            /*
             * add the first page into history.
             */
            mNavHistory.add(mCurrentPage);
            /*
             * set into shared navigation manager.
             */
            sharedHistoryManager.setNavigationHistory(mMyBookId, mNavHistory);
        }
        // Shows the book title under the action bar title.
        getSherlockActivity().getSupportActionBar().setSubtitle(mEpubTitle);
        // After recreation the saved page wins over the argument page; a missing key gives 0.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY, 0);
        }
        ArrayList<Pair<TOCReference, Integer>> flattenedTOCReferences = new ArrayList<Pair<TOCReference, Integer>>();
        TableOfContentsFragment.flattenTableOfContents(dataSource.book(this).getTableOfContents()
                .getTocReferences(), 0, flattenedTOCReferences);
        // The spine size is only an initial capacity; the list grows if more entries match.
        mMatraList = new ArrayList<String>(dataSource.book(this).getSpine().getSpineReferences()
                .size());
        /*
         * collect entries titled "มาตรา ..." or "ข้อ ..." as "title:resourceId"
         */
        for (Pair<TOCReference, Integer> pair : flattenedTOCReferences) {
            // Keeps only section titles; the text before the first '[' is used, so "มาตรา 5 [x]"
            // with resource id ch05 becomes "มาตรา 5 :ch05", and a title without '[' is kept
            // whole.
            if (pair.first.getTitle().startsWith("มาตรา ")
                    || pair.first.getTitle().startsWith("ข้อ ")) {
                mMatraList.add(pair.first.getTitle().split("\\[")[0] + ":"
                        + pair.first.getResourceId());
            }
        }
        // Runs last so the listener sees the final page number.
        if (onFragmentCreateListner != null) {
            onFragmentCreateListner.onFragmentCreate(this, mCurrentPage);
        }
    }

    /**
     * Create and initial view for epub_reader_fragement.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Kept in a field because setBackgroundColor paints this root view too.
        mView = inflater.inflate(R.layout.epubreader_fragment, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // White is used when no theme has been saved.
        int theme = mContextProvider.get()
                .getSharedPreferences(EpubReaderActivity.DISPLAY_SETTING_PREF,
                        Context.MODE_PRIVATE)
                .getInt(EpubReaderActivity.THEME, EpubWebView.THEME_WHITE);
        // Needs mView and epubWebView, so it can only run once the view is inflated and injected.
        setBackgroundColor(theme);
        // Web view starts at the scroll offset handed over by the previous fragment.
        epubWebView.setStartScrollX(mLastScrollX);
        epubWebView.setOnTurnPageNeedListener(this);
        epubWebView.setOnLinkClickListener(this);
        // The host must be an EpubReaderActivity, or this cast throws ClassCastException.
        epubWebView.setOnTapListener((EpubReaderActivity) getActivity());
        mSpine = dataSource.book(this).getSpine();
        // Guards against a stored page beyond the book: page 12 in a 10-item spine becomes 0.
        mCurrentPage = (mCurrentPage < mSpine.size()) ? mCurrentPage : 0;
        loadCurrentPage();
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Used later by onPause, setTheme, saveTheme, the scroll helpers, reloadFragment and
        // changeFontSize.
        mActivity = (EpubReaderActivity) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the activity's own preferences, not DISPLAY_SETTING_PREF; for file "law.epub" the
        // key is "CURRENT_PAGE_KEYlaw.epub".
        SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(CURRENT_PAGE_KEY + mEpubFileName, mCurrentPage);
        editor.commit();
    }

    @Override
    public void onDestroy() {
        // The view may never have been created, so the web view can be null here.
        if (epubWebView != null) {
            epubWebView.setOnTurnPageNeedListener(null);
            epubWebView.setOnLinkClickListener(null);
            epubWebView.setOnTapListener(null);
        }
        setOnBackgroundColorChangeListener(null);
        setOnFragmentCreateListner(null);
        setDataSource(null);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Builds four submenus, each shown in the action bar if there is room; item ids are the
        // constants above.
        SubMenu navMenu = menu.addSubMenu(R.string.menu);
        navMenu.add(0, MENU_ITEM_TOC, 0, R.string.table_of_content).setIcon(R.drawable.ic_topic);
        navMenu.add(0, MENU_ITEM_MATRA, 0, R.string.matra_search).setIcon(R.drawable.ic_mattra);
        navMenu.getItem().setIcon(R.drawable.ic_menu_search);
        navMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SubMenu fontMenu = menu.addSubMenu(R.string.font);
        fontMenu.add(0, MENU_ITEM_FONT_LARGEST, 0, R.string.largest).setIcon(
                R.drawable.ic_font_biggest);
        fontMenu.add(0, MENU_ITEM_FONT_LARGE, 0, R.string.large)
                .setIcon(R.drawable.ic_font_big);
        fontMenu.add(0, MENU_ITEM_FONT_MEDIUM, 0, R.string.medium).setIcon(
                R.drawable.ic_font_medium);
        fontMenu.add(0, MENU_ITEM_FONT_SMALL, 0, R.string.small).setIcon(
                R.drawable.ic_font_small);
        fontMenu.add(0, MENU_ITEM_FONT_SMALLEST, 0, R.string.smallest).setIcon(
                R.drawable.ic_font_smallest);
        fontMenu.getItem().setIcon(R.drawable.ic_menu_font);
        fontMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SubMenu bgColorMenu = menu.addSubMenu(R.string.background_color);

        bgColorMenu.add(0, MENU_ITEM_THEME_WHITE, 0, R.string.white).setIcon(
                R.drawable.ic_background_color_white);
        bgColorMenu.add(0, MENU_ITEM_THEME_BLACK, 0, R.string.black).setIcon(
                R.drawable.ic_background_color_black);
        bgColorMenu.add(0, MENU_ITEM_THEME_SEPIA, 0, R.string.sepia).setIcon(
                R.drawable.ic_background_color_sepia);
        bgColorMenu.getItem().setIcon(R.drawable.ic_menu_background);
        bgColorMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SubMenu noteMenu = menu.addSubMenu(R.string.note);
        noteMenu.add(0, MENU_ITEM_READ_NOTE, 0, R.string.read_note).setIcon(R.drawable.ic_read_note);
        noteMenu.add(0, MENU_ITEM_WRITE_NOTE, 0, R.string.write_note).setIcon(
                R.drawable.ic_write_note);
        noteMenu.getItem().setIcon(R.drawable.ic_menu_note);
        noteMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /*
     * this is to detect the event when user select menu action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays true for every id with its own case; others go to the default branch.
        boolean handled = true;
        switch (item.getItemId()) {

            /*
             * This is for table of content.
             */
            case MENU_ITEM_TOC:
                showTableOfContents();
                break;
            /*
             * This is for matra search.
             */
            case MENU_ITEM_MATRA:
                showMatraSearch();
                break;
            case MENU_ITEM_FONT_LARGEST:
                changeFontSize(EpubWebView.LARGEST_FONT_SIZE);
                break;
            case MENU_ITEM_FONT_LARGE:
                changeFontSize(EpubWebView.LARGE_FONT_SIZE);
                break;
            case MENU_ITEM_FONT_MEDIUM:
                changeFontSize(EpubWebView.MEDIUM_FONT_SIZE);
                break;
            case MENU_ITEM_FONT_SMALL:
                changeFontSize(EpubWebView.SMALL_FONT_SIZE);
                break;
            case MENU_ITEM_FONT_SMALLEST:
                changeFontSize(EpubWebView.SMALLEST_FONT_SIZE);
                break;
            case MENU_ITEM_THEME_WHITE:
                setTheme(EpubWebView.THEME_WHITE);
                break;
            case MENU_ITEM_THEME_BLACK:
                setTheme(EpubWebView.THEME_BLACK);
                break;
            case MENU_ITEM_THEME_SEPIA:
                setTheme(EpubWebView.THEME_SEPIA);
                break;
            case MENU_ITEM_WRITE_NOTE:
                showNoteDialog();
                break;
            // MENU_ITEM_READ_NOTE has no case of its own, so it reaches this branch.
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Find matra item name.
     */
    private String findItemName() {
        // Walks the flattened contents for entries on the current spine item; the first whose
        // whole title is "มาตรา" or "ข้อ", spaces and one token wins, else the last entry on that
        // item is used, else "". Entries "หมวด 1" then "มาตรา 3" give "มาตรา 3".
        ArrayList<Pair<TOCReference, Integer>> flattenedTOCReferences = new ArrayList<Pair<TOCReference, Integer>>();
        TableOfContentsFragment.flattenTableOfContents(dataSource.book(this).getTableOfContents()
                .getTocReferences(), 0, flattenedTOCReferences);
        String itemName = "";
        for (Pair<TOCReference, Integer> pair : flattenedTOCReferences) {

            /*
             * if the start page is not match then keep looping.
             */
            if (!pair.first.getResourceId().equals(mSpine.getResource(mCurrentPage).getId())) {
                continue;
            }

            // matches() needs the whole title to fit, so "มาตรา 3 [x]" fails here and is only kept
            // by the else branch.
            Pattern pattern = Pattern.compile("((มาตรา|ข้อ)\\s+[^\\s]+)");
            Matcher matcher = pattern.matcher(pair.first.getTitle());
            if (matcher.matches()) {
                Log.d("EpubReaderFragment", pair.first.getTitle());
                itemName = pair.first.getTitle().split("\\[")[0];
                break;
            } else {
                /*
                 * otherwise remember this title and keep looking
                 */
                itemName = pair.first.getTitle().split("\\[")[0];
            }
        }
        return itemName;
    }

    /**
     * Create popup dialog for user to enter content.
     */
    private void showNoteDialog() {
        // Removes any open note dialog before showing a new one, and adds to the back stack so
        // Back dismisses it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prevFragment = getFragmentManager().findFragmentByTag(NOTE_DIALOG_FRAGMENT);
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }
        ft.addToBackStack(null);
        // Passes the section name, book id, -1 and the current page.
        NoteDialog noteDialog = NoteDialog.newInstance(findItemName(), mMyBookId, -1,
                mCurrentPage);
        noteDialog.show(ft, NOTE_DIALOG_FRAGMENT);

    }

    /**
     * Set background color and color change listener
     *
     * @param themeId
     */
    private void setBackgroundColor(final int themeId) {
        // Maps a theme id to a color, e.g. THEME_SEPIA gives EpubWebView.SEPIA_BG.
        int colorCode = 0;
        // Any other id leaves 0, which is Color.TRANSPARENT.
        switch (themeId) {
            case EpubWebView.THEME_BLACK:
                colorCode = Color.BLACK;
                break;
            case EpubWebView.THEME_WHITE:
                colorCode = Color.WHITE;
                break;
            case EpubWebView.THEME_SEPIA:
                colorCode = EpubWebView.SEPIA_BG;
                break;
            default:
                break;
        }
        // Paints both the root view and the web view so no gap shows a different color.
        mView.setBackgroundColor(colorCode);
        epubWebView.setBackgroundColor(colorCode);

        if (onBackgroundColorChangeListener != null) {
            onBackgroundColorChangeListener.onBackgroundColorChange(colorCode);
        }
    }

    /**
     * Update display's them in shared preference.
     *
     * @param theme
     */
    private void setTheme(final int theme) {
        // Defaults to -1 rather than THEME_WHITE, so with nothing saved any choice, white
        // included, counts as a change and is stored.
        int currentTheme = mActivity.getSharedPreferences(
                EpubReaderActivity.DISPLAY_SETTING_PREF, Context.MODE_PRIVATE).getInt(
                EpubReaderActivity.THEME, -1);
        if (currentTheme != theme) {
            saveTheme(theme);
            // The theme takes effect through a reload whose onViewCreated reads the saved value;
            // the current scroll offset is passed so the reader stays in place.
            reloadFragment(android.R.anim.fade_in, android.R.anim.fade_out,
                    epubWebView.getScrollX());
        }
    }

    private void saveTheme(final int theme) {
        // commit writes synchronously; its boolean result is ignored.
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(
                EpubReaderActivity.DISPLAY_SETTING_PREF, Context.MODE_PRIVATE).edit();
        editor.putInt(EpubReaderActivity.THEME, theme);
        editor.commit();
    }

    /*
     * show the dialog when user want to macth some matra that is
     * chosen.
     */
    private void showMatraSearch() {
        // Same replace-and-back-stack pattern as the contents dialog; this fragment acts as data
        // source and click listener.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prevFragment = getFragmentManager().findFragmentByTag(MATRA_SEARCH_FRAGMENT);
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }
        ft.addToBackStack(null);

        MatraSearchFragment matraSearchFragment = new MatraSearchFragment();
        matraSearchFragment.setDataSource(this);
        matraSearchFragment.setOnMatraSearchItemClickListener(this);
        matraSearchFragment.show(ft, MATRA_SEARCH_FRAGMENT);
    }

    /**
     * Display TableOfContents dialog.
     */
    private void showTableOfContents() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prevFragment = getFragmentManager().findFragmentByTag(TOC_DIALOG_FRAGMENT);
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }
        ft.addToBackStack(null);

        // The dialog calls back tableOfContents for its data and onReferenceSelect on a pick.
        TableOfContentsFragment tocDialogFragment = new TableOfContentsFragment();
        tocDialogFragment.setDataSource(this);
        tocDialogFragment.setOnReferenceSelectListener(this);
        tocDialogFragment.show(ft, TOC_DIALOG_FRAGMENT);
    }

    private void loadCurrentPage() {
        // Builds the page path as unzipPath/OEBPS/href: "/data/x" and "ch03.xhtml" give
        // "file:/data/x/OEBPS/ch03.xhtml" once converted by toURI.
        final String href = mSpine.getSpineReferences().get(mCurrentPage)
                .getResource()
                .getHref();
        final File file = new File(new File(mUnzipPath, "OEBPS").toString(),
                href);
        // The view is disabled and the load is posted to run on the UI thread 500 ms later.
        epubWebView.setEnabled(false);
        epubWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                epubWebView.loadUrl(file.toURI().toString());
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the page is saved here; the scroll offset comes from the arguments.
        outState.putInt(CURRENT_PAGE_KEY, mCurrentPage);
    }

    /*
     * store the scroll position of a page, in page widths
     */
    private void saveLastScrollX(final int page, final int lastScrollX) {
        // Does nothing before onActivityCreated has set mActivity.
        if (mActivity != null) {
            SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
            Log.d("EpubReaderFragment", "saveLastScrollX:" + page + "," + lastScrollX);
            // Stores whole page widths under "file:page": a scroll of 2150 with width 1000 stores
            // 2, since integer division truncates; the view must have a non-zero width by now.
            editor.putInt(mEpubFileName + ":" + page, lastScrollX / epubWebView.getWidth());
            editor.commit();
        }
    }

    /*
     * load latest scroll x of document
     */
    private int loadLastScrollX(final int page) {
        Log.d("EpubReaderFragment", "loadLastScrollX:" + page);
        // Converts back to pixels, 2 * 1000 = 2000; a page never saved gives 0, its start.
        return mActivity.getPreferences(Context.MODE_PRIVATE).getInt(mEpubFileName + ":" + page,
                0)
                * epubWebView.getWidth();
    }

    /**
     * Callback for user back when user trun to back page.
     */
    @Override
    public void onTurnBack(final HorizontalScrollPager sender, final int lastScrollX) {
        // Does nothing on page 0; otherwise reopens the previous item at its saved offset. Plain
        // page turns change mCurrentPage directly and add nothing to the history.
        if (mCurrentPage > 0) {
            mCurrentPage--;
            reloadFragment(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    loadLastScrollX(mCurrentPage));
        }
    }

    /**
     * Callback for user back when user trun to next page.
     */
    @Override
    public void onTurnNext(final HorizontalScrollPager sender, final int lastScrollX) {
        // Does nothing on the last item; saves the offset of the item being left, then opens the
        // next one at its start.
        if (mCurrentPage < (mSpine.size() - 1)) {
            saveLastScrollX(mCurrentPage, lastScrollX);
            mCurrentPage++;
            reloadFragment(R.anim.slide_in_right, R.anim.slide_out_left, 0);
        }
    }

    /**
     * Reload fragment
     */
    private void reloadFragment(int inAnimation, int outAnimation, int lastScrollX) {
        // The new instance keeps the same arguments except page and scroll; the activity's
        // page-change and touch listeners are pointed at it so later events reach the visible
        // fragment.
        FragmentTransaction xact = getFragmentManager().beginTransaction();

        EpubReaderFragment fragment = EpubReaderFragment.newInstance(mEpubFileName, mUnzipPath, mCurrentPage,
                lastScrollX, mEpubTitle, mMyBookId);
        mActivity.setOnPageChangeListener(fragment);
        mActivity.setOnMotionEventDispatchListener(fragment);
        fragment.setDataSource(dataSource);
        fragment.setOnBackgroundColorChangeListener(onBackgroundColorChangeListener);
        fragment.setOnFragmentCreateListner(onFragmentCreateListner);
        fragment.setOnLoadLinkListener(onLoadLinkListener);

        xact.setCustomAnimations(inAnimation, outAnimation);
        // Replaces this fragment in the container under the activity's tag; commit is
        // asynchronous.
        xact.replace(R.id.epub_fragment, fragment, EpubReaderActivity.EPUB_READER_FRAGMENT_TAG);
        xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        xact.commit();
    }

    // Table of contents
    @Override
    public TableOfContents tableOfContents(final TableOfContentsFragment fragment) {
        // Read fresh from the data source for each request.
        return dataSource.book(this).getTableOfContents();
    }

    @Override
    public void onReferenceSelect(final TableOfContentsFragment fragment, final TOCReference reference) {
        // Pops the back stack entry the contents dialog was shown with, which dismisses it.
        getFragmentManager().popBackStack();
        // Counts spine items until one has the chosen reference's resource id; TextUtils.equals
        // also copes with null ids.
        int page = 0;
        for (SpineReference spineReference : dataSource.book(this).getSpine().getSpineReferences()) {
            if (TextUtils.equals(spineReference.getResourceId(), reference.getResourceId())) break;
            page++;
        }
        turnToPage(page);
    }

    @Override
    public boolean onLinkClick(final WebView view, final String url) {
        // The listener is notified of every click first, whatever happens next.
        if (onLoadLinkListener != null) {
            onLoadLinkListener.onLoadLink(this, url);
        }
        try {
            // Only file: URLs are handled here, by jumping to the matching item, and true marks
            // the click as consumed; other protocols and malformed URLs return false, the latter
            // after printing the stack trace.
            if (new URL(url).getProtocol().equals("file")) {
                reloadFragmentWithUrl(url);
                return true;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void reloadFragmentWithUrl(final String url) {
        int page = 0;
        // The first item whose href occurs in the URL wins: "file:/x/OEBPS/ch03.xhtml#s5" contains
        // "ch03.xhtml"; without a match nothing happens.
        for (SpineReference spineReference : mSpine.getSpineReferences()) {
            if (url.contains(spineReference.getResource().getHref())) {
                turnToPage(page);
                break;
            }
            page++;
        }
    }

    /**
     * get data list for mattra search
     */
    @Override
    public List<String> matraList(final MatraSearchFragment fragment) {
        // Returns the same list built in onCreate each time.
        return mMatraList;
    }

    /*
     * This function turn to the matra by resource id.
     */
    @Override
    public void onMatraSearchItemClick(MatraSearchFragment fragment, String resourceId) {
        // Dismisses the search dialog, then jumps to the spine item whose resource id equals the
        // picked id; without a match only the dialog closes.
        getFragmentManager().popBackStack();
        int page = 0;
        for (SpineReference spineReference : mSpine.getSpineReferences()) {
            if (spineReference.getResourceId().equals(resourceId)) {
                turnToPage(page);
                break;
            }
            page++;
        }
    }

    private void turnToPage(int page) {
        // The same page does nothing; direction picks the slide animation, and the new page opens
        // at its start.
        if (page > mCurrentPage) {
            setCurrentPage(page);
            reloadFragment(R.anim.slide_in_right, R.anim.slide_out_left, 0);
        } else if (page < mCurrentPage) {
            setCurrentPage(page);
            reloadFragment(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right, 0);
        }
    }

    private void setCurrentPage(int page) {
        // Records both the page being left and the target, skipping either when it already ends
        // the list. History [0] at page 0 going to 5 gives [0,5] and position 1; after turning to
        // 6 and jumping to 2 it gives [0,5,6,2] and position 3. The int operand unboxes the
        // Integer, so the comparisons are numeric.
        if (sharedHistoryManager != null && mNavHistory != null) {
            /*
             * when history is not equal to current page
             * then add it to history.
             */
            if (mNavHistory.get(mNavHistory.size() - 1) != mCurrentPage) {
                mNavHistory.add(mCurrentPage);
                sharedHistoryManager.setNavigationHistory(mMyBookId, mNavHistory);
            }

            /*
             * add the target page and move the history position to it.
             */
            if (mNavHistory.get(mNavHistory.size() - 1) != page) {
                mNavHistory.add(page);
                sharedHistoryManager.setNavigationHistory(mMyBookId, mNavHistory);
                sharedHistoryManager.setHistoryPosition(mMyBookId, mNavHistory.size() - 1);
            }
            mCurrentPage = page;
        }
    }

    private void changeFontSize(final int fontSize) {
        // Saves the font size to the display preferences, then reloads at scroll 0.
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(EpubReaderActivity.DISPLAY_SETTING_PREF,
                Context.MODE_PRIVATE).edit();
        editor.putInt(EpubReaderActivity.FONT_SIZE, fontSize);
        editor.commit();
        reloadFragment(android.R.anim.fade_in, android.R.anim.fade_out, 0);
    }

    @Override
    public void onPageChange(EpubReaderActivity activity, int page, boolean shouldSaveHistory) {
        // The page already shown needs no reload.
        if (page == mCurrentPage) {
            return;
        }
        /*
         * do not save history when press himself
         */
        if (!shouldSaveHistory) {
            // Moves without adding anything to the navigation history.
            mCurrentPage = page;
        } else {
            setCurrentPage(page);
        }
        reloadFragment(android.R.anim.fade_in, android.R.anim.fade_out, 0);
    }

    @Override
    public void onMotionEventDispatch(EpubReaderActivity activity, MotionEvent ev) {
        // Forwards touch events the activity hands over to the web view.
        epubWebView.dispatchTouchEvent(ev);
    }

}
