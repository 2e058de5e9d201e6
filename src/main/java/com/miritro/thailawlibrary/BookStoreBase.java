/*
 * Serves as a base list fragment that refreshes the book catalogue from the server at most once a
 * day unless forced. While the app's shared data fetcher is busy, it shows a progress spinner in
 * the refresh menu item. Creating the options menu triggers a normal refresh, and the refresh item
 * forces one. The fragment registers as the fetcher's listener in onResume and unregisters in
 * onPause, so callbacks reach it only while it is resumed.
 */
package com.miritro.thailawlibrary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.miritro.thailawlibrary.helper.ShopServerUtilities;
import com.miritro.thailawlibrary.helper.TLLDataFetcher;

import java.util.Date;

import javax.inject.Inject;

public class BookStoreBase extends RoboSherlockListFragment implements TLLDataFetcher.OnFetchBooksListener {

    private static final String TIMESTAMP_PREF = "TIMESTAMP_PREF";
    private static final String LAST_REFRESH_TIMESTAMP = "LAST_REFRESH_TIMESTAMP";
    /**
     * 86,400,000 ms, which still fits in int arithmetic before being widened to long.
     */
    private static final long MS_1_DAY = 1 * 24 * 60 * 60 * 1000;

    protected MenuItem refreshMenu;

    @Inject
    protected Application app;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called, and the automatic refresh there
        // would not run.
        setHasOptionsMenu( true );
    }

    protected void refresh(boolean force) {
        if (!ShopServerUtilities.isOnline(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences pref = getActivity().getSharedPreferences(TIMESTAMP_PREF, Context.MODE_PRIVATE);
            boolean expire = false;
            // A refresh is due when forced, when no timestamp exists yet, or when more than a day
            // has passed. For example, last refresh at 10:00:00 and now 10:00:01 the next day
            // gives 86,401,000 > 86,400,000. The new timestamp is saved before any fetch starts,
            // so a fetch that fails still counts as today's refresh.
            if (force || !pref.contains(LAST_REFRESH_TIMESTAMP) || (new Date().getTime() - pref.getLong(LAST_REFRESH_TIMESTAMP, 0)) > MS_1_DAY) {
                expire = true;
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong(LAST_REFRESH_TIMESTAMP, new Date().getTime());
                editor.commit();
            }
            // When a fetch is already running, no second one starts, even though the timestamp
            // above was already updated.
            if (!((TLLApp) app).getDataFetcher().isFetchingBooks() && expire) {
                ((TLLApp) app).getDataFetcher().fetchBooks( ( (TLLApp) app).getBookDao(), ((TLLApp) app).getMyBookDao());
            }
        }
    }

    protected void refresh() {
        refresh(false);
    }

    @Override
    public void onPause() {
        ((TLLApp) app).getDataFetcher().setOnFetchBooksListener(null);
        if ( refreshMenu != null ) {
            // The spinner is cleared while paused; onResume puts it back if a fetch is still
            // running.
            refreshMenu.setActionView(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TLLApp) app).getDataFetcher().setOnFetchBooksListener(this);
        if(((TLLApp) app).getDataFetcher().isFetchingBooks() && refreshMenu != null ) {
            refreshMenu.setActionView(R.layout.indeterminate_progress_action);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_store, menu);
        refreshMenu = menu.findItem(R.id.menu_item_refresh);
        // A non-forced refresh runs each time the menu is created, and it only fetches when the
        // daily timestamp has expired.
        refresh();
        // This is checked after refresh(), so a fetch already running shows the spinner right
        // away.
        if(((TLLApp) app).getDataFetcher().isFetchingBooks() && refreshMenu != null ) {
            refreshMenu.setActionView(R.layout.indeterminate_progress_action);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
        case R.id.menu_item_refresh:
            refresh(true);
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFetchBooksStart(TLLDataFetcher fetcher) {
        // The start callback shows the spinner, and both the finish and error callbacks below
        // clear it.
        refreshMenu.setActionView(R.layout.indeterminate_progress_action);
    }

    @Override
    public void onFetchBooksFinish(TLLDataFetcher fetcher) {
        refreshMenu.setActionView(null);
    }

    @Override
    public void onFetchBooksFinishWithError(TLLDataFetcher fetcher) {
        refreshMenu.setActionView(null);
    }

}
