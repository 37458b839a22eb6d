package com.norrario.mercury.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service placeholder for the sync adapter; it currently provides no binder.
 */
public class SyncService extends Service {
	// Storage for an instance of the sync adapter
	private static AccountsSyncService sSyncAdapter = null;
	// Object to use as a thread-safe lock
	private static final Object sSyncAdapterLock = new Object();

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
		}
	}

	/**
	 * Binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Clients binding to this service get no IBinder, so sSyncAdapter cannot be reached
		// through it.
		return null;
	}
}
