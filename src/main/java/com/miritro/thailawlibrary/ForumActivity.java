/*
 * Shows the forum site in a full-screen WebView with JavaScript on and the action bar hidden, plus
 * a banner ad at the bottom. The WebViewClient intercepts every link: forum-domain links load in
 * the view, others go to an external app, and nothing loads when offline. Page start resets and
 * shows the progress bar, the chrome client advances it, and page finish hides it shortly after. A
 * fresh ad is requested at start and again on each configuration change the activity handles
 * itself.
 */
package com.miritro.thailawlibrary;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.inject.Inject;
import com.miritro.thailawlibrary.helper.ShopServerUtilities;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_forum)
@SuppressLint("SetJavaScriptEnabled")
public class ForumActivity extends RoboSherlockFragmentActivity {
	public static final String TAG = "ForumActivity";
	@InjectView(R.id.webView) private WebView mWebView;
	@InjectView(R.id.progressBar) private ProgressBar mProgressBar;
	@Inject WindowManager mWindowManager;
	private static final String FORUM_URL = "http://www.forum.example/forum";
	private static final String FORUM_DOMAIN = "http://www.forum.example";
	
	@InjectView(R.id.adView)
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSherlock().getActionBar().hide();
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setInitialScale(100);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.requestFocus();
		mWebView.setFocusable(true);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onProgressChanged(WebView view, final int newProgress) {
		    	// newProgress runs from 0 to 100, matching the maximum set in onPageStarted.
		    	mProgressBar.post(new Runnable() {
					
					@Override
					public void run() {
						mProgressBar.setProgress(newProgress);
					}
				});
		    }
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if ( !ShopServerUtilities.isOnline(ForumActivity.this) ) {
					Toast.makeText(ForumActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				} else {
					// Forum pages stay in the web view, other links open in an external app.
					if ( url.startsWith(FORUM_DOMAIN) ) {
	                	view.loadUrl(url);
	                } else {
	                	try {
	                		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                	} catch (ActivityNotFoundException e) {
	                		// No installed app opens this link.
	                		e.printStackTrace();
	                	}
	                }
				}
				
                // Returning true in every branch means the WebView never follows a link on its
                // own; forum pages load only through the explicit loadUrl above.
                return true;
            }
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressBar.setProgress(0);
            	mProgressBar.setMax(100);
            	mProgressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The bar is hidden 100 ms after the page finishes, not immediately.
				mProgressBar.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
					}
				}, 100);
            }
		});
		
		mWebView.loadUrl(FORUM_URL);

		adView.loadAd(new AdRequest());
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// This runs only for changes the activity handles without being recreated, so onCreate
		// does not run again and the ad is requested here instead.
		adView.loadAd(new AdRequest());
	}
	
}
