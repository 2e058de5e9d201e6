/*
 * Turns finger swipes on an EpubWebView into whole-column page snaps. The WebView scrolls freely
 * while the finger moves. On release, onTouch decides whether to move one column, report a tap or
 * ask a listener to turn to another chapter, then animates the scroll to the chosen column with a
 * Scroller driven by a self-reposting Runnable. mCurrentSegment is the column index from which
 * every snap target is computed.
 */
package com.miritro.thailawlibrary.epubreader;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.Scroller;

public class HorizontalScrollPager implements View.OnTouchListener {

	private EpubWebView mWebView;
	private int mCurrentSegment;
	private Scroller mScroller;
	private Runnable mTask;
	private int mColumnWidth;
	private float startPoint = 0;
	private int startScrollX = 0;
	private OnTurnPageNeedListener onTurnPageNeedListener;
	private OnTapListener onTapListener;

	public interface OnTapListener {
		void onTap(HorizontalScrollPager horizontalScrollPager, float startX,
				float startY);
	}

	public interface OnTurnPageNeedListener {
		void onTurnNext(HorizontalScrollPager horizontalScrollPager,
				int lastScrollPosition);

		void onTurnBack(HorizontalScrollPager horizontalScrollPager,
				int lastScrollPosition);
	}

	public HorizontalScrollPager(final WebView webView, int columnWidth,
			int currentSegment) {
		// Column index; the snap target is mCurrentSegment times mColumnWidth.
		this.mCurrentSegment = currentSegment;
		mWebView = (EpubWebView) webView;

		this.mColumnWidth = columnWidth;

		// A tension of 0 gives an ease-out curve with no overshoot.
		mScroller = new Scroller(mWebView.getContext(),
				new OvershootInterpolator(0));

		// Advances the animation one step per post and reposts itself until the Scroller reports
		// it has finished.
		mTask = new Runnable() {
			public void run() {
				mScroller.computeScrollOffset();
				mWebView.scrollTo(mScroller.getCurrX(), 0);

				Log.d("Runnable", mScroller.getCurrX() + "");
				if (!mScroller.isFinished()) {
					mWebView.post(this);
				}
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch event stops any running snap animation so it does not fight the finger.
		mScroller.forceFinished(true);
		mWebView.removeCallbacks(mTask);

		boolean swipeLeft = false, swipeRight = false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("HorizontalScrollPager", startScrollX + ":"
					+ mWebView.getScrollX());
			if (startPoint - event.getX() > 0) {
				swipeLeft = true;
				Log.d("HorizontalScrollPager", "swipeLeft");
			} else if (startPoint - event.getX() < 0) {
				swipeRight = true;
				Log.d("HorizontalScrollPager", "swipeRight");
			}
			float swipeDistance = Math.abs(startPoint - event.getX());
			float scrollDistance = Math.abs(startScrollX
					- mWebView.getScrollX());
			Log.d("HorizontalScrollPager", "swipeDistance = " + swipeDistance);
			Log.d("HorizontalScrollPager", "scrollDistance = " + scrollDistance);
			// Defaults to snapping back to the current column.
			int lastScrollX = mCurrentSegment * mColumnWidth;
			
			// No finger movement and no scroll count as a tap; returning false lets the WebView
			// also handle the release.
			if (swipeDistance == 0 && scrollDistance == 0) {
				if (onTapListener != null) {
					onTapListener.onTap(this, event.getX(), event.getY());
				}
				return false;
			}
			
			// Moving a column needs a swipe longer than a third of the column width and more than
			// 50 px of actual scroll; e.g. with width 600, a 250 px leftward swipe that scrolled
			// 240 px advances one column.
			if (swipeLeft && swipeDistance > mColumnWidth / 3
					&& scrollDistance > 50) {
				mCurrentSegment++;
				Log.d("HorizontalScrollPager", "mCurrentSegment = "
						+ mCurrentSegment);
				lastScrollX = mCurrentSegment * mColumnWidth;

			} else if (swipeRight && swipeDistance > mColumnWidth / 3
					&& scrollDistance > 50) {
				mCurrentSegment--;
				Log.d("HorizontalScrollPager", "mCurrentSegment = "
						+ mCurrentSegment);
				lastScrollX = mCurrentSegment * mColumnWidth;

			}
			
			if (lastScrollX < 0) {
				lastScrollX = 0;
			}
			// A swipe longer than a quarter of the column width that scrolled 50 px or less means
			// the content did not move, so the listener is asked to turn to the next or previous
			// page.
			if (swipeRight && swipeDistance > mColumnWidth / 4 && scrollDistance <= 50) {
				notifyTurnBack(lastScrollX);
			} else if (swipeLeft && swipeDistance > mColumnWidth / 4 && scrollDistance <= 50) {
				notifyTurnNext(lastScrollX);
			}

			// Snaps from the current offset to lastScrollX over the system medium animation time;
			// returning true consumes the release.
			int duration = mWebView
					.getContext()
					.getResources()
					.getInteger(android.R.integer.config_mediumAnimTime);
			mScroller.startScroll(mWebView.getScrollX(), 0, lastScrollX
					- mWebView.getScrollX(), 0, duration);
			mWebView.post(mTask);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Records the finger and scroll positions at touch-down for the distance checks on
			// release.
			startPoint = event.getX();
			startScrollX = mWebView.getScrollX();
		}
		return false;

	}

	public void setOnTurnPageNeedListener(
			OnTurnPageNeedListener onTurnPageNeedListener) {
		this.onTurnPageNeedListener = onTurnPageNeedListener;
	}

	public void setOnTapListener(OnTapListener onTapListener) {
		this.onTapListener = onTapListener;
	}

	private void notifyTurnNext(int lastScrollX) {
		Log.d("HorizontalScrollPager", "(Next) lastScrollX = " + lastScrollX);
		if (onTurnPageNeedListener != null) {
			onTurnPageNeedListener.onTurnNext(this, lastScrollX);
		}
	}

	private void notifyTurnBack(int lastScrollX) {
		Log.d("HorizontalScrollPager", "(Back) lastScrollX = " + lastScrollX);
		if (onTurnPageNeedListener != null) {
			onTurnPageNeedListener.onTurnBack(this, lastScrollX);
		}
	}
}
