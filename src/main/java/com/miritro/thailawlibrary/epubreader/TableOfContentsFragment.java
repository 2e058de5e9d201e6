/*
 * Dialog that shows a book's table of contents as one flat, indented list. The host supplies the
 * tree through TableOfContentsDataSource and receives taps through OnReferenceSelectListener.
 * onCreate pulls the tree and flattens it into (reference, depth) pairs. The adapter draws those
 * pairs, and a tap maps its row position back into the same list to hand the chosen reference to
 * the listener.
 */
package com.miritro.thailawlibrary.epubreader;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.miritro.thailawlibrary.R;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;

import roboguice.inject.InjectView;

public class TableOfContentsFragment extends RoboSherlockDialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Must be set before the fragment is created, because onCreate calls it without a null check.
     */
    private TableOfContentsDataSource dataSource;
    /**
     * Optional; taps are ignored while it is null.
     */
    private OnReferenceSelectListener onReferenceSelectListener;
    /**
     * Shared with the adapter, so the order of this list defines the row positions.
     */
    private ArrayList<Pair<TOCReference, Integer>> mFlattenedTOCReferences;
    private TableOfContentsListAdapter mAdapter;
    @InjectView(R.id.txtSearchDialogTitle)
    private TextView txtSearchDialogTitle;
    @InjectView(R.id.listView)
    private ListView mListView;

    public void setDataSource(TableOfContentsDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setOnReferenceSelectListener(OnReferenceSelectListener onReferenceSelectListener) {
        this.onReferenceSelectListener = onReferenceSelectListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // depth-first flattening of the table of contents
        TableOfContents tableOfContents = dataSource.tableOfContents(this);
        mFlattenedTOCReferences = new ArrayList<Pair<TOCReference, Integer>>();
        flattenTableOfContents(tableOfContents.getTocReferences(), 0, mFlattenedTOCReferences);

        // The adapter is built here from the already-filled list; onViewCreated only attaches it
        // to the list view.
        mAdapter = new TableOfContentsListAdapter(getActivity(), mFlattenedTOCReferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtSearchDialogTitle.setText(R.string.table_of_content);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toc_fragment, container, false);
    }

    /**
     * Appends each reference before its children and recurses with depth plus one. For chapters A
     * (with children A1 and A2) and B, the list becomes (A,0), (A1,1), (A2,1), (B,0).
     */
    public static void flattenTableOfContents(List<TOCReference> tocReferences, int depth,
                                              List<Pair<TOCReference, Integer>> flattenedTOCReferences) {
        for (TOCReference tocReference : tocReferences) {
            flattenedTOCReferences.add(new Pair<TOCReference, Integer>(tocReference, depth));
            flattenTableOfContents(tocReference.getChildren(), depth + 1, flattenedTOCReferences);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adpaterView, View view, int position, long id) {
        // The position indexes mFlattenedTOCReferences directly, because the adapter draws one row
        // per entry in the same order.
        if (onReferenceSelectListener != null)
            onReferenceSelectListener.onReferenceSelect(this, mFlattenedTOCReferences.get(position).first);
    }

    public static interface TableOfContentsDataSource {

        public TableOfContents tableOfContents(TableOfContentsFragment fragment);

    }

    public static interface OnReferenceSelectListener {

        public void onReferenceSelect(TableOfContentsFragment fragment, TOCReference reference);
    }

}
