/*
 * Shows the device's contacts that have a phone number, sorted by display name, and narrows the
 * list to names containing the text typed in the search box. Every load goes through
 * loadVisibleContacts, which runs the query on one reused AsyncQueryHandler. Its completion
 * callback creates the SearchAdapter on the first result and swaps cursors on later ones. The
 * adapter fills each row with the name, a greeting looked up in HiContactsProvider and a scaled
 * contact photo. Tapping a row opens ContactAndroidDetailActivity with the contact's id, name and
 * lookup key.
 */
package com.norrario.mercury.beta;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.norrario.framework.utils.StringUtils;
import com.norrario.mercury.R;
import com.norrario.mercury.providers.HiContactsProvider;

import java.io.InputStream;

public class SearchNativeContacts extends Activity implements AdapterView.OnItemClickListener {
	private EditText mEditTextSearch;
	private ListView mListView;
	private SearchAdapter mAdapter;
	/**
	 * Token that ties each query to its result in onQueryComplete and lets a pending query be
	 * cancelled.
	 */
	private static final int QUERY_TOKEN_CONTACTS = 43;
	
	AsyncQuery mQueryHandler;

	private TextWatcher filterTextWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s){}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		// Runs a new query on each edit: an empty box reloads the full list, otherwise the typed
		// text is wrapped as a LIKE pattern, so "an" becomes "%an%" and matches any name
		// containing it.
		public void onTextChanged(CharSequence s, int start,
				int before, int count)
		{
			if(StringUtils.isNullOrEmpty(s.toString())){
				loadVisibleContacts();
			}else{
				loadVisibleContacts(ContactsContract.Contacts.HAS_PHONE_NUMBER
						+ ">? AND "+ContactsContract.Contacts.DISPLAY_NAME
						+ " like ?",
						new String[] { "0", "%" + s.toString() + "%" });
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_search);

		mEditTextSearch = (EditText)findViewById(R.id.editTextSearch);
		mEditTextSearch.addTextChangedListener(filterTextWatcher);
		
		mListView = (ListView) findViewById(R.id.listViewFiltered);
		mListView.setOnItemClickListener(this);
		               
		loadVisibleContacts();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any query that hasn't run yet, so its callback doesn't touch the list after
		// destruction, and gives the adapter a null cursor so it closes the one it holds.
		if (mQueryHandler != null) {
			mQueryHandler.cancelOperation(QUERY_TOKEN_CONTACTS);
		}
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's item is its cursor moved to the tapped row, so the name and lookup key are
		// read from that row; the id is sent as a string.
		long contactId = parent.getItemIdAtPosition(position);
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		int col = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		int lookup_col = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		Intent intent = new Intent(this,
				ContactAndroidDetailActivity.class);
		intent.putExtra(ContactsContract.Contacts._ID,
				String.valueOf(contactId));
		intent.putExtra(ContactsContract.Contacts.DISPLAY_NAME, c.getString(col));
		intent.putExtra(ContactsContract.Contacts.LOOKUP_KEY, c.getString(lookup_col));
		startActivity(intent);
		
	}
	
	/**
	 * Default filter: only contacts with at least one phone number.
	 */
	private void loadVisibleContacts() {
		loadVisibleContacts(ContactsContract.Contacts.HAS_PHONE_NUMBER
				+ ">?",
				new String[] { "0" });
	}
	
	private void loadVisibleContacts(String where, String[] args) {
		StringBuilder orderBy = new StringBuilder();
		orderBy.append(ContactsContract.Contacts.DISPLAY_NAME).append(" COLLATE LOCALIZED ASC");
		
		// One handler is reused; cancelling the previous token first keeps an older query that
		// hasn't started yet from replacing the results of the newest keystroke.
		if (mQueryHandler == null) {
			mQueryHandler = new AsyncQuery(getContentResolver());
		} else {
			mQueryHandler.cancelOperation(QUERY_TOKEN_CONTACTS);
		}
		mQueryHandler.startQuery(QUERY_TOKEN_CONTACTS, null,
				ContactsContract.Contacts.CONTENT_URI, null,
				where, args, orderBy.toString());
	}
	
    class AsyncQuery extends AsyncQueryHandler {

        public AsyncQuery(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            switch (token) {
                case QUERY_TOKEN_CONTACTS:
                	// changeCursor closes the old cursor, so only the adapter's current cursor
                	// stays open.
                	if (mAdapter == null) {
                		mAdapter = new SearchAdapter(SearchNativeContacts.this, cursor);
                		mListView.setAdapter(mAdapter);
                	} else {
                		mAdapter.changeCursor(cursor);
                	}
                	break;
                default:
            }
        }
    };

    class SearchAdapter extends NativeContactsAdapter {

    	public SearchAdapter(Context context, Cursor c) {
    		super(context, c);
    	}

    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {

    		ViewHolder holder = (ViewHolder)view.getTag();
    		int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    		// Despite its name, lookup_col holds the _ID column, which is both the internal_id
    		// matched in the greeting query and the path segment of the photo URI.
    		int lookup_col = cursor.getColumnIndex(ContactsContract.Contacts._ID);
    		/*
			 * 显示名字
			 */
    		holder.fullNameView.setText(cursor.getString(column));
    		holder.headerView.setVisibility(View.GONE);

    		// Per-row query for the greeting stored for this contact and mUserName; the second
    		// projected column, contact_greeting_name, is read, and a missing row or empty value
    		// clears the text so a reused row view keeps no stale greeting.
    		Cursor c = null;
    		try{
    		     String contactId = cursor.getString(lookup_col);
       	         c = mContext.getContentResolver().query(
    					HiContactsProvider.CONTENT_URI,
    				    new String[]  { "brand", "contact_greeting_name" },
    			        "internal_id=? AND username=?",
    					new String[] { contactId, mUserName }, null);
    		   
    		    if(c.moveToNext()) {
    		    	//设置ShortgreetingName
    		    	String greeting = c.getString(1);
    		    	if(TextUtils.isEmpty(greeting)) {
    		    		holder.voiceMailView.setText("");
    		    	}else{
    		    		holder.voiceMailView.setText(greeting);
    		    	}
    		    } else {
    		    	holder.voiceMailView.setText("");
    		    }
    		    
    		}catch(Exception e) {
    			holder.platformImg.setImageBitmap(null);
    		}finally{
    			if(c != null) {
    				c.close();
    			}
    		}
    	    
    		// Falls back to the default icon when the contact has no photo or decoding throws.
    		try {
    			InputStream input = ContactsContract.Contacts
    					.openContactPhotoInputStream(mContext
    							.getContentResolver(), Uri
    							.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(lookup_col)));
    			if (input != null) {
    				Bitmap bitmap_org = BitmapFactory.decodeStream(input);
    				input.close();
    				//set the origin image
    				holder.photoView.setImageBitmap(bitmap_org);
    				int bitmap_width = bitmap_org.getWidth();
    				int bitmap_height = bitmap_org.getHeight();
    				// One factor for both sides keeps the aspect ratio within the size limits; for
    				// limits of 60 by 60 and a 120 by 80 photo, scale is min(0.5, 0.75) = 0.5,
    				// giving 60 by 40.
    				float scale = Math.min((float) mMaxContactWidth / (float) bitmap_width,
    						(float) mMaxContactHeight / (float) bitmap_height);
    				Matrix scale_matrix = new Matrix();
    				scale_matrix.postScale(scale, scale);
    				Bitmap scaled_bitmap = Bitmap.createBitmap(bitmap_org, 0, 0,
    						bitmap_width, bitmap_height, scale_matrix, false);
    				holder.photoView.setImageBitmap(scaled_bitmap);
    			} else {
    				holder.photoView
    						.setImageResource(R.drawable.ic_contact);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			holder.photoView.setImageResource(R.drawable.ic_contact);
    		}
    	}
    	
    }


}
