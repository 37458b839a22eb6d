package com.norrario.mercury.harness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner, with a fresh process for the app in each test: on a phone the app's static
 * state starts empty in every new process, whereas Robolectric keeps a class's statics from one test
 * to the next. The statics that the Application sets once per process are cleared before each test.
 */
public class AppRunner extends RobolectricTestRunner {

	private static final String[][] PROCESS_STATICS = {
		{ "com.norrario.mercury.tracking.TrackingFactory", "mProvider" },
		{ "com.norrario.mercury.MyApplication", "mLoginDialog" },
		{ "com.norrario.mercury.controllers.MainTabActivity", "NewDeviceAlert" },
		{ "com.norrario.mercury.MyApplication", "LoginIsActive" },
		{ "com.norrario.mercury.MyApplication", "IsBound" },
		{ "com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider", "mToken" },
		{ "com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider", "mUserId" },
		{ "com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider", "mIdAccount" },
		{ "com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider", "mIdNorrarioNumber" },
		{ "com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider", "mNorrarioNumber" },
		{ "com.norrario.framework.wsl.model.UserInfoManager", "mUserPrefs" },
		{ "com.norrario.framework.wsl.model.UserInfoManager", "mEditor" },
		{ "com.norrario.mercury.sync.SyncService", "sSyncAdapter" },
		{ "com.norrario.mercury.sync.CopyImportService", "Status", "-1" },
		{ "com.norrario.framework.daos.provider.cache.CachedContactsProvider", "mHashContacts", "new" },
		{ "com.norrario.framework.daos.provider.cache.CachedContactsProvider", "mCacheLoaded" },
	};

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
		for (String[] s : PROCESS_STATICS) {
			Field f = Class.forName(s[0], false, loader).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, s.length > 2 ? ("new".equals(s[2]) ? f.getType().getDeclaredConstructor().newInstance() : Integer.valueOf(s[2])) : f.getType() == boolean.class || f.getType() == Boolean.class ? (Object) false : null);
		}
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
