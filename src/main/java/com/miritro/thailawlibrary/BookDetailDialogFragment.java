/*
 * Shows one book's details in an untitled dialog and lets the user add that book to the MyBook
 * table. newInstance stores the book id in the fragment arguments, and onCreate loads the Book
 * through the application's Book DAO. onViewCreated fills the injected views from that Book and
 * disables the download button if a MyBook row already exists. A click, when online, inserts a
 * waiting MyBook row, calls the optional listener and shows a toast. The injected Application must
 * be a TLLApp, because every DAO lookup casts it.
 */
package com.miritro.thailawlibrary;

import android.app.Application;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.miritro.thailawlibrary.helper.ShopServerUtilities;
import com.miritro.thailawlibrary.model.Book;
import com.miritro.thailawlibrary.model.Dao;
import com.miritro.thailawlibrary.model.MyBook;

import java.text.MessageFormat;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class BookDetailDialogFragment extends RoboSherlockDialogFragment implements View.OnClickListener {

	private Book mBook;
	private static final String BOOK_ID = "BOOK_ID";

	@InjectView(R.id.btnDownload)
	private Button btnDownload;
	@InjectView(R.id.txtBookTitle)
	private TextView txtBookTitle;
	@InjectView(R.id.txtUpdatedAt)
	private TextView txtUpdatedAt;
	@InjectView(R.id.txtSource)
	private TextView txtSource;
	@InjectView(R.id.txtTotal)
	private TextView txtTotal;
	@InjectView(R.id.txtDownloadedCount)
	private TextView txtDownloadedCount;
	
	@Inject
	private Application mApp;
	
	/**
	 * The id goes into the arguments bundle rather than a field, because arguments are kept when
	 * the system re-creates the fragment and onCreate reads them back.
	 */
	static BookDetailDialogFragment newInstance(int bookId) {
        BookDetailDialogFragment f = new BookDetailDialogFragment();

        // Supply the book id as an argument.
        Bundle args = new Bundle();
        args.putInt(BOOK_ID, bookId);
        f.setArguments(args);

        return f;
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A theme of 0 keeps the default dialog theme; only the title bar is removed.
		setStyle(STYLE_NO_TITLE, 0);
		Dao< Book > bookDao = ((TLLApp) mApp).getBookDao();
		// mBook must be set here, before onViewCreated reads it to fill the views.
		mBook = bookDao.getById( getArguments().getInt(BOOK_ID) );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.book_detail_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The injected view fields are only filled during super.onViewCreated, so they are used
		// only after that call.
		btnDownload.setOnClickListener(this);
		
		txtBookTitle.setText(mBook.getTitle());
		txtUpdatedAt.setHint(DateFormat.format("dd MMMM yyyy", mBook.getUpdatedAt()));
		txtSource.setHint(mBook.getSource());
		txtTotal.setHint(MessageFormat.format(getString(R.string.item_section), mBook.getSectionNumber()));
		txtDownloadedCount.setHint(MessageFormat.format(getString(R.string.item_count), mBook.getDownloadedCount()));
		
		// Any existing MyBook row for this book id disables the button, so the same book cannot be
		// queued twice from this dialog.
		if (myBookDao().get("book_id = " + mBook.getId(), null).size() > 0) {
            btnDownload.setEnabled(false);
        }
	}
	
	@Override
	public void onClick(View v) {
		// Only Button clicks are acted on. Other views that share this listener are ignored.
		if ( v instanceof Button ) {
			if (ShopServerUtilities.isOnline(getActivity())) {
                MyBook myBook = new MyBook();
                myBook.setBookId(mBook.getId());
                myBook.setCategory(mBook.getCategory());
                // The row is inserted with waiting set before the listener is called, so the host
                // already sees the new row when it handles the callback.
                myBook.setWaiting(true);
                myBookDao().insert(myBook);
				// The listener is optional. Without one, the row is still inserted and the toast
				// still shown.
				if (onDownloadingBookNeedListener != null) {
					onDownloadingBookNeedListener.onDownloadingBookNeed(this);
				}
                Toast.makeText(getActivity(), getString(R.string.add_book_complete), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
		}
	}

	private Dao< MyBook > myBookDao() {
		return ((TLLApp) mApp).getMyBookDao();
	}
	
	/**
	 * This is a plain field, so a fragment re-created by the system has no listener until the host
	 * sets one again.
	 */
	private OnDownloadingBookNeedListener onDownloadingBookNeedListener;
	
	public void setOnNeedDownloadListener(OnDownloadingBookNeedListener l) {
		onDownloadingBookNeedListener = l;
	}
	
	public interface OnDownloadingBookNeedListener {
		public void onDownloadingBookNeed(BookDetailDialogFragment sender);
	}
	
}
