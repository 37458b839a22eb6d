/*
 * Shows a searchable list of the contacts passed in the launching intent's extras under
 * "contacts". Each text change in the search field is handed to the adapter's filter. A tapped row
 * opens ContactDetailsActivity with that contact under "contact". The text watcher is attached in
 * onCreate and detached in onDestroy.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.norrario.framework.model.ContactNorrario;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.SearchContactListAdapter;

import java.util.List;

public class SearchContactsActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private List<ContactNorrario> mContants;
	private EditText mEditTextSearch;
	private ListView mListView;
	private SearchContactListAdapter mAdapter;
	private boolean mNeedToReturn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_search);
		// The launching intent must carry extras; getExtras() is dereferenced directly.
		mContants = getIntent().getExtras().getParcelableArrayList("contacts");
		mEditTextSearch = (EditText) findViewById(R.id.editTextSearch);
		mEditTextSearch.addTextChangedListener(filterTextWatcher);
		mListView = (ListView) findViewById(R.id.listViewFiltered);
		mAdapter = new SearchContactListAdapter(this, 
				android.R.layout.simple_list_item_1, android.R.id.text1,
				mContants);
		mListView.setAdapter(mAdapter);
		mListView.setTextFilterEnabled(true);
		mListView.setOnItemClickListener(this);
	}

	// text change handler (from TextWatcher):
	// passes the filter-string to the filter-method
	// of the list adapter
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// we pass the given input to the adapter
			SearchContactListAdapter adapter = (SearchContactListAdapter) mListView.getAdapter();
			// Filter.filter works asynchronously, so the list updates after typing rather than
			// during this call.
			adapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// left blank
		}

		@Override
		public void afterTextChanged(Editable s) {
			// left blank
		}
	};
	
	private void onItemClickWithReturn(ContactNorrario it){
		
	};
	
	private void onItemClick(ContactNorrario it){
		Intent detailIntent = new Intent(this, ContactDetailsActivity.class);
		detailIntent.putExtra("contact", it);
		// Request code 0 starts the detail screen for a result; this class does not override
		// onActivityResult.
		startActivityForResult(detailIntent, 0);			
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactNorrario it= mAdapter.getItem(position);
		if(mNeedToReturn){
			onItemClickWithReturn(it);
		}else{
			onItemClick(it);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher so no filter calls come from the field after destruction.
		mEditTextSearch.removeTextChangedListener(filterTextWatcher);
	}

}
