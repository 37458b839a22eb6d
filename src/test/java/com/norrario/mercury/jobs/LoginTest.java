/*
 * Covers login, activation, update checks and logout, starting from a fresh launch. Each test
 * starts a Backend seeded with ACCOUNTS and drives a Phone through LoginController. The statuses
 * in ACCOUNTS pick the path a number takes: active leads to the tabs, not_provisioned to the
 * terms, pending and 006 to the activation page, and 005 and 009 to error dialogs. Tests that need
 * another seed stop the backend and call start again, then launch a new Phone against it. Checks
 * read UserInfoManager prefs, the AccountManager, DefaultHttpServerLoginProvider's token and the
 * backend's sessions map, which is read by reflection.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.ActivateControllerWeb;
import com.norrario.mercury.controllers.HiConfigActivity;
import com.norrario.mercury.controllers.LoginController;
import com.norrario.mercury.controllers.LoginHelpActivity;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.controllers.NewDeviceActivity;
import com.norrario.mercury.controllers.RegisterActivity;
import com.norrario.mercury.controllers.TermsActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;

/** Log in, activate, log out: from the launcher, against the stand-in backend. */
@RunWith(AppRunner.class)
public class LoginTest {

	/**
	 * Single quotes are turned into double quotes in start. Only the active account carries this
	 * phone's IMEI as device_id; aNewDeviceIsToldAndOffered swaps it for another id.
	 */
	static final String ACCOUNTS = "'accounts':[{'number':'0612345678','password':'welkom123','status':'active','device_id':'" + Phone.imei() + "'},"
			+ "{'number':'0622222222','password':'nieuw1234','status':'not_provisioned'},"
			+ "{'number':'0633333333','password':'wacht1234','status':'pending'},"
			+ "{'number':'0644444444','password':'wacht1234','status':'006'},"
			+ "{'number':'0655555555','password':'welkom123','status':'005'},"
			+ "{'number':'0699999999','password':'welkom123','status':'009'}]";

	Backend backend;
	/**
	 * printing makes the harness print as it runs; some tests build further Phones to relaunch the
	 * app.
	 */
	final Phone phone = new Phone().printing();

	@Before
	public void setUp() throws Exception {
		start("{" + ACCOUNTS + "}");
	}

	void start(String seed) throws Exception {
		// Replaces the running backend reference, so callers stop the old one first; tearDown
		// stops whichever was started last.
		backend = Backend.start(seed.replace('\'', '"'), Paths.get("stubs/standin/audio"));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	static String string(int id) {
		return Phone.app().getString(id);
	}

	/**
	 * Launches the app and waits up to 8 seconds for the login screen, which later steps compare
	 * by identity.
	 */
	LoginController loginScreen() {
		phone.launch();
		return phone.waitFor(LoginController.class, 8000);
	}

	/**
	 * The remember checkbox is tapped only when remember is true; a tap toggles it.
	 */
	void logIn(String number, String password, boolean remember) {
		phone.type(R.id.loginUserEdit, number);
		phone.type(R.id.loginPassEdit, password);
		if (remember) {
			phone.tap(R.id.login_chk_Remember);
		}
		phone.tap(R.id.loginSendButton);
	}

	/** The tab screen after a first login, under the offer to import the contacts, which the user puts off. */
	MainTabActivity tabs() {
		phone.waitFor(NeedSyncActivity.class, 15000);
		phone.tap(R.id.need_sync_cancel);
		return phone.waitFor(MainTabActivity.class, 5000);
	}

	/**
	 * Waits up to 10 seconds for any dialog text. If none appears it still returns the empty text,
	 * so the caller's contains check fails.
	 */
	static String dialogShown(Phone phone) {
		phone.run(10000, () -> !Phone.dialogText().isEmpty());
		return Phone.dialogText();
	}

	@Test
	public void logInWithoutRememberMe() {
		loginScreen();
		logIn("0612345678", "welkom123", false);
		tabs();
		// The user id is stored even without remember me, but no password is kept.
		assertEquals(backend.state().account("0612345678").idUser, UserInfoManager.retrieveIdFromPrefs(Phone.app()));
		assertFalse(UserInfoManager.getRememberLogin(Phone.app()));
		assertEquals("", UserInfoManager.retrievePasswordFromPrefs(Phone.app()));
	}

	@Test
	public void loginErrorsGiveTheAppsMessages() {
		LoginController login = loginScreen();
		// wrong password, unknown number, prepaid, blocked
		Object[][] cases = { { "0612345678", "fout12345", R.string.login_invalidcredentials_message },
				{ "0687654321", "welkom123", R.string.login_invalidcredentials_message },
				{ "0655555555", "welkom123", R.string.login_prepaid_message },
				{ "0699999999", "welkom123", R.string.login_blocked_message } };
		// Each case must show its own message, keep the login screen on top, and be dismissed
		// before the next case reuses the same fields.
		for (Object[] c : cases) {
			logIn((String) c[0], (String) c[1], false);
			assertTrue((String) c[0], dialogShown(phone).contains(string((Integer) c[2])));
			phone.press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(phone.top() == login);
		}
		// a number that isn't 06 and eight digits goes nowhere, and the screen says why
		logIn("612345678", "welkom123", false);
		phone.settle(1000);
		assertTrue(phone.top() == login);
		assertTrue(login.findViewById(R.id.login_txt_fail).isShown());
	}

	@Test
	public void exitFromBackThenSilentLoginAtTheNextStart() throws Exception {
		loginScreen();
		logIn("0612345678", "welkom123", true);
		tabs();
		phone.back();
		assertTrue(dialogShown(phone).contains(string(R.string.exit_msg)));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		// The positive answer on the exit dialog ends the app, which the harness records in
		// exited.
		assertTrue(phone.exited);

		// the next start logs in silently, and checks for an update too
		backend.stop();
		// A fresh seed that adds a config suggesting an update without forcing it, with the same
		// accounts.
		start("{'config':{'suggest_update':'1','appstore_version':'2','url_appstore':'https://store.example/app','force_update':'0'},"
				+ ACCOUNTS + "}");
		Phone again = new Phone().printing();
		again.launch();
		MainTabActivity main = again.waitFor(MainTabActivity.class, 8000);
		// The remembered login makes the second launch open the tabs straight away with the silent
		// login action.
		assertEquals("com.norrario.framerowk.actions.silent_login", main.getIntent().getAction());
		assertTrue(dialogShown(again).contains(string(R.string.suggest_update_msg)));
		// Declining the suggested update keeps the tab screen on top.
		again.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.top() == main);
		// A session exists on the new backend, so the silent login really logged in there.
		assertFalse(((Map<?, ?>) ReflectionHelpers.getField(backend.state(), "sessions")).isEmpty());
	}

	@Test
	public void expiredSessionLogsInAgain() {
		loginScreen();
		logIn("0612345678", "welkom123", true);
		tabs();
		Map<?, ?> sessions = ReflectionHelpers.getField(backend.state(), "sessions");
		String token = DefaultHttpServerLoginProvider.getToken();
		// remembered: the app logs in again behind its dialog
		sessions.clear();
		phone.tab(1);
		// Waits until a new session exists and the login dialog has closed again.
		phone.run(10000, () -> !sessions.isEmpty() && Phone.dialog() == null);
		boolean shown = false;
		// The dialog is already gone, so every dialog shown so far is searched for the login text.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			shown |= Phone.text(d.getWindow().getDecorView()).contains(string(R.string.login_btn_login));
		}
		assertTrue(shown);
		// The re-login replaced the old token with one the backend now holds.
		assertNotEquals(token, DefaultHttpServerLoginProvider.getToken());
		assertTrue(sessions.containsKey(DefaultHttpServerLoginProvider.getToken()));

		// not remembered: the login screen
		UserInfoManager.setRememberLogin(Phone.app(), false);
		// With remember me off, an expired session sends the user back to the login screen
		// instead.
		sessions.clear();
		phone.tab(0);
		phone.waitFor(LoginController.class, 10000);
		logIn("0612345678", "welkom123", false);
		phone.waitFor(MainTabActivity.class, 10000);
		assertTrue(sessions.containsKey(DefaultHttpServerLoginProvider.getToken()));
	}

	@Test
	public void updateCheckSuggestsOrForcesAnUpdate() throws Exception {
		// %s is filled with force_update: 0 only suggests an update, 1 forces it.
		String update = "{'config':{'suggest_update':'1','appstore_version':'2','url_appstore':'https://store.example/app','force_update':'%s'},"
				+ ACCOUNTS + "}";
		backend.stop();
		start(String.format(update, "0"));
		loginScreen();
		assertTrue(dialogShown(phone).contains(string(R.string.suggest_update_msg)));
		phone.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(phone.top() instanceof LoginController);

		backend.stop();
		start(String.format(update, "1"));
		Phone p = new Phone();
		p.launch();
		p.waitFor(LoginController.class, 8000);
		assertTrue(dialogShown(p).contains(string(R.string.force_update_msg)));
		p.press(DialogInterface.BUTTON_POSITIVE);
		// Accepting the forced update opens the store URL from the config in an outside view
		// intent, and the app ends.
		assertEquals(Intent.ACTION_VIEW, p.external.get(0).getAction());
		assertEquals("https://store.example/app", p.external.get(0).getDataString());
		assertTrue(p.exited);

		// Declining a forced update also ends the app, so the user can't go past it.
		Phone declined = new Phone();
		declined.launch();
		declined.waitFor(LoginController.class, 8000);
		assertTrue(dialogShown(declined).contains(string(R.string.force_update_msg)));
		declined.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.exited);
	}

	@Test
	public void notProvisionedAcceptsTheTermsAndActivates() {
		loginScreen();
		logIn("0622222222", "nieuw1234", false);
		TermsActivity terms = phone.waitFor(TermsActivity.class, 10000);
		// A not_provisioned account is shown the terms page first.
		assertEquals("https://terms.example/app/Terms_&_Conditions_Text.html", shadowOf((WebView) terms.findViewById(R.id.terms_body)).getLastLoadedUrl());
		phone.tap(R.id.terms_activate_btn);
		NeedSyncActivity needSync = phone.waitFor(NeedSyncActivity.class, 10000);
		assertEquals("file:///android_asset/first_sync.html", shadowOf((WebView) needSync.findViewById(R.id.web_body)).getLastLoadedUrl());
		// Accepting the terms activates the account on the backend and leads to the first-import
		// offer, with its page loaded from the app's assets.
		assertEquals("active", backend.state().account("0622222222").status);
	}

	@Test
	public void pendingShowsTheActivationPage() {
		// Each pending-type status loads its own activation page, named second in each pair.
		String[][] cases = { { "0633333333", "Activ_No_Ok_Text_Android.html" }, { "0644444444", "Activ_OK_Text.html" } };
		for (String[] c : cases) {
			// A new Phone per case, because closing the activation page ends the app.
			Phone p = new Phone().printing();
			SettingsTest.logIn(p, c[0], "wacht1234");
			ActivateControllerWeb page = p.waitFor(ActivateControllerWeb.class, 10000);
			assertEquals("https://vvm.operator.example/app/" + c[1], shadowOf((WebView) page.findViewById(R.id.activate_web)).getLastLoadedUrl());
			// Close ends the app
			p.tap(R.id.activate_close_btn);
			assertTrue(p.exited);
		}
	}

	@Test
	public void aNewDeviceIsToldAndOffered() throws Exception {
		// the account was last used on another phone
		backend.stop();
		// The same accounts, but the active one now carries another device id, as if it had been
		// used on another phone.
		start("{" + ACCOUNTS.replace(Phone.imei(), "350000000000002") + "}");
		loginScreen();
		logIn("0612345678", "welkom123", false);
		phone.waitFor(MainTabActivity.class, 15000);
		// Login still reaches the tabs and then warns about the new device; accepting opens
		// NewDeviceActivity.
		assertTrue(dialogShown(phone).contains(string(R.string.new_device_alert_message)));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.waitFor(NewDeviceActivity.class, 5000);
	}

	@Test
	public void registerAndHelpPagesOpen() {
		LoginController login = loginScreen();
		phone.tap(R.id.loginRegisterButton);
		assertTrue(Phone.text(phone.waitFor(RegisterActivity.class, 3000)).contains(string(R.string.register_title)));
		phone.tap(R.id.backButton);
		// Back returns to the same login screen instance, so no new login screen was started.
		assertTrue(phone.waitFor(LoginController.class, 3000) == login);
		phone.tap(R.id.loginLink3);
		assertTrue(Phone.text(phone.waitFor(LoginHelpActivity.class, 3000)).contains(string(R.string.more_info_title)));
		phone.tap(R.id.backButton);
		assertTrue(phone.waitFor(LoginController.class, 3000) == login);
	}

	@Test
	public void logOutFromTheSettings() {
		loginScreen();
		logIn("0612345678", "welkom123", true);
		tabs();
		// Logging in with remember me adds one system account of the app's type; logout must
		// remove it.
		assertEquals(1, AccountManager.get(Phone.app()).getAccountsByType("com.norrario.mercury").length);
		Activity voicemails = phone.tab(0);
		phone.tap(R.id.settings_btn);
		phone.waitFor(HiConfigActivity.class, 5000);
		phone.tap(R.id.hi_config_logout);
		assertTrue(dialogShown(phone).contains(string(R.string.logout_dlg_text)));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		LoginController login = phone.waitFor(LoginController.class, 5000);
		Map<?, ?> sessions = ReflectionHelpers.getField(backend.state(), "sessions");
		// Waits up to 5 seconds for the logout to reach the backend and end the session.
		phone.run(5000, () -> sessions.isEmpty());
		assertTrue(sessions.isEmpty());
		assertEquals("", UserInfoManager.retrieveIdFromPrefs(Phone.app()));
		assertFalse(UserInfoManager.getRememberLogin(Phone.app()));
		assertEquals(0, AccountManager.get(Phone.app()).getAccountsByType("com.norrario.mercury").length);
		// The login screen shown after logout has an empty password field even though remember me
		// was on.
		assertEquals("", login.<android.widget.EditText>findViewById(R.id.loginPassEdit).getText().toString());
		// the tab screen's tabs end with it
		assertTrue(voicemails.isDestroyed());
	}
}
