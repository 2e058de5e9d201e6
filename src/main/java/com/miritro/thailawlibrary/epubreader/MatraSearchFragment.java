/*
 * Dialog that filters a list of section entries as the user types a number. The data source
 * supplies the full list at view creation and again on every text change. Typed Arabic digits are
 * converted to Thai digits, and the filtered copy replaces mFilteredMatraList. The anonymous
 * adapter reads that field, so notifyDataSetChanged is enough to refresh the list. A click passes
 * part of the chosen entry to the click listener.
 */
package com.miritro.thailawlibrary.epubreader;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.miritro.thailawlibrary.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class MatraSearchFragment extends RoboSherlockDialogFragment implements
		TextWatcher, AdapterView.OnItemClickListener {

	public interface MatraSearchDataSource {
		List<String> matraList(MatraSearchFragment matraSearchFragment);
	}

	public interface OnMatraSearchItemClickListener {
		void onMatraSearchItemClick(MatraSearchFragment matraSearchFragment,
				String selectedMatra);
	}

	@InjectView(R.id.listView)
	private ListView listView;
	/**
	 * Must be set before onViewCreated, which calls it without a null check.
	 */
	private MatraSearchDataSource dataSource;
	private MatraSearchListAdapter mAdapter;
	private List<String> mFilteredMatraList;
	@InjectView(R.id.txtSearchDialogTitle)
	private TextView txtSearchDialogTitle;
	@InjectView(R.id.txtInput)
	private TextView txtInput;
	private OnMatraSearchItemClickListener onMatraSearchItemClickListener;

	public void setDataSource(MatraSearchDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setOnMatraSearchItemClickListener(
			OnMatraSearchItemClickListener onMatraSearchItemClickListener) {
		this.onMatraSearchItemClickListener = onMatraSearchItemClickListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dialog without a title bar; the layout supplies its own title view.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		txtSearchDialogTitle.setText(R.string.matra_search);
		txtInput.setFocusable(true);
		txtInput.requestFocus();
		// Keeps the soft keyboard open while the dialog is shown.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		txtInput.addTextChangedListener(this);

		// Starts unfiltered, with the full list.
		mFilteredMatraList = dataSource.matraList(MatraSearchFragment.this);
		// The adapter reads mFilteredMatraList on each call, so reassigning the field changes what
		// it shows.
		mAdapter = new MatraSearchListAdapter(MatraSearchFragment.this.getActivity()) {

			@Override
			public Object getItem(int position) {
				return mFilteredMatraList.get(position);
			}

			@Override
			public int getCount() {
				return mFilteredMatraList.size();
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.matra_search_fragment, container,
				false);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String pattern = "มาตรา ";
		List<Character> characterList = new ArrayList<Character>();
		// Copies the input into a list of characters so Guava can map each one.
		for (char c : s.toString().toCharArray()) {
			characterList.add(c);
		}
		String thaiNumber = Joiner.on("").join(Collections2.transform(characterList, new Function<Character, Character>() {

			@Override
			public Character apply(Character input) {
				Character[] thaiNumberArray = new Character[] {'๐', '๑', '๒', '๓', '๔', '๕', '๖', '๗', '๘', '๙'};
				try {
					// Single characters that parse as decimal digits index the Thai digit table;
					// e.g. typing 12 becomes the Thai digits for one and two. Characters that do
					// not parse, such as letters or a minus sign, throw NumberFormatException and
					// are kept unchanged.
					input = thaiNumberArray[Integer.parseInt(input.toString())];
				} catch (NumberFormatException e) {
					
				}
				
				return input;
			}
		}));
		
		// The filter finds the fixed prefix plus the converted input as plain text, so a typed
		// bracket or other regex character is matched as itself. Empty input keeps every item
		// that contains the prefix.
		mFilteredMatraList = Lists.newArrayList(Collections2.filter(
				dataSource.matraList(MatraSearchFragment.this),
				Predicates.containsPattern(Pattern.quote(pattern + thaiNumber))));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		if (onMatraSearchItemClickListener != null) {
			// Passes the text after the first colon of the entry, up to any second colon; an entry
			// without a colon throws ArrayIndexOutOfBoundsException.
			onMatraSearchItemClickListener.onMatraSearchItemClick(MatraSearchFragment.this, mFilteredMatraList.get(position).split(":")[1]);
		}

	}
}
