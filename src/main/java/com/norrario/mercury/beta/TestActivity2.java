/*
 * Test screen that, on creation, asks the contacts provider from ContactsFactory to sync an empty
 * JSON array and passes itself as the listener. Each HTTP outcome callback only prints its request
 * tag. Its action bar menu items show toasts and do nothing else.
 */
package com.norrario.mercury.beta;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.mercury.R;
import com.github.droidfu.http.BetterHttpResponse;

import org.json.JSONArray;

public class TestActivity2 extends Activity implements NotifiedHttpRequest {

	private boolean mAlternateTitle = false;
	ContactsProvider mProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mProvider = ContactsFactory.getFactory();
		JSONArray array = new JSONArray();
		// An empty array and an empty string are the sync's inputs; results come back through the
		// notify methods below.
		mProvider.syncContacts(array, "", this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items still fall through to the superclass, whose return value is returned.
		switch (item.getItemId()) {
			case android.R.id.home: {
				// app icon in action bar clicked
				Toast.makeText(this, "Tapped home",
						Toast.LENGTH_SHORT).show();
				break;
			}

			case R.id.menu_refresh: {
				Toast.makeText(this, "Fake refreshing...", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void notifySuccess(BetterHttpResponse data, int tag) {
		System.err.println();
		System.out.println("notifySuccess: " + tag);
	}

	@Override
	public void notifyError(BetterHttpResponse data, int tag) {
		System.out.println("notifyError: " + tag);
	}

	@Override
	public void notifyNoConnection(int tag) {
		System.out.println("notifyNoConnection: " + tag);
	}

	@Override
	public void notifyErrorConnecting(Exception e, int tag) {
		System.out.println("notifyErrorConnecting: " + tag);
	}

}
