/*
 * Shows one EPUB book. On a fresh start it unzips the file on one thread, and when that finishes
 * it parses the book with epublib on a second thread. Back through the handler, it then appends
 * font rules to the unzipped stylesheet, adds the reader fragment and sizes the page seek bar to
 * the spine. The parsed Book is retained across configuration recreates and handed to the reader
 * fragment through the data-source callback, and fragments the FragmentManager restores are
 * rewired in onAttachFragment. Pausing drops unfinished unzip or parse work and resuming starts it
 * again. Taps, the seek bar and the history arrows reach the reader fragment only through the
 * page-change and motion-dispatch listeners it registers here.
 */
package com.miritro.thailawlibrary.epubreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.inject.Inject;
import com.miritro.thailawlibrary.MyBookList;
import com.miritro.thailawlibrary.R;
import com.miritro.thailawlibrary.helper.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Implements the callbacks of the unzip runnable, the reader fragment, the pager, the history
 * manager and the seek bar; each is wired in onCreate, onAttachFragment or
 * createEpubReaderFragment.
 */
@ContentView(R.layout.epubreader)
public class EpubReaderActivity extends RoboSherlockFragmentActivity
implements OnUnzipFileFinishListener, EpubReaderFragment.EpubBookDataSource, EpubReaderFragment.OnBackgroundColorChangeListener, HorizontalScrollPager.OnTapListener, NavigationHistoryManager.OnNavigationHistoryChangeListener, EpubReaderFragment.OnFragmentCreateListner, SeekBar.OnSeekBarChangeListener, EpubReaderFragment.OnLoadLinkListener {
	public static final String EPUB_READER_FRAGMENT_TAG = "EPUB_READER_FRAGMENT_TAG";
	
	public static final String DISPLAY_SETTING_PREF = "DISPLAY_SETTING_PREF";
	public static final String THEME = "THEME";
	public static final String FONT_SIZE = "FONT_SIZE";
	
	private static final String TAG = "EpubReaderActivity";
	
	/**
	 * Carries the parse result, the open-error dialog and the delayed edge-tap actions through its
	 * looper, since those steps touch views.
	 */
	@Inject
	private Handler mHandler;
	
	/**
	 * Page history kept per book and looked up by mMyBookId; its change callback refreshes the
	 * arrow buttons.
	 */
	@Inject
	private NavigationHistoryManager sharedHistoryManager;
	
	@InjectView(R.id.epub_fragment)
	private View mFrame;
	
	@InjectView(R.id.spinner) 
	private ProgressBar mSpinner;
	
	@InjectExtra(MyBookList.EPUB_FILE_PATH)
	private String mEpubFilePath;
	private String mEpubFileName;
	private File mUnzipPath;
	
	@InjectExtra(MyBookList.EPUB_TITLE)
	private String mEpubTitle;
	
	@InjectExtra(MyBookList.MY_BOOK_ID)
	private int mMyBookId;
	
	/**
	 * True from the start of the unzip until its finish callback runs or onPause abandons it.
	 */
	private boolean isUncompressing = false;
	/**
	 * True from the start of parsing until the posted result runs, so onResume and
	 * onConfigurationChanged can tell that the book is not ready yet.
	 */
	private boolean isLoadingBook = false;
	/**
	 * The current parse thread. stopThread nulls it so that a thread still running sees it is no
	 * longer current and posts no result.
	 */
	private volatile Thread mThread;
	private Book mEpubBook;
	private UnzipFileRunnable mUnzipFileRunnable;

	private OnPageChangeListener onPageChangeListener;
	private OnMotionEventDispatchListener onMotionEventDispatchListener;
	
	@InjectView(R.id.imgArrowLeft)
	private ImageView imgArrowLeft;
	
	@InjectView(R.id.imgArrowRight)
	private ImageView imgArrowRight;
	
	@InjectView(R.id.seekBar)
	private SeekBar mSeekBar;
	
	@InjectView(R.id.adView)
    private AdView adView;
	
	/* mark for use in progress changed, if user touch seekbar thumb then he will change a page when finis touching not every time when change progess. */
	private boolean mTouchSeekBar;
	
	@InjectView(R.id.txtPageTitle)
	private TextView txtPageTitle;
	
	@InjectView(R.id.layoutBgBottom)
	private View mLayoutBgBottom;
	
	public EpubReaderActivity() {
		
	}
	
	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}
	
	public void setOnMotionEventDispatchListener(OnMotionEventDispatchListener onMotionEventDispatchListener) {
		this.onMotionEventDispatchListener = onMotionEventDispatchListener;
	}
	
	/**
	 * Filled once the book is known and used by onProgressChanged to find the chapter title for a
	 * seek bar position.
	 */
	private ArrayList<Pair<TOCReference, Integer>> mFlattenedTOCReferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Null on a fresh start. After a configuration recreate this is the Book returned by
		// onRetainCustomNonConfigurationInstance, so it is not parsed again. It is read before
		// super.onCreate, which restores the reader fragment that asks for it.
		mEpubBook = (Book)getLastCustomNonConfigurationInstance();
		// Without a retained Book, as after the process was killed, no fragment is restored: the
		// book is opened again below.
		if(mEpubBook == null && savedInstanceState != null)
			savedInstanceState.remove("android:support:fragments");
		super.onCreate(savedInstanceState);
		sharedHistoryManager.setOnNavigationHistoryChangeListener(this);
		updateNavigationButtons();
		mFlattenedTOCReferences = new ArrayList<Pair<TOCReference,Integer>>();
		mUnzipPath = new File(FileUtilities.getUnzipPath(mEpubFilePath));
		// Unzip and parse unless a Book was retained. Then the FragmentManager restores the reader
		// fragment, so the spinner is just hidden, and the seek bar and titles are set again.
		if(mEpubBook == null) {
			mUnzipFileRunnable = new UnzipFileRunnable(mUnzipPath.toString(), mEpubFilePath);
			mUnzipFileRunnable.setOnUnzipFileFinishListener(this);
			isUncompressing = true;
			new Thread(mUnzipFileRunnable).start();
		}
		else {
			mSpinner.setVisibility(View.GONE);
			mEpubFileName = new File(mEpubFilePath).getName();
			((EpubReaderFragment) getSupportFragmentManager().findFragmentByTag(EPUB_READER_FRAGMENT_TAG)).setOnFragmentCreateListner(this);
			// Uses the same inclusive maximum as after a fresh parse.
			mSeekBar.setMax(mEpubBook.getSpine().getSpineReferences().size() - 1);
			TableOfContentsFragment.flattenTableOfContents(mEpubBook.getTableOfContents().getTocReferences(), 0, mFlattenedTOCReferences);
		}
		
		mSeekBar.setOnSeekBarChangeListener(this);	
		// Each direction's next focus is the seek bar itself, so D-pad presses keep focus on it.
		mSeekBar.requestFocus();
		mSeekBar.setNextFocusDownId(R.id.seekBar);
		mSeekBar.setNextFocusLeftId(R.id.seekBar);
		mSeekBar.setNextFocusRightId(R.id.seekBar);
		mSeekBar.setNextFocusUpId(R.id.seekBar);
		txtPageTitle.setVisibility(View.GONE);
		
		 // Initiate a generic request to load it with an ad
	    AdRequest request = new AdRequest();
	    adView.loadAd(request);
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// A fragment restored on recreate gets the book and listeners that it was first given,
		// before its onCreate asks for them. Its create listener waits for this activity's views.
		if(fragment instanceof EpubReaderFragment) {
			EpubReaderFragment reader = (EpubReaderFragment) fragment;
			reader.setDataSource(this);
			reader.setOnBackgroundColorChangeListener(this);
			reader.setOnLoadLinkListener(this);
			setOnPageChangeListener(reader);
			setOnMotionEventDispatchListener(reader);
		}
		else if(fragment instanceof TableOfContentsFragment || fragment instanceof MatraSearchFragment) {
			// The contents and search fragments are wired to the reader fragment rather than to
			// this activity, so they rely on it already being attached under the tag.
			EpubReaderFragment reader = (EpubReaderFragment) getSupportFragmentManager().findFragmentByTag(EPUB_READER_FRAGMENT_TAG);
			if(fragment instanceof TableOfContentsFragment) {
				((TableOfContentsFragment) fragment).setDataSource(reader);
				((TableOfContentsFragment) fragment).setOnReferenceSelectListener(reader);
			}
			else {
				((MatraSearchFragment) fragment).setDataSource(reader);
				((MatraSearchFragment) fragment).setOnMatraSearchItemClickListener(reader);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Null if parsing has not finished, in which case the next onCreate unzips and parses
		// again.
		return mEpubBook;
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the thread first means a parse that ends after destroy posts no result.
		stopThread();
		setOnPageChangeListener(null);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_box));
	}
	
	@Override
    public void onUnzipFileFinish(UnzipFileRunnable unzipFileRunnable, String unzipPath) {
	    isUncompressing  = false;
	    // The file name is the last path segment: "/sdcard/books/law.epub" gives "law.epub".
	    String[] splitedPath = mEpubFilePath.split("/");
	    mEpubFileName = splitedPath[splitedPath.length-1];
	    
	    startThread(unzipPath, mEpubFileName);
    }
	
	private synchronized void stopThread() {
		if(mThread != null) {
			// The field is cleared before the interrupt, and that cleared field is what makes the
			// worker's identity check fail.
			Thread thread = mThread;
			mThread = null;
			thread.interrupt();
		}
	}
	
	private synchronized void startThread(final String unzipPath, final String epubFileName) { 
		// Does nothing while a parse thread is current, so a repeated finish callback starts no
		// second parse.
		if(mThread == null) {
			mThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						isLoadingBook = true;
						// openFileInput opens a file by name in the app's private files directory,
						// so the book is read from there by file name and not from mEpubFilePath.
						InputStream in = new BufferedInputStream(openFileInput(epubFileName));
						try {
							mEpubBook = new EpubReader().readEpub(in);
						} finally {
							in.close();
						}
		            } catch (FileNotFoundException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
					
					// Only the thread that is still current hands its Book to the UI.
					if(Thread.currentThread() == mThread) {
						if(mEpubBook != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									isLoadingBook = false;
									// The font rules are appended before the fragment is created,
									// so its pages load with a stylesheet that already holds them.
									addFontStyle(unzipPath);
									createEpubReaderFragment(unzipPath, epubFileName);
									mSpinner.setVisibility(View.GONE);
									
									// Progress is a spine index. The maximum is inclusive, so with
									// 10 spine items it is 9, the last index, and progress runs 0..9.
									mSeekBar.setMax(mEpubBook.getSpine().getSpineReferences().size() - 1);
									
									// Flattened now so the seek bar can map positions to chapter
									// titles.
									TableOfContentsFragment.flattenTableOfContents(mEpubBook.getTableOfContents().getTocReferences(), 0, mFlattenedTOCReferences);
								}
							});
						}
					}
					
					// When parsing produced no Book, as when the file is missing or unreadable,
					// the error dialog is posted.
					if(mEpubBook == null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								handleOpenBookError();
							}
						});
					}
				}
			});
			
			mThread.start();
		}
	}
	
	private void handleOpenBookError() {
		// The dialog cannot be cancelled, so Close, which finishes the activity, is the only way
		// out.
		new AlertDialog.Builder(EpubReaderActivity.this)
		.setTitle(R.string.cannot_open_book)
		.setMessage(R.string.open_book_error_message)
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Appends font-face rules to the book's fixed.css. If the file is missing or unreadable, the
	 * IOException is logged and nothing is appended.
	 */
	private void addFontStyle(String unzipPath) {
		File file;
		FileWriter fw = null;
		try{
			file = new File(unzipPath+"/OEBPS/Styles", "fixed.css");
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder builder = new StringBuilder();
			while((line = br.readLine()) != null) {
				builder.append(line);
			}
			br.close();
			
			// Any @font-face already in the file skips the append, so opening the same unzipped
			// book again does not add the rules twice.
			if(!builder.toString().contains("@font-face")) {
				
				// open file for append
				fw = new FileWriter(file, true);

				// API level 15 and above get the SVG asset fonts; lower levels get the TrueType
				// ones.
				if (Build.VERSION.SDK_INT >= 15) {
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabun.svg#THSarabunPSK') format('svg'); font-weight: normal; font-style: normal;}\n");
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabunBold.svg#THSarabunPSK-Bold') format('svg'); font-weight: bold;}\n");
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabunItalic.svg#THSarabunPSK-Italic') format('svg'); font-style: italic, oblique;}\n");
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabunBoldItalic.svg#THSarabunPSK-BoldItalic') format('svg'); font-weight: bold; font-style: italic, oblique;}\n");
				}
				else  {
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabun.ttf') format('truetype'); font-weight: normal; font-style: normal;}\n");
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabunBold.ttf') format('truetype'); font-weight: bold;}\n");
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabunItalic.ttf') format('truetype'); font-style: italic, oblique;}\n");
					fw.write("\n@font-face { font-family: 'TH SarabunPSK'; src: url('file:///android_asset/fonts/THSarabunBoldItalic.ttf') format('truetype'); font-weight: bold; font-style: italic, oblique;}\n");
				}
			}

		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void createEpubReaderFragment(final String unzipPath, final String epubFileName) {
		// add epub reader fragment
		FragmentTransaction xact = getSupportFragmentManager().beginTransaction();
		Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(EPUB_READER_FRAGMENT_TAG);
		// The saved page is keyed by the file name, so each book resumes at its own page and
		// starts at 0 if none was saved.
		int savedCurrentPage = getPreferences(MODE_PRIVATE).getInt(EpubReaderFragment.CURRENT_PAGE_KEY+epubFileName, 0);
		
		EpubReaderFragment fragment = EpubReaderFragment.newInstance(epubFileName, unzipPath, savedCurrentPage, 0, mEpubTitle, mMyBookId);
		fragment.setDataSource(EpubReaderActivity.this);
		fragment.setOnBackgroundColorChangeListener(EpubReaderActivity.this);
		fragment.setOnFragmentCreateListner(EpubReaderActivity.this);
		fragment.setOnLoadLinkListener(EpubReaderActivity.this);
		
		setOnPageChangeListener(fragment);
		setOnMotionEventDispatchListener(fragment);

		// The first open adds the fragment; a rebuild, as after a configuration change, replaces
		// it with a fade.
		if(prevFragment == null) {	
			Log.d("EpubReadActivity", "add new fragment");
			xact.add(R.id.epub_fragment, fragment, EPUB_READER_FRAGMENT_TAG);
		}
		else {
			Log.d("EpubReadActivity", "replace new fragment");
			xact.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			xact.replace(R.id.epub_fragment, fragment, EPUB_READER_FRAGMENT_TAG);
			xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		xact.commit();
	}



	@Override
	protected void onPause() {
		// While the unzip is still running, its finish callback is detached so parsing does not
		// start while paused; onResume starts both again. The container.xml is also deleted from
		// the partial output.
		if(isUncompressing) {
			mUnzipFileRunnable.setOnUnzipFileFinishListener(null);
			new File(mUnzipPath.toString(), "META-INF/container.xml").delete();
			isUncompressing = false;
		}
		// Drops a parse in progress; onResume starts it again through the unzip runnable.
		stopThread();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the unzip and parse again when onPause dropped them before the book opened.
		if(mUnzipFileRunnable != null && !isUncompressing && mThread == null && (mEpubBook == null || isLoadingBook)) {
			isUncompressing = true;
			mUnzipFileRunnable.setOnUnzipFileFinishListener(this);
			new Thread(mUnzipFileRunnable).start();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Home finishes the activity and still falls through to super, while the note item is
		// consumed here.
		case android.R.id.home:
			finish();
			break;
			
		case EpubReaderFragment.MENU_ITEM_READ_NOTE:
			showNoteList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showNoteList() {
		Toast.makeText(this, "Notes", Toast.LENGTH_SHORT).show();
		// The note list is opened for this book's id.
		Intent intent = new Intent(this, NoteListActivity.class);
		intent.putExtra(NoteListActivity.MY_BOOK_ID_KEY, mMyBookId);
		startActivity(intent);
	}

	@Override
	public Book book(EpubReaderFragment epubReaderFragment) {
		// Serves the reader fragment's data-source request; null until parsing has finished.
		return mEpubBook;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the reader fragment for the new configuration, but not before the book is read.
		if(!isLoadingBook && mEpubBook != null)
			createEpubReaderFragment(mUnzipPath.toString(), mEpubFileName);
	    
    }

	@Override
    public void onBackgroundColorChange(int colorResId) {
		// Passes the value straight to setBackgroundColor, so the container around the reader gets
		// the color the fragment reports.
		mFrame.setBackgroundColor(colorResId);
    }

	@Override
    public void onTap(HorizontalScrollPager sender, float x, float y) {
		// The outer quarters turn pages and the middle toggles the menu: with width 800, x below
		// 200 or above 600 is an edge tap.
		int width = getResources().getDisplayMetrics().widthPixels;
		if (x < width / 4 || x > width * 3 / 4) handleTapAtEdage(x); else toggleMenu();
	}
	
	/* to ensure that load link action has priority in tapping.*/
	private boolean isLoadedLink;
	/*
	 * x = tap pixel x.
	 */
	private void handleTapAtEdage(final float x) {
		// Cleared before each edge tap; a link loaded within the next 250 ms sets it and cancels
		// the page turn.
		isLoadedLink = false;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int width = displaymetrics.widthPixels;
		
		if(x < width / 4) {
			// The delay gives the fragment time to report a link tap before the page turns.
			mHandler.postDelayed(new Runnable() {
			    public void run() {
			    	if(!isLoadedLink) {
			    		Log.d(TAG, "turn back");
					    // A rightward swipe from the left edge turns back a page.
					    dispatchRightSwipe(x);
			    	}
			    }
			 }, 250);
		    
		}
		else if(x > width*3 / 4) {
			mHandler.postDelayed(new Runnable() {
			    public void run() {
			    	if(!isLoadedLink) {
			    		Log.d(TAG, "turn next");
			    		// A leftward swipe from the right edge turns to the next page.
			    		dispatchLeftSwipe(x);
			    	}
			    }
			 }, 250);
		}
	}

	private void toggleMenu() {
		if(getSupportActionBar().isShowing()) {
			// When hiding, the bottom bar fades out over 250 ms and is made invisible only when
			// the animation ends, so the fade stays visible.
			getSupportActionBar().hide();
			
			Animation hideTitle = new AlphaAnimation(1.00f, 0.00f);
			hideTitle.setInterpolator(new AccelerateInterpolator());
			hideTitle.setDuration(250);
			
			hideTitle.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mLayoutBgBottom.setVisibility(View.INVISIBLE);
					txtPageTitle.setVisibility(View.GONE);
				}
				
			});
			mLayoutBgBottom.startAnimation(hideTitle);
		}
		else {	
			// When showing, the bar is made visible first so the fade-in can be seen.
			mLayoutBgBottom.setVisibility(View.VISIBLE);
			getSupportActionBar().show();
			
			
			Animation showTitle = new AlphaAnimation(0.00f, 1.00f);
			showTitle.setInterpolator(new DecelerateInterpolator());
			showTitle.setDuration(250);
			mLayoutBgBottom.startAnimation(showTitle);
		}
	}
	
	/**
	 * Builds a synthetic drag for the reader: ACTION_DOWN at curX, then ACTION_UP 300 pixels to
	 * the right, both at y 0 with the current uptime.
	 */
	protected void dispatchRightSwipe(float curX)
	{
		if(onMotionEventDispatchListener != null) {
			onMotionEventDispatchListener.onMotionEventDispatch(
					EpubReaderActivity.this, 
					MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 
							curX, 0, 0));
			onMotionEventDispatchListener.onMotionEventDispatch(
					EpubReaderActivity.this, 
					MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 
							curX+300, 0, 0));
		}
	}
	
	/**
	 * Same as dispatchRightSwipe, but the ACTION_UP lands 300 pixels to the left.
	 */
	protected void dispatchLeftSwipe(float curX)
	{
		if(onMotionEventDispatchListener != null) {
			onMotionEventDispatchListener.onMotionEventDispatch(
					EpubReaderActivity.this, 
					MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 
							curX, 0, 0));
			onMotionEventDispatchListener.onMotionEventDispatch(
					EpubReaderActivity.this, 
					MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 
							curX-300, 0, 0));
		}
	}
	
	public void back(View v) {
		if(onPageChangeListener != null) {
			int currentHistoryPos = sharedHistoryManager.getHistoryPosition(mMyBookId);
			ArrayList<Integer> navigationHistory = sharedHistoryManager.getNavigationHistory(mMyBookId);
			// Steps one entry back in the book's history: with history [3, 7, 12] at position 2,
			// this opens page 7 and sets the position to 1. History moves pass false, while seek
			// bar moves pass true.
			if(navigationHistory.size() > 0 && currentHistoryPos - 1 >= 0) {
				int page = navigationHistory.get(currentHistoryPos-1);
				sharedHistoryManager.setHistoryPosition(mMyBookId, currentHistoryPos-1);
				onPageChangeListener.onPageChange(EpubReaderActivity.this, page, false);
			}
		}
	}
	
	public void forward(View v) {
		if(onPageChangeListener != null) {
			int currentHistoryPos = sharedHistoryManager.getHistoryPosition(mMyBookId);
			ArrayList<Integer> navigationHistory = sharedHistoryManager.getNavigationHistory(mMyBookId);
			// Steps one entry forward, but only while a later entry exists: at position 1 of [3,
			// 7, 12] it opens page 12.
			if(navigationHistory.size() > 0 && currentHistoryPos + 1 <= navigationHistory.size()-1) {
				int page = navigationHistory.get(currentHistoryPos+1);
				sharedHistoryManager.setHistoryPosition(mMyBookId, currentHistoryPos+1);
				onPageChangeListener.onPageChange(EpubReaderActivity.this, page, false);
			}
		}
	}
	
	private void updateNavigationButtons() {
		int currentHistoryPos = sharedHistoryManager.getHistoryPosition(mMyBookId);
		int size = sharedHistoryManager.getNavigationHistory(mMyBookId).size();
		
		// With fewer than two entries there is nowhere to go. Otherwise position 0 shows only the
		// forward arrow, the last position shows only the back arrow, and any position between
		// shows both.
		if(size < 2) {
			imgArrowLeft.setVisibility(View.GONE);
			imgArrowRight.setVisibility(View.GONE);
		}
		else if(currentHistoryPos == 0) {
			imgArrowLeft.setVisibility(View.GONE);
			imgArrowRight.setVisibility(View.VISIBLE);
		}
		else if( currentHistoryPos >= size-1) {
			imgArrowLeft.setVisibility(View.VISIBLE);
			imgArrowRight.setVisibility(View.GONE);
		}
		else {
			imgArrowLeft.setVisibility(View.VISIBLE);
			imgArrowRight.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public void onNavigationHistoryChange(NavigationHistoryManager navigationHistoryManager) {
	    updateNavigationButtons();
	    Log.d("EpubReaderActivity", "onNavigationHistoryChange: "+navigationHistoryManager.getNavigationHistory(mMyBookId).size());
    }

	@Override
    public void onFragmentCreate(Fragment fragment, int currentPage) {
		Log.d("EpubReaderActivity", "onFragmentCreate");
		txtPageTitle.setVisibility(View.GONE);
		// Progress set from code arrives in onProgressChanged with fromUser false, so syncing to
		// the fragment's page causes no page change in return.
		mSeekBar.setProgress(currentPage);
    }

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user changes look up a chapter: the first flattened TOC entry whose resource id
		// matches the spine item at this index supplies the title.
		if(fromUser) {
			Iterator<Pair<TOCReference, Integer>> iterator = mFlattenedTOCReferences.iterator();
			
			while(iterator.hasNext()) {
				Pair<TOCReference, Integer> pair = iterator.next();
				
				if(progress < mEpubBook.getSpine().getSpineReferences().size() && pair.first.getResourceId() == mEpubBook.getSpine().getSpineReferences().get(progress).getResource().getId()) {
					// The title is cut at the first "[": "Part 1 [A]" shows "Part 1 ".
					txtPageTitle.setText(pair.first.getTitle().split("\\[")[0]);
					// During a touch drag only the title changes and the page turns in
					// onStopTrackingTouch; other user changes, such as key presses, turn the page
					// at once.
					if(!mTouchSeekBar && onPageChangeListener != null)
						onPageChangeListener.onPageChange(EpubReaderActivity.this, progress,true);
					break;
				}
				
			}
		}
		else
			Log.d("EpubReaderActivity","onProgressChanged not from user");
    }

	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {
		// The page title is shown only while the thumb is held.
		mTouchSeekBar = true;
		txtPageTitle.setVisibility(View.VISIBLE);
    }

	@Override
    public void onStopTrackingTouch(SeekBar seekBar) {
		mTouchSeekBar = false;
		txtPageTitle.setVisibility(View.GONE);
		// Releasing the thumb opens the page at the final progress.
		if(onPageChangeListener != null)
			onPageChangeListener.onPageChange(EpubReaderActivity.this, seekBar.getProgress(), true);
    }
	
	@Override
    public void onLoadLink(Fragment fragment, String pageHref) {
	    // Blocks any edge-tap page turn still waiting in its 250 ms delay.
	    isLoadedLink = true;
	    Log.d("EpubReaderActivity", "onLoadLink");
    }
	
}
