/*
 * Shows one EPUB chapter in a WebView laid out as side-by-side CSS columns, each one view wide, so
 * reading becomes horizontal paging. Setup reads the font size and theme from the display
 * preferences. Once a page finishes loading, a fixed sequence of JavaScript calls injects a
 * bundled script and CSS rules, hides the view and attaches a HorizontalScrollPager as the touch
 * listener. After a short delay it scrolls to the saved offset and shows the view again. Link, tap
 * and page-turn listeners are stored here and read during onPageFinished, so they must be set
 * before the page finishes loading to apply to it.
 */
package com.miritro.thailawlibrary.epubreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miritro.thailawlibrary.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class EpubWebView extends WebView implements View.OnLongClickListener {
	/**
	 * Theme ids stored under the THEME preference; setTheme and init switch on them, and any other
	 * value leaves the colours unchanged.
	 */
	public static final int THEME_BLACK = 1001;
	public static final int THEME_WHITE = 1002;
	public static final int THEME_SEPIA = 1003;
	/**
	 * CSS colour strings injected by setTheme; the sepia pair matches SEPIA_BG and SEPIA_FG below
	 * (F9, EF, D8 are 249, 239, 216).
	 */
	public static final String THEME_BLACK_BG = "#010101";
	public static final String THEME_BLACK_FG = "#FEFEFE";
	public static final String THEME_WHITE_BG = "#FEFEFE";
	public static final String THEME_WHITE_FG = "#010101";
	public static final String THEME_SEPIA_BG = "#F9EFD8";
	public static final String THEME_SEPIA_FG = "#5E4933";
	public static final int SEPIA_BG = Color.rgb(249, 239, 216);
	public static final int SEPIA_FG = Color.rgb(94, 73, 51);
	public static final int LARGEST_FONT_SIZE = 52;
	public static final int LARGE_FONT_SIZE = 43;
	public static final int MEDIUM_FONT_SIZE = 35;
	public static final int SMALL_FONT_SIZE = 29;
	public static final int SMALLEST_FONT_SIZE = 22;
	private HorizontalScrollPager.OnTurnPageNeedListener onTurnPageNeedListener;
	private HorizontalScrollPager.OnTapListener onTapListener;
	private OnLinkClickListener onLinkClickListener;

	/**
	 * Horizontal scroll offset in pixels restored after each load; it is also divided by the
	 * column width to give the pager's starting segment.
	 */
	private int mStartScrollX = 0;


	public interface OnLinkClickListener {
		boolean onLinkClick(WebView webView, String linkUrl);
	}

	public EpubWebView(Context context) {
		super(context);
		init();

	}

	public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
		this.onLinkClickListener = onLinkClickListener;
	}

	public void setStartScrollX(int startScrollX) {
		this.mStartScrollX = startScrollX;
	}

	/**
	 * Sets body colours by running a CSS rule inside the page, so it relies on the page script
	 * injected in onPageFinished; the native background set in init is separate.
	 */
	public void setTheme(int theme) {
		switch (theme) {
		case THEME_BLACK: {
			String themeRule = String
					.format("javascript:addCSSRule('body', 'background-color: %s; color: %s;');",
							THEME_BLACK_BG, THEME_BLACK_FG);
			loadUrl(themeRule);
			break;
		}
		case THEME_WHITE: {
			String themeRule = String
					.format("javascript:addCSSRule('body', 'background-color: %s; color: %s;');",
							THEME_WHITE_BG, THEME_WHITE_FG);
			loadUrl(themeRule);
			break;
		}
		case THEME_SEPIA: {
			String themeRule = String
					.format("javascript:addCSSRule('body', 'background-color: %s; color: %s;');",
							THEME_SEPIA_BG, THEME_SEPIA_FG);
			loadUrl(themeRule);
			break;
		}
		}

	}

	public EpubWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public EpubWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	private void init() {
		// Starts at 100 percent zoom rather than letting the WebView pick its own initial scale.
		setInitialScale(100);
		getSettings().setNeedInitialFocus(false);
		getSettings().setJavaScriptEnabled(true);
		// Default font size comes from the shared display preferences, falling back to
		// MEDIUM_FONT_SIZE (35).
		getSettings().setDefaultFontSize(getContext().getSharedPreferences(EpubReaderActivity.DISPLAY_SETTING_PREF, Context.MODE_PRIVATE).getInt(EpubReaderActivity.FONT_SIZE, MEDIUM_FONT_SIZE));
		setSaveEnabled(true);

		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");

		// ==== Set Theme ====
		final int theme = getContext()
				.getSharedPreferences(EpubReaderActivity.DISPLAY_SETTING_PREF, Context.MODE_PRIVATE).getInt(EpubReaderActivity.THEME, THEME_WHITE);
		// The native background matches the stored theme, so the view has the right colour before
		// the CSS theme is injected on load.
		switch (theme) {
		case THEME_BLACK: {
			setBackgroundColor(Color.BLACK);
			break;
		}
		case THEME_WHITE: {
			setBackgroundColor(Color.WHITE);
			break;
		}
		case THEME_SEPIA: {
			setBackgroundColor(SEPIA_BG);
			break;
		}
		}

		setWebViewClient(new WebViewClient() {

			public void onPageFinished(final WebView webView,
					final String finishedUrl) {

				webView.setEnabled(true);

				// Each call below is a separate javascript: URL run in order, so the bundled
				// script is injected before the addCSSRule calls that follow it.
				final String mySheetStatement = "var mySheet = document.styleSheets[0];";
				webView.loadUrl("javascript:" + mySheetStatement);

				String epubJs = readEpubJsFile(webView.getContext());
				webView.loadUrl("javascript:" + epubJs);

				String bodyRule = "addCSSRule('body', 'padding: 0px; margin-left: 0px;');";
				webView.loadUrl("javascript:" + bodyRule);

				// Fixes the html height to the view height and sets the column width to the view
				// width, so text flows into horizontal pages; e.g. a 720 by 1100 view gets height
				// 1100px and 720px columns with a 20px gap.
				final String columnRule = String
						.format("addCSSRule('html', 'margin: 0px; padding-left: 10px; padding-right: 10px; height: %dpx; -webkit-column-gap: 20px; -webkit-column-width: %dpx;')",
								webView.getMeasuredHeight(),
								webView.getMeasuredWidth());
				webView.loadUrl("javascript:" + columnRule);
				String paragraphRule = "addCSSRule('p', '-webkit-user-select: none; -webkit-touch-callout: none; text-align: left; margin: 0px; padding: 0px;');";
				webView.loadUrl("javascript:" + paragraphRule);

				// Set theme
				setTheme(theme);

				// Hidden until the delayed scroll below, so the page is not shown at its start
				// before jumping to the saved offset.
				setVisibility(View.INVISIBLE);

				// A width of 0 (view not laid out yet) attaches no pager. The start segment uses
				// integer division: offset 1500 with width 720 gives segment 2.
				final int columnWidth = EpubWebView.this.getWidth();
				if (columnWidth > 0) {
					final HorizontalScrollPager horizontalScrollPager = new HorizontalScrollPager(
							EpubWebView.this, columnWidth, mStartScrollX
									/ columnWidth);
					horizontalScrollPager
							.setOnTurnPageNeedListener(onTurnPageNeedListener);
					horizontalScrollPager.setOnTapListener(onTapListener);
					EpubWebView.this
							.setOnTouchListener(horizontalScrollPager);
				}
				EpubWebView.this.setLongClickable(false);

				Log.d("JavaScriptInterface", "columnWidth = " + columnWidth);
				// Runs 100 ms after the JavaScript calls above are queued, then scrolls to the
				// saved offset and makes the view visible again.
				EpubWebView.this.postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.d("EpubWebView", "First scrollTo = " + mStartScrollX);
						EpubWebView.this.scrollTo(mStartScrollX, 0);
						EpubWebView.this.setVisibility(View.VISIBLE);
					}
				}, 100);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String linkUrl) {
				Log.d("EpubWebView", "shouldOverrideUrlLoading : " + linkUrl);
				// A registered listener decides; without one, false lets the WebView load the link
				// itself.
				if (onLinkClickListener != null) {
					return onLinkClickListener.onLinkClick(view, linkUrl);
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Log.d("EpubWebView", "onLoadResource:" + url);
			}
		});
	}

	public void setOnTurnPageNeedListener(
			HorizontalScrollPager.OnTurnPageNeedListener onTurnPageNeedListener) {
		this.onTurnPageNeedListener = onTurnPageNeedListener;
	}

	public void setOnTapListener(HorizontalScrollPager.OnTapListener onTapListener) {
		this.onTapListener = onTapListener;
	}
	
	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	/**
	 * Calls the WebView method emulateShiftHeld by reflection; if the lookup or call throws, it
	 * dispatches a left-shift key-down event to this view instead.
	 */
	public void selectAndCopyText() {
		 try{
		 Method m = WebView.class.getMethod("emulateShiftHeld");
		 m.invoke(this);
		 }catch(Exception e){
		 //fallback
		 KeyEvent shiftPressEvent = new KeyEvent(0,0,
		 KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
		 shiftPressEvent.dispatch(this);
		 }
	}

	class JavaScriptInterface {

		@SuppressWarnings("unused")
		public void getContentWidth(String value) {
			if (value != null) {
				int contentWidth = Integer.parseInt(value);
				Log.d("JavaScriptInterface", "contentWidth: " + contentWidth);
			}
		}
	}

	/**
	 * Reads the raw epub resource line by line and joins the lines with no separator, so the
	 * script is injected as a single line; on IOException whatever was read so far is returned.
	 */
	private String readEpubJsFile(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream sin = context.getResources().openRawResource(
					R.raw.epub);
			BufferedReader br = new BufferedReader(new InputStreamReader(sin));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

}
