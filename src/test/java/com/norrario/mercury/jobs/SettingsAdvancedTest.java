/*
 * Tests the advanced settings screen, reached through the settings screen that
 * SettingsTest.openSettings logs into. The seed holds one active account with device_id set to
 * Phone.imei(), voicemail on, one personal greeting and one contact that uses it. Tests act
 * through confirmation dialogs. They read the results from the Backend's account or from the
 * intents the app hands on, which are collected in phone.external.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.ActivateControllerWeb;
import com.norrario.mercury.controllers.AdvancedConfigActivity;
import com.norrario.mercury.controllers.HiConfigActivity;
import com.norrario.mercury.controllers.ImportRestoreActivity;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;
import standin.backend.State;

/** Advanced settings: voicemail on/off, default greeting to all, unsubscribe, restore. */
@RunWith(AppRunner.class)
public class SettingsAdvancedTest {

	/**
	 * The contact's personal_greeting refers to greeting 11, so
	 * defaultGreetingIsAppliedToAllContacts can watch it change to -1.
	 */
	static final String SEED = "{'accounts':[{'number':'0612345678','password':'welkom123','email':'j@x.example','status':'active',"
			+ "'device_id':'" + Phone.imei() + "','settings':{'voicemail_status':'1','voice_to_email':'0','extended_absence_greeting':'0'},"
			+ "'greetings':[{'id':'11','name':'Thuis','description':'t','audio':'greeting-personal.wav'}],"
			+ "'contacts':[{'first_name':'Anna','contact_items':[{'type':'3','value':'0611111111'}],'personal_greeting':'11'}]}]}";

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

	State.Account account() {
		return backend.state().account("0612345678");
	}

	AdvancedConfigActivity openAdvanced() {
		// openAdvanced is called again after going back, which opens the screen anew so it reads
		// the voicemail status again; the 1 s settle lets it finish starting before a test taps
		// anything.
		phone.tap(R.id.config_advance_btn);
		AdvancedConfigActivity adv = phone.waitFor(AdvancedConfigActivity.class, 3000);
		phone.settle(1000);
		return adv;
	}

	/** Confirms the on/off dialog and returns the number the dialer was asked to call. */
	String dialled() {
		// The app does not dial by itself: the call intent is the last one recorded in
		// phone.external, and its scheme-specific part is the number without the tel: prefix.
		phone.tap(R.id.box1);
		phone.press(DialogInterface.BUTTON_POSITIVE);
		Intent call = phone.external.get(phone.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	@Test
	public void voicemailOnOffDialsTheServiceCodes() {
		SettingsTest.openSettings(phone);
		openAdvanced();
		// a tap on the switch that is then cancelled leaves it as the service has it
		ToggleButton toggle = (ToggleButton) phone.top().findViewById(R.id.voicemail_onoff_btn);
		// A tap cancelled with the negative button must leave the toggle checked, because the
		// seeded voicemail_status is 1.
		phone.tap(R.id.voicemail_onoff_btn);
		phone.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(toggle.isChecked());
		// dialled confirms the switch for real, and the service code it dials depends on the
		// status the screen read.
		assertEquals("12339", dialled());
		// the operator switched it off; the screen reads the status again when opened
		account().settings.put("voicemail_status", "0");
		phone.back();
		phone.waitFor(HiConfigActivity.class, 3000);
		openAdvanced();
		assertEquals("12331", dialled());
	}

	@Test
	public void defaultGreetingIsAppliedToAllContacts() {
		SettingsTest.openSettings(phone);
		openAdvanced();
		phone.tap(R.id.default_greetingBtn);
		phone.press(DialogInterface.BUTTON_POSITIVE);
		// Waits up to 3 s for the change to reach the Backend; after the confirmation the
		// contact's personal greeting must be -1.
		phone.run(3000, () -> "-1".equals(account().contacts.get(0).personalGreeting));
		assertEquals("-1", account().contacts.get(0).personalGreeting);
	}

	@Test
	public void unsubscribeDeactivatesAndLogsOut() {
		SettingsTest.openSettings(phone);
		openAdvanced();
		phone.tap(R.id.hi_config_ususcribe);
		phone.press(DialogInterface.BUTTON_POSITIVE);
		ActivateControllerWeb page = phone.waitFor(ActivateControllerWeb.class, 5000);
		phone.settle(500);
		// Unsubscribing must change the account's status at the Backend and empty the saved
		// username; the assertion message shows the stored value when it is not empty.
		assertEquals("not_provisioned", account().status);
		assertEquals(View.VISIBLE, page.findViewById(R.id.image_unsubscribe).getVisibility());
		assertTrue(Phone.text(page).contains(page.getString(R.string.deactivated_title)));
		assertTrue(String.valueOf(UserInfoManager.retrieveUsernameFromPrefs(page)), "".equals(UserInfoManager.retrieveUsernameFromPrefs(page)));
		// Close shows once the page is done, and ends the settings and the tab screen
		assertEquals(View.VISIBLE, page.findViewById(R.id.activate_close_btn).getVisibility());
		phone.tap(R.id.activate_close_btn);
		// After Close, neither the settings screen nor the tab screen may be on top.
		assertFalse(phone.top() instanceof HiConfigActivity || phone.top() instanceof MainTabActivity);
	}

	@Test
	public void restoreIsOfferedByTheAccountButtonsMenu() {
		SettingsTest.openSettings(phone);
		AdvancedConfigActivity adv = openAdvanced();
		// The restore choice is offered by a long press on the account button, not by a tap.
		adv.findViewById(R.id.config_advance_account).performLongClick();
		phone.choose(adv.getString(R.string.import_restore_dialog_restore));
		phone.waitFor(ImportRestoreActivity.class, 3000);
	}
}
