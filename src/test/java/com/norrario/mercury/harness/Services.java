package com.norrario.mercury.harness;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

/**
 * Plays Android's service and sync managers for the app's own services, which Robolectric only records:
 * a service that the app starts is created once and gets onStartCommand (a bound one is created by
 * Robolectric's real bound services, and the same instance is started); a sync that the app requests with
 * ContentResolver.requestSync, for an account and authority that one of its sync adapters serves (manifest
 * meta-data android.content.SyncAdapter), binds that adapter's service and starts the sync through its
 * ISyncAdapter binder, as the system's sync manager does.
 */
class Services {

	static {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	private final Map<ComponentName, Service> created = new HashMap<ComponentName, Service>();
	private final Map<String, Integer> syncsRun = new HashMap<String, Integer>();
	private List<String[]> adapters;
	private int boundSeen;
	private int startId;

	void step() {
		ShadowApplication app = shadowOf(Phone.app());
		// Robolectric lists the intents of bindService among the started ones: one for each new binding
		int bound = app.getBoundServiceConnections().size();
		int newBinds = Math.max(0, bound - boundSeen);
		boundSeen = bound;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			ComponentName cn = intent.getComponent();
			if (cn == null || !cn.getPackageName().equals(Phone.app().getPackageName())) {
				continue;
			}
			if (newBinds > 0) {
				newBinds--;
				continue;
			}
			service(cn, intent).onStartCommand(intent, 0, ++startId);
		}
		syncs();
	}

	/** The running instance of a service of the app, created when there is none. */
	private Service service(ComponentName cn, Intent intent) {
		Object real = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
		Map<ComponentName, Object> records = ReflectionHelpers.getField(real, "records");
		Object record = records.get(cn);
		if (record != null && ReflectionHelpers.getField(record, "service") != null) {
			return ReflectionHelpers.getField(record, "service");
		}
		Service s = created.get(cn);
		if (s == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
				s = Robolectric.buildService(cls, intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			created.put(cn, s);
		}
		return s;
	}

	/** Runs each sync requested since the last step for an account and authority of one of the app's sync adapters. */
	private void syncs() {
		for (String[] adapter : adapters()) {
			ComponentName cn = ComponentName.unflattenFromString(adapter[0]);
			for (Account account : AccountManager.get(Phone.app()).getAccountsByType(adapter[2])) {
				ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, adapter[1]);
				String key = account + "/" + adapter[1];
				int run = syncsRun.containsKey(key) ? syncsRun.get(key) : 0;
				if (status == null || status.syncRequests <= run) {
					continue;
				}
				syncsRun.put(key, status.syncRequests);
				Bundle extras = status.syncExtras != null ? status.syncExtras : new Bundle();
				Intent bind = new Intent("android.content.SyncAdapter").setComponent(cn);
				// the adapter takes syncs from the system alone
				ShadowBinder.setCallingUid(Process.SYSTEM_UID);
				try {
					ISyncAdapter.Stub.asInterface(service(cn, bind).onBind(bind)).startSync(new ISyncContext.Stub() {
						@Override
						public void sendHeartbeat() {
						}

						@Override
						public void onFinished(SyncResult result) {
						}
					}, adapter[1], account, extras);
				} catch (android.os.RemoteException e) {
					throw new IllegalStateException(e);
				} finally {
					ShadowBinder.reset();
				}
			}
		}
	}

	/** The app's sync adapters from its manifest: service, content authority, account type. */
	private List<String[]> adapters() {
		if (adapters == null) {
			adapters = new ArrayList<String[]>();
			PackageManager pm = Phone.app().getPackageManager();
			Intent intent = new Intent("android.content.SyncAdapter").setPackage(Phone.app().getPackageName());
			for (ResolveInfo ri : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
				try {
					XmlResourceParser xml = ri.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
					while (xml.next() != XmlPullParser.START_TAG) {
					}
					adapters.add(new String[] { new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name).flattenToString(),
							xml.getAttributeValue(ANDROID, "contentAuthority"), xml.getAttributeValue(ANDROID, "accountType") });
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return adapters;
	}
}
