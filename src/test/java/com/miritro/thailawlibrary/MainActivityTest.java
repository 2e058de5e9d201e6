/*
 * Checks that MainActivity opens with exactly five action-bar tabs and that selecting each tab
 * visibly puts the expected fragment class into the content area. It also checks that returning to
 * the first tab brings back the very same fragment instance, not a new one.
 */
package com.miritro.thailawlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFiveTabsEachShowingItsFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(5, actionBar.getTabCount());
        Class<?>[] fragments = { MyBookList.class, BookStoreCategory.class, Vote.class, Feedback.class, Forum.class };
        Fragment first = null;
        for (int i = 0; i < fragments.length; i++) {
            actionBar.selectTab(actionBar.getTabAt(i));
            // Fragment transactions committed on tab selection stay pending until executed;
            // running them here lets the lookup below see the fragment for the tab just chosen.
            activity.getSupportFragmentManager().executePendingTransactions();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertTrue(fragments[i].isInstance(shown));
            assertTrue(shown.isVisible());
            if (i == 0) {
                first = shown;
            }
        }
        actionBar.selectTab(actionBar.getTabAt(0));
        activity.getSupportFragmentManager().executePendingTransactions();
        // assertSame compares identity, so a recreated MyBookList would fail here even though its
        // class matches.
        assertSame(first, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertTrue(first.isVisible());
    }
}
