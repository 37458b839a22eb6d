package com.norrario.mercury.platform;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues ContentProviderOperations on the contacts provider and applies them in one batch.
 */
public class BatchOperation {
	private static final String TAG = "BatchOperation";

	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

	public BatchOperation(Context context, ContentResolver resolver) {
		mResolver = resolver;
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/**
	 * Applies the queued operations and empties the queue, also when the batch fails (the failure
	 * is only logged). Returns the Uris of the results, in order.
	 */
	public List<Uri> execute() {
		List<Uri> resultUris = new ArrayList<Uri>();
		if (mOperations.size() == 0) {
			return resultUris;
		}
		try {
			ContentProviderResult[] results = mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
			for (ContentProviderResult result : results) {
				resultUris.add(result.uri);
			}
		} catch (Exception e) {
			Log.e(TAG, "storing contact data failed", e);
		}
		mOperations.clear();
		return resultUris;
	}
}
