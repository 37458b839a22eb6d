/*
 * Tests the settings screen and the screens it opens, and provides the logIn and openSettings
 * helpers that the other settings tests reuse. The seed holds one active account with an e-mail
 * address, device_id set to Phone.imei(), and three switches. openSettings logs in, puts off the
 * contact import offered after a first login, opens settings from the tab screen and lets it
 * settle. Each test then acts on the screen and checks the result on the account at the Backend or
 * on screen.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import android.content.DialogInterface;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.norrario.mercury.R;
import com.norrario.mercury.beta.TutoActivity;
import com.norrario.mercury.controllers.ChangeEmailActivity;
import com.norrario.mercury.controllers.ChangePwdActivity;
import com.norrario.mercury.controllers.HiConfigActivity;
import com.norrario.mercury.controllers.LoginController;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;
import com.viewpagerindicator.CirclePageIndicator;

import standin.backend.Backend;
import standin.backend.State;

/** Settings: the settings screen, its switches, e-mail, password, tutorial. */
@RunWith(AppRunner.class)
public class SettingsTest {

	/**
	 * voice_to_email is seeded on and extended_absence_greeting off; the display test checks these
	 * on the toggles and the switch tests flip them.
	 */
	static final String SEED = "{'accounts':[{'number':'0612345678','password':'welkom123','email':'j@x.example','status':'active',"
			+ "'device_id':'" + Phone.imei() + "','settings':{'voicemail_status':'1','voice_to_email':'1','extended_absence_greeting':'0'}}]}";

	Backend backend;
	Phone phone = new Phone().printing();

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(SEED.replace('\'', '"'), Paths.get("stubs/standin/audio"));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Starts the app and logs in on the login screen. */
	static void logIn(Phone phone, String number, String password) {
		// Static so other test classes can log in with their own Phone; it only taps send and
		// leaves each caller to wait for the screen its account's status leads to.
		phone.launch();
		phone.waitFor(LoginController.class, 8000);
		phone.type(R.id.loginUserEdit, number);
		phone.type(R.id.loginPassEdit, password);
		phone.tap(R.id.loginSendButton);
	}

	/** Logs in and opens the settings from the tab screen. */
	static HiConfigActivity openSettings(Phone phone) {
		// Uses fixed credentials, so it works only with an account seeded under this number and
		// password, as the settings tests' seeds provide; it expects the import offer that a first
		// login brings.
		logIn(phone, "0612345678", "welkom123");
		phone.waitFor(NeedSyncActivity.class, 15000);
		phone.tap(R.id.need_sync_cancel); // the first login offers the import: later
		phone.waitFor(MainTabActivity.class, 5000);
		phone.tap(R.id.settings_btn);
		HiConfigActivity cfg = phone.waitFor(HiConfigActivity.class, 5000);
		// The settle gives the screen time to show the account's settings before callers read its
		// toggles.
		phone.settle(1500);
		return cfg;
	}

	State.Account account() {
		return backend.state().account("0612345678");
	}

	@Test
	public void settingsShowTheUserInfoAndTheVersion() throws Exception {
		HiConfigActivity cfg = openSettings(phone);
		String text = Phone.text(cfg);
		// The version comes from the package manager, and the {0} placeholder of config_version is
		// filled in by hand to build the line the screen should show.
		String version = cfg.getPackageManager().getPackageInfo(cfg.getPackageName(), 0).versionName;
		assertTrue(text, text.contains("j@x.example"));
		assertTrue(text, text.contains(cfg.getString(R.string.config_version).replace("{0}", version)));
		assertTrue(((ToggleButton) cfg.findViewById(R.id.voice_to_email_btn)).isChecked());
		assertFalse(((ToggleButton) cfg.findViewById(R.id.extended_btn)).isChecked());
	}

	@Test
	public void switchesAreSavedAtTheStandIn() {
		HiConfigActivity cfg = openSettings(phone);
		// box1 flips voice to e-mail from its seeded 1 to 0 and box3 flips the extended greeting
		// from 0 to 1; each settle gives the save time to reach the Backend.
		phone.tap(R.id.box1);
		phone.settle(1500);
		assertEquals("0", account().settings.get("voice_to_email"));
		phone.tap(R.id.box3);
		phone.settle(1500);
		assertEquals("1", account().settings.get("extended_absence_greeting"));
		// while the extended greeting is on, voicemail to e-mail can't be switched
		assertFalse(cfg.findViewById(R.id.voice_to_email_btn).isEnabled());
	}

	@Test
	public void aFailedSaveRevertsTheSwitch() {
		HiConfigActivity cfg = openSettings(phone);
		// With the Backend stopped the save cannot succeed; the switch must fall back to off, and
		// a connection-error toast must show.
		backend.stop();
		phone.tap(R.id.box3);
		phone.settle(3000);
		assertFalse(((ToggleButton) cfg.findViewById(R.id.extended_btn)).isChecked());
		assertEquals(Phone.app().getString(R.string.conection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changeEmail() {
		openSettings(phone);
		phone.tap(R.id.config_feedback_btn);
		phone.waitFor(ChangeEmailActivity.class, 3000);
		// Each invalid pair brings a dialog that must be dismissed before the form takes new
		// input: first an address without a domain ending, then two addresses that differ.
		phone.type(R.id.emailEdit, "nieuw@x");
		phone.type(R.id.repeatEmailEdit, "nieuw@x");
		phone.tap(R.id.sendButton);
		assertTrue(Phone.dialogText().contains(Phone.app().getString(R.string._alertEmailNotValid)));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.type(R.id.emailEdit, "nieuw@x.example");
		phone.type(R.id.repeatEmailEdit, "nieuw@y.example");
		phone.tap(R.id.sendButton);
		assertTrue(Phone.dialogText().contains(Phone.app().getString(R.string._alertEmailsDontMatch)));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.type(R.id.repeatEmailEdit, "nieuw@x.example");
		phone.tap(R.id.sendButton);
		phone.waitFor(HiConfigActivity.class, 5000);
		assertEquals("nieuw@x.example", account().email);
		assertEquals(Phone.app().getString(R.string._emailModificationConfirmation), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePassword() {
		openSettings(phone);
		phone.tap(R.id.config_pwd_btn);
		phone.waitFor(ChangePwdActivity.class, 3000);
		String[][] tries = {
			// current, new, repeat, the message: the app's rules, then the stand-in's codes 005 and 004
			{ "", "geheim123", "geheim123", Phone.app().getString(R.string._pwdAlertBadCredentials) },
			{ "welkom123", "kort1", "kort1", Phone.app().getString(R.string._pwdAlertNotValid) },
			{ "welkom123", "geheim123", "geheim124", Phone.app().getString(R.string._pwdAlertDontMatch) },
			{ "fout12345", "geheim123", "geheim123", Phone.app().getString(R.string._pwdAlertBadCredentials) },
			{ "welkom123", "^1234567", "^1234567", Phone.app().getString(R.string._pwdAlertNotValid) },
		};
		// Each try must fail with its expected message and leave the password at the Backend
		// unchanged; all three fields are typed again for every try.
		for (String[] t : tries) {
			phone.type(R.id.currentPwdEdit, t[0]);
			phone.type(R.id.newPwdEdit, t[1]);
			phone.type(R.id.repeatNewPwdEdit, t[2]);
			phone.tap(R.id.sendButton);
			// Some of the messages depend on the server's reply, so the loop waits up to 3 s for
			// the dialog before asserting.
			phone.run(3000, () -> Phone.dialogText().contains(t[3]));
			assertTrue(t[1] + ": " + Phone.dialogText(), Phone.dialogText().contains(t[3]));
			phone.press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("welkom123", account().password);
		}
		phone.type(R.id.currentPwdEdit, "welkom123");
		phone.type(R.id.newPwdEdit, "geheim123");
		phone.type(R.id.repeatNewPwdEdit, "geheim123");
		phone.tap(R.id.sendButton);
		phone.waitFor(HiConfigActivity.class, 5000);
		assertEquals("geheim123", account().password);
	}

	@Test
	public void tutorialHasThreePagesAndFinish() {
		openSettings(phone);
		phone.tap(R.id.config_tutorial_btn);
		TutoActivity tuto = phone.waitFor(TutoActivity.class, 3000);
		ViewPager pager = (ViewPager) tuto.findViewById(R.id.pager);
		// The tutorial opened from settings has three pages; the import screen in SyncTest shows
		// four.
		assertEquals(3, pager.getAdapter().getCount());
		CirclePageIndicator indicator = (CirclePageIndicator) tuto.findViewById(R.id.indicator);
		assertTrue(indicator.isShown());
		// Moves to the last page and, after the settle, checks its image by the drawable resource
		// it was created from.
		pager.setCurrentItem(2);
		phone.settle(300);
		ImageView page3 = (ImageView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.image1);
		assertEquals(R.drawable.sync_step3, shadowOf(page3.getDrawable()).getCreatedFromResId());
		// Finish closes the tutorial and returns to the settings screen.
		phone.tap(R.id.wellcome_finish);
		phone.waitFor(HiConfigActivity.class, 3000);
	}
}
