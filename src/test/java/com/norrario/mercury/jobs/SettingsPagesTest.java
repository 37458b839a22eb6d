/*
 * Checks which page each web-view screen loads, reading Robolectric's WebView shadow through url.
 * The seed holds three accounts whose statuses send login down different paths. The active one has
 * another device recorded, the not-provisioned one goes through terms and activation, and the
 * pending one ends on the waiting-list page. Each test logs in with SettingsTest.logIn and then
 * follows the screens it expects.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebView;

import com.norrario.mercury.R;
import com.norrario.mercury.controllers.ActivateControllerWeb;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.controllers.NewDeviceActivity;
import com.norrario.mercury.controllers.TermsActivity;
import com.norrario.mercury.controllers.WebActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;

/** Help, terms and activation pages: each loads its URL or its asset. */
@RunWith(AppRunner.class)
public class SettingsPagesTest {

	/**
	 * Each account's status chooses the path its test takes after login; the first account's
	 * device_model is the text newDeviceAndHelpPages expects on the new-device page.
	 */
	static final String SEED = "{'accounts':[{'number':'0612345678','password':'welkom123','status':'active',"
			+ "'device_id':'111111111111111','device_model':'Maker One'},"
			+ "{'number':'0622222222','password':'nieuw1234','status':'not_provisioned'},"
			+ "{'number':'0633333333','password':'wacht1234','status':'pending'}]}";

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

	static String url(Activity a, int webView) {
		// Reads the last URL loaded into the given WebView from its Robolectric shadow, without
		// rendering anything.
		return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void newDeviceAndHelpPages() {
		// the account's contacts were imported on another phone
		SettingsTest.logIn(phone, "0612345678", "welkom123");
		// The wait of up to 15 s covers the login and the device check that brings up the
		// new-device alert.
		phone.run(15000, () -> Phone.dialogText().contains(Phone.app().getString(R.string.new_device_alert_message)));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		NewDeviceActivity device = phone.waitFor(NewDeviceActivity.class, 3000);
		// This page is given to the view as HTML data, not as a URL, so its content is read; it
		// must name both the recorded device model and this phone's Build manufacturer and model.
		String page = shadowOf((WebView) device.findViewById(R.id.text1)).getLastLoadData().data;
		assertTrue(page, page.contains("Maker One") && page.contains(Build.MANUFACTURER + " - " + Build.MODEL));
		phone.tap(R.id.new_device_cancel);
		phone.waitFor(MainTabActivity.class, 3000);
		phone.tap(R.id.help_btn);
		WebActivity help = phone.waitFor(WebActivity.class, 3000);
		assertEquals("https://voicemail-help.example/faq/FAQ.html", url(help, R.id.webView1));
	}

	@Test
	public void termsAndActivationPages() {
		// A not-provisioned account is sent to the terms page after login, and activating from
		// there leads on to the import offer.
		SettingsTest.logIn(phone, "0622222222", "nieuw1234");
		TermsActivity terms = phone.waitFor(TermsActivity.class, 15000);
		assertEquals("https://terms.example/app/Terms_&_Conditions_Text.html", url(terms, R.id.terms_body));
		phone.tap(R.id.terms_activate_btn);
		NeedSyncActivity sync = phone.waitFor(NeedSyncActivity.class, 10000);
		assertEquals("file:///android_asset/first_sync.html", url(sync, R.id.web_body));
		phone.tap(R.id.need_sync_cancel);
		ActivateControllerWeb done = phone.waitFor(ActivateControllerWeb.class, 3000);
		assertEquals("https://vvm.operator.example/app/Activ_OK_Text.html", url(done, R.id.activate_web));
	}

	@Test
	public void waitingListPage() {
		// A pending account goes straight to the activation page, which loads the waiting-list
		// text.
		SettingsTest.logIn(phone, "0633333333", "wacht1234");
		ActivateControllerWeb page = phone.waitFor(ActivateControllerWeb.class, 15000);
		assertEquals("https://vvm.operator.example/app/Activ_No_Ok_Text_Android.html", url(page, R.id.activate_web));
	}
}
