/*
 * Builds five action bar tabs in onCreate. Each tab's TabListener keeps a single fragment
 * instance. On first selection the fragment is added to the content view; after that it is only
 * detached and attached again. A receiver for DISPLAY_MESSAGE_ACTION is registered in onCreate and
 * unregistered in onDestroy. A push registration is requested only when none is stored in the
 * preferences that GCMIntentService writes.
 */
package com.miritro.thailawlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.android.gcm.GCMRegistrar;

/**
 * The start: one action bar tab for each part of the app. A tab's fragment is added once and then
 * only attached and detached, so it stays attached to this activity while other tabs show. It also
 * asks for a push registration when there is none, and shows push messages while it runs.
 */
public class MainActivity extends RoboSherlockFragmentActivity {

    /**
     * Shows the broadcast's EXTRA_MESSAGE as a long toast.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra(GCMUtilities.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The order of these calls sets the tab indices; the store tab is index 1.
        addTab(actionBar, R.string.tab_my_books, new MyBookList());
        addTab(actionBar, R.string.tab_book_store, new BookStoreCategory());
        addTab(actionBar, R.string.tab_vote, new Vote());
        addTab(actionBar, R.string.tab_feedback, new Feedback());
        addTab(actionBar, R.string.tab_forum, new Forum());

        IntentFilter filter = new IntentFilter(GCMUtilities.DISPLAY_MESSAGE_ACTION);
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits this receiver to broadcasts sent
        // from inside the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, filter);
        }
        // Stays skipped once GCMIntentService.onRegistered has stored an id. Runs again after
        // onUnregistered removes it.
        if (getSharedPreferences(GCMUtilities.SHARED_PREF, MODE_PRIVATE).getString(GCMUtilities.REGISTRATION_ID, null) == null) {
            GCMRegistrar.register(this, GCMUtilities.SENDER_ID);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate. The receiver lives exactly as long as the
        // activity.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void addTab(ActionBar actionBar, int title, Fragment fragment) {
        // The tab's text is also used as the fragment tag.
        actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new TabListener(fragment, getString(title))));
    }

    private static class TabListener implements ActionBar.TabListener {
        private final Fragment mFragment;
        private final String mTag;

        TabListener(Fragment fragment, String tag) {
            this.mFragment = fragment;
            this.mTag = tag;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The first selection finds the fragment not detached (it was never added), so it is
            // added with its tag. Later selections find it detached by onTabUnselected and attach
            // it again, so its state is kept.
            if (mFragment.isDetached()) {
                ft.attach(mFragment);
            } else {
                ft.add(android.R.id.content, mFragment, mTag);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.detach(mFragment);
        }

        /**
         * Reselecting the visible tab does nothing.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
