package com.miritro.thailawlibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

/**
 * The start: one action bar tab for each part of the app. A tab's fragment is added once and then
 * only attached and detached, so it stays attached to this activity while other tabs show.
 */
public class MainActivity extends RoboSherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(actionBar, R.string.tab_my_books, new MyBookList());
        addTab(actionBar, R.string.tab_book_store, new BookStoreCategory());
        addTab(actionBar, R.string.tab_vote, new Vote());
        addTab(actionBar, R.string.tab_feedback, new Feedback());
        addTab(actionBar, R.string.tab_forum, new Forum());
    }

    private void addTab(ActionBar actionBar, int title, Fragment fragment) {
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

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
