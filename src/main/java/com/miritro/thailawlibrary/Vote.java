/*
 * Shows candidate new books as a JSON array fetched through the shared TLLDataFetcher and lets the
 * user vote for one with a POST to the shop server. A refresh starts when the menu is first built
 * without data and when the refresh item is chosen. It is skipped while offline or while a fetch
 * is already running. While a fetch runs, the refresh item shows a spinner, and a blocking
 * progress dialog appears only if the list is empty. A tapped row is confirmed in a dialog and
 * then voted for, and the server's "result" field picks the dialog or toast shown afterwards. A
 * successful vote reloads the list.
 */
package com.miritro.thailawlibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.miritro.rest.RestClient;
import com.miritro.thailawlibrary.helper.ShopServerUtilities;
import com.miritro.thailawlibrary.helper.TLLDataFetcher;

import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Acts as listener for the new-books fetch, for row clicks and for the vote request.
 */
public class Vote extends RoboSherlockFragment implements
        TLLDataFetcher.OnFetchNewBooksListener,
        AdapterView.OnItemClickListener,
        RestClient.OnRequestFinishListener {
    private static final int MENU_ITEM_REFRESH_NEW_BOOKS = 6001;

    /**
     * Injected once the view exists, so it is first used in onViewCreated.
     */
    @InjectView(R.id.listView) private ListView listView;

    @Inject private Application mApp;
    @Inject private TelephonyManager mTelephonyManager;

    private TLLDataFetcher mDataFetcher;
    /**
     * Null until the first successful fetch; the adapter reads it directly, so each replacement is
     * followed by notifyDataSetChanged.
     */
    private JSONArray mBooks;
    /**
     * Set in onCreateOptionsMenu; the fetch callbacks set its action view, and the first automatic
     * refresh is started only after it has been assigned.
     */
    private MenuItem mRefreshMenu;
    private ProgressDialog mProgressDialog;
    private VoteListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The fragment becomes the shared fetcher's new-books listener until onDestroy clears it.
        mDataFetcher = ((TLLApp) mApp).getDataFetcher();
        mDataFetcher.setOnFetchNewBooksListener(this);

        // The adapter takes its data from mBooks: a null array counts as 0 rows, and getItem gives
        // the JSONObject at the position, or null if parsing fails.
        adapter = new VoteListAdapter(getActivity()) {

            @Override
            public Object getItem(int position) {
                if (mBooks != null) {
                    try {
                        return mBooks.getJSONObject(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public int getCount() {
                return mBooks == null ? 0 : mBooks.length();
            }
        };
    }

    @Override
    public void onDestroy() {
        // The app-wide fetcher outlives this fragment, so it lets go of it here, and of the
        // dialog that its fetch showed.
        mDataFetcher.setOnFetchNewBooksListener(null);
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached here because the injected list view only exists once the view has been created.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void refresh() {
        // Offline gives only a toast; a fetch that is already running is left to report through
        // its own callbacks.
        if (!ShopServerUtilities.isOnline(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        } else if (!mDataFetcher.isFetchingNewBooks()) {
            mDataFetcher.fetchNewBooks();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mRefreshMenu = menu.add(Menu.NONE, MENU_ITEM_REFRESH_NEW_BOOKS, Menu.NONE, R.string.refresh);
        mRefreshMenu.setIcon(R.drawable.ic_refresh);
        mRefreshMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Loads automatically only while nothing has been fetched; a rebuilt menu keeps the books
        // already shown.
        if (mBooks == null) {
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_ITEM_REFRESH_NEW_BOOKS:
                refresh();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vote, container, false);
    }

    @Override
    public void onFetchNewBooksStart(TLLDataFetcher fetcher) {
        mRefreshMenu.setActionView(R.layout.indeterminate_progress_action);
        // With rows already on screen, only the action-bar spinner signals loading.
        if (mBooks == null || mBooks.length() == 0) {
            mProgressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.loading_books), getString(R.string.please_wait), true, false);
        }
    }

    @Override
    public void onFetchNewBooksFinish(TLLDataFetcher fetcher, JSONArray books) {
        finishRefreshingBooks();
        // The whole array is replaced by the fetched one.
        mBooks = books;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFetchNewBooksFinishWithError(TLLDataFetcher fetcher) {
        finishRefreshingBooks();
        Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }

    private void finishRefreshingBooks() {
        mRefreshMenu.setActionView(null);
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The UUID's high 64 bits come from the ANDROID_ID hash and its low 64 bits from the device-id
     * hash shifted left 32, OR'd with the SIM-serial hash. The same identifiers always give the
     * same string, and a null device id or serial turns into the text "null" before hashing.
     */
    private String getUniqueId() {
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + mTelephonyManager.getDeviceId();
        tmSerial = "" + mTelephonyManager.getSimSerialNumber();
        androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            // Reads "id" and "name" from the tapped object; if either is missing, the
            // JSONException is logged and no dialog opens.
            confirmVote(mBooks.getJSONObject(position).getInt("id"), mBooks.getJSONObject(position).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void confirmVote(final int bookId, String bookName) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_voting)
                .setMessage(bookName)
                .setPositiveButton(R.string.vote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        vote(bookId);
                    }
                })
                .setNegativeButton(R.string.no_vote, null)
                .show();
    }

    private void vote(int bookId) {
        // Posts form parameters; the outcome arrives through onRequestFinish or
        // onRequestFinishWithError.
        RestClient rest = new RestClient("http://shop.example:8000/shop/vote");
        rest.addHeader("Authorization", "Bearer YOUR_API_TOKEN");
        rest.addParam("new_book_id", String.valueOf(bookId));
        // Each vote is worth one point, and the uid from getUniqueId is the same on every vote
        // from this device.
        rest.addParam("point", "1");
        rest.addParam("uid", getUniqueId());
        rest.setOnRequestFinishListener(this);
        rest.execute(RestClient.RequestMethod.POST);
    }

    @Override
    public void onRequestFinish(RestClient.RequestMethod requestMethod, int responseCode, String message, String response) {
        // The answer may come after the fragment has left its activity, with nothing to show it on.
        if (!isAdded()) {
            return;
        }
        try {
            // A "result" of "success" shows the rate, "retry" shows the "next" value, and any
            // other value gives a toast; a parse error or a missing key in either handler also
            // ends in the failure toast.
            JSONObject json = new JSONObject(response);
            if (json.getString("result").equals("success")) {
                handleVoteSuccess(json);
            } else if (json.getString("result").equals("retry")) {
                handleVoteRetry(json);
            } else {
                handleVoteFail();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handleVoteFail();
        }
    }

    private void handleVoteFail() {
        Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }

    private void handleVoteRetry(JSONObject json) throws JSONException {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.vote_retry)
                .setMessage(getString(R.string.vote_retry_message, json.getString("next")))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void handleVoteSuccess(JSONObject json) throws JSONException {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.vote_complete)
                .setMessage(getString(R.string.vote_complete_message, json.getString("rate")))
                .setNegativeButton(R.string.close, null)
                .show();
        // Reloads the list so it shows the state after the vote.
        refresh();
    }

    @Override
    public void onRequestFinishWithError() {
        // Same guard as in onRequestFinish, because the toast needs the activity.
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }
}
