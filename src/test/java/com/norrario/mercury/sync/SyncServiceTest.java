/*
 * Builds the sync service under Robolectric and checks that binding it with the sync-adapter
 * action returns a binder whose interface is the platform's ISyncAdapter.
 */
package com.norrario.mercury.sync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.norrario.mercury.harness.AppRunner;
import org.robolectric.annotation.Config;

@RunWith(AppRunner.class)
public class SyncServiceTest {

	@Test
	public void bindingHandsOutTheSyncAdaptersBinder() throws Exception {
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		// onBind is called directly with the action that the platform uses to bind a sync adapter.
		IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
		assertEquals("android.content.ISyncAdapter", binder.getInterfaceDescriptor());
	}
}
