/*
 * Lists the distinct book categories read from the book content provider, each with counts, and
 * opens BookStoreActivity either for a tapped category or for a title search that found at least
 * one book. A CursorLoader returns the category column of every book, and onLoadFinished groups
 * those rows in a map and copies them into categoryList. The adapter was built on that same list,
 * so it is only notified and never replaced. The fragment also listens to the app's data fetcher
 * and, through isShowingDialog and mProgressDialog, covers an empty library with a progress dialog
 * while books are fetched.
 */
package com.miritro.thailawlibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.miritro.thailawlibrary.helper.Constants;
import com.miritro.thailawlibrary.helper.TLLDataFetcher;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.TLLProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.inject.Inject;

public class BookStoreCategory extends BookStoreBase implements LoaderManager.LoaderCallbacks<Cursor>, TLLDataFetcher.OnFetchBooksListener {
	@Inject Application mApp;
	@Inject Context mContext;
	private static final int MENU_ITEM_SEARCH=7001;
	
	/**
	 * Each entry pairs a category name with (number of my-book entries matching it, number of book
	 * rows in it); the adapter shares this list, so it is cleared and refilled in place.
	 */
	private ArrayList<Pair<String, Pair<Integer, Integer>>> categoryList = new ArrayList<Pair<String, Pair<Integer, Integer>>>();
    private BookCategoryListAdapter mAdapter;
    private boolean isShowingDialog = false;
	private ProgressDialog mProgressDialog;

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
        setEmptyText(getString(R.string.no_book));
        getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
        getListView().setDividerHeight(1);
        
        mAdapter = new BookCategoryListAdapter(getActivity(), categoryList);
        setListAdapter(mAdapter);
        // The list stays hidden behind the progress indicator until the first load finishes.
        setListShown(false);
        
        getLoaderManager().initLoader(0, null, this);
        
        ((TLLApp) app).getDataFetcher().setOnFetchBooksListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While paused, no finish callback reaches this fragment, so a fetch that ended then
		// leaves its dialog to be dismissed here.
		if (isShowingDialog && !((TLLApp) app).getDataFetcher().isFetchingBooks()) {
			mProgressDialog.dismiss();
			isShowingDialog = false;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem searchMenu = menu.add(Menu.NONE, MENU_ITEM_SEARCH, 0, R.string.search);
		searchMenu.setIcon(R.drawable.ic_menu_search);
		searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_SEARCH:
			showInputSearchDialog();
			break;
		}
		
		// Super is still called after the search item is handled, and its result is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	private void showInputSearchDialog() {
		final EditText edtInput = new EditText(getSherlockActivity());
    	edtInput.setInputType(InputType.TYPE_CLASS_TEXT);
    	edtInput.requestFocus();
    	edtInput.setHint(R.string.enter_keyword);
    	
    	new AlertDialog.Builder(getSherlockActivity())
    	.setTitle(R.string.search_book)
    	.setView(edtInput)
    	.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				search(edtInput.getText().toString());
			}
		}).show();
	}

	protected void search(String keyword) {
		Dao<Book> bookDao = ((TLLApp)mApp).getBookDao();
		// Only single quotes are escaped, so % and _ in the keyword still act as LIKE wildcards;
		// only the size of the result matters, and the search activity gets the raw keyword, not
		// the escaped one.
		ArrayList<Book> books = bookDao.get("title LIKE '%"+escapeQuotes(keyword)+"%'", null);
		if (books.size() > 0) {
			Intent intent = new Intent(mContext, BookStoreActivity.class);
        	intent.putExtra(Constants.BOOK_SEARCH_KEYWORD_KEY, keyword);
        	mContext.startActivity(intent);
		} else {
			showNotFoundBookDialog(keyword);
		}
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal.
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	private void showNotFoundBookDialog(String keyword) {
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.keyword, keyword))
		.setMessage(R.string.not_found_book)
		.setPositiveButton(R.string.close, null)
		.show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		return new CursorLoader(getActivity(), TLLProvider.BOOK_CONTENT_URI, new String[] {"category"}, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The list is rebuilt from scratch on every load; the map below merges repeated category
		// rows.
		if (!categoryList.isEmpty()) categoryList.clear();
		
		HashMap<String, Pair<Integer,Integer>> categories = new HashMap<String, Pair<Integer, Integer>>();
		// An empty cursor makes moveToFirst false and isAfterLast true, so the loop is skipped and
		// the empty text appears.
		cursor.moveToFirst();
        while(!cursor.isAfterLast()){
        	String category = cursor.getString(cursor.getColumnIndex("category"));
        	// One my-book query runs per row, not per category; rows of the same category give the
        	// same count, so overwriting the pair's first value keeps it unchanged.
        	int myBookCount = ((TLLApp)mApp).getMyBookDao().get("category LIKE '"+escapeQuotes(category)+"'", null).size();
        	if (!categories.containsKey(category)) {
        		categories.put(category, new Pair<Integer,Integer>(myBookCount, 1));
        	} else {
        		// Example: rows Civil, Civil, Tax give Civil -> (c, 2) and Tax -> (t, 1), where c
        		// and t are the my-book counts.
        		categories.put(category, new Pair<Integer,Integer>(myBookCount, categories.get(category).second + 1));
        	}
        	
            cursor.moveToNext();
        }
        
        // HashMap iteration order is unspecified, so categories are shown unsorted and their order
        // can differ between loads.
        Iterator<String> itTerms = categories.keySet().iterator();
        String category = null;
        while(itTerms.hasNext()) {
        	category = itTerms.next();
			categoryList.add(new Pair<String, Pair<Integer, Integer>>(category, categories.get(category)));
        }

        mAdapter.notifyDataSetChanged();
        
        // The list animates in only while the fragment is resumed; otherwise it appears at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The shared list is emptied when the cursor is released, but the adapter is not notified
		// here.
		categoryList.clear();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		showBookList(position);
	}
	
	private void showBookList(int position) {
    	Intent intent = new Intent(mContext, BookStoreActivity.class);
    	// position indexes categoryList directly, which holds because the adapter shows this same
    	// list in this order.
    	intent.putExtra(Constants.CATEGORY_NAME_KEY, categoryList.get(position).first);
    	mContext.startActivity(intent);
	}

	@Override
	public void onFetchBooksStart(TLLDataFetcher fetcher) {
		super.onFetchBooksStart(fetcher);
		
		// The indeterminate, non-cancelable dialog appears only when no books are stored yet;
		// refreshing an existing library runs without it.
		if (((TLLApp)mApp).getBookDao().size() == 0) {
			isShowingDialog = true;
			mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading_books), getString(R.string.please_wait), true, false);
		}
	}

	@Override
	public void onFetchBooksFinish(TLLDataFetcher fetcher) {
		super.onFetchBooksFinish(fetcher);
		
		// Does nothing when no dialog was opened or onResume already dismissed it.
		if (isShowingDialog) {
			mProgressDialog.dismiss();
			isShowingDialog = false;
		}
	}

	@Override
	public void onFetchBooksFinishWithError(TLLDataFetcher fetcher) {
		super.onFetchBooksFinishWithError(fetcher);
		
		if (isShowingDialog) {
			mProgressDialog.dismiss();
			isShowingDialog = false;
		}
		
		Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
	}
	
}
