/*
 * Drives the tab screen and the contact screens it opens through the harness Phone, against a
 * Backend seeded from SEED, and checks both what the screens show and what the backend's State
 * recorded. The @Before method stores a remembered login in the app's preferences and starts
 * MainTabFragment with the silent-login action. It then takes tab index 2 as the contacts list and
 * waits until the seeded contact Bert is listed, so every test begins on a loaded list. Tests read
 * the list through listed(), open rows through tapRow() and openContact(), and assert against
 * account, whose fields change as the app's requests reach the backend.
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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norrario.framework.model.VoiceMail;
import com.norrario.framework.widgets.BadgeView;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.MyVoiceMailAdapter;
import com.norrario.mercury.beta.WellcomeActivity;
import com.norrario.mercury.controllers.ContactDetailsActivity;
import com.norrario.mercury.controllers.ContactGreetingActivity;
import com.norrario.mercury.controllers.EditContactActivity;
import com.norrario.mercury.controllers.MainTabFragment;
import com.norrario.mercury.controllers.NewContactActivity;
import com.norrario.mercury.controllers.OldContactsActivity;
import com.norrario.mercury.controllers.RecordContactGreetingActivity;
import com.norrario.mercury.controllers.SearchContactsActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Microphone;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;
import standin.backend.State;

/**
 * The older tab screen (MainTabFragment, which nothing in the app starts) and the server-side contact screens it
 * leads to, against the stand-in's address book. The user has logged in before with "remember me".
 */
@RunWith(AppRunner.class)
public class OrphanContactsTest {

	/**
	 * Written with single quotes so it fits a Java literal; setUp swaps them for double quotes
	 * before the backend parses it. The one voicemail is flagged new, which is what the first
	 * tab's badge must count, and the second contact's personal_greeting points at the account
	 * greeting with id 10.
	 */
	static final String SEED = "{'system_greetings':[{'id':'1','name':'Standaard','description':'s','audio':'greeting-system.wav'}],"
			+ "'accounts':[{'number':'0612345678','password':'welkom123','status':'active',"
			+ "'greetings':[{'id':'10','name':'Kantoor','description':'k','audio':'greeting-personal.wav'}],"
			+ "'voicemails':[{'id':'5','caller':'0611111111','date':'20240101100000','new':true,'audio':'voicemail1.wav'}],"
			+ "'contacts':[{'id':'7','first_name':'Anna','last_name':'Bos','contact_items':[{'type':'3','value':'0611111111'}]},"
			+ "{'id':'8','first_name':'Bert','contact_items':[{'type':'1','value':'0201234567'}],'personal_greeting':'10'}]}]}";

	Backend backend;
	/**
	 * Server-side state of the seeded number; tests read it after an action to see what the app
	 * sent.
	 */
	State.Account account;
	final Phone phone = new Phone().printing();
	MainTabFragment main;
	/**
	 * The contacts tab's activity, taken from tab index 2 of main in setUp.
	 */
	OldContactsActivity contacts;

	@Before
	public void openTheContactsTab() throws Exception {
		backend = Backend.start(SEED.replace('\'', '"'), Paths.get("stubs/standin/audio"));
		account = backend.state().account("0612345678");
		// Every media source reports a 3000 ms duration and no preparation delay, so players in
		// these screens can prepare without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// what the app keeps of a user who logged in with "remember me" and imported the contacts
		Context c = Phone.app();
		UserInfoManager.setUsernameInPrefs(c, account.number);
		UserInfoManager.setPasswordInPrefs(c, account.password);
		UserInfoManager.setIdInPrefs(c, account.idUser);
		UserInfoManager.setRememberLogin(c, true);
		UserInfoManager.setForceImportContacts(c, false, account.number);
		main = (MainTabFragment) phone.start(new Intent(c, MainTabFragment.class).setAction("com.norrario.framerowk.actions.silent_login"), -1);
		phone.settle(1000);
		// The cast fails if the contacts list stops being the tab at index 2.
		contacts = (OldContactsActivity) phone.tab(2);
		// Waits up to 8000 ms until the second seeded contact is listed, so the server's contacts
		// have loaded before any test runs.
		phone.run(8000, () -> listed().contains("Bert"));
	}

	@After
	public void tearDown() {
		// The ShadowAudioRecord source is cleared here so that a source one test sets does not
		// carry over into the next test.
		backend.stop();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Joined row text as Phone.text renders it, e.g. "A | Anna Bos | B | Bert | Kantoor |", where
	 * each single letter comes before the names it starts.
	 */
	String listed() {
		return Phone.text(contacts.findViewById(R.id.listViewContacts));
	}

	/** Taps the row that shows this text. */
	void tapRow(ListView list, String text) {
		// Only rows that are laid out as child views are searched, so a row scrolled out of view
		// is not found and the method throws.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Phone.text(list.getChildAt(i)).contains(text)) {
				// Child index i counts from the first visible row; adding getFirstVisiblePosition
				// gives the adapter position, e.g. child 1 with first visible 3 is position 4.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				// Gives the click's handlers 500 ms to run before the caller checks the result.
				phone.run(500, null);
				return;
			}
		// The message carries the whole list's text so a failure shows what was there instead.
		throw new AssertionError("no row " + text + " in " + Phone.text(list));
	}

	ContactDetailsActivity openContact(String name) {
		tapRow((ListView) contacts.findViewById(R.id.listViewContacts), name);
		// Returns once ContactDetailsActivity is reached, or fails after 3000 ms.
		return phone.waitFor(ContactDetailsActivity.class, 3000);
	}

	@Test
	public void tabsShowTheNewVoicemailsAndTheServerContacts() {
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		BadgeView badge = (BadgeView) host.getTabWidget().getChildAt(0).findViewById(R.id.badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// One, matching the single voicemail flagged new in SEED.
		assertEquals(1, badge.getBadgeCount());
		// Rows come sorted by name under letter headers, and Bert's row also shows the name of his
		// personal greeting.
		assertEquals("A | Anna Bos | B | Bert | Kantoor |", listed());
	}

	@Test
	public void searchFindsAContactAndOpensIt() {
		phone.tap(R.id.contacts_searchbar);
		SearchContactsActivity search = phone.waitFor(SearchContactsActivity.class, 3000);
		// The filtered list must hold only Bert, so the match ignores case: "ber" occurs in "Bert"
		// only with a capital B, and not at all in "Anna Bos".
		phone.type(R.id.editTextSearch, "ber");
		phone.settle(300);
		ListView found = (ListView) search.findViewById(R.id.listViewFiltered);
		assertEquals("Bert |", Phone.text(found));
		tapRow(found, "Bert");
		// The details screen shows the number seeded for Bert.
		assertTrue(Phone.text(phone.waitFor(ContactDetailsActivity.class, 3000)).contains("0201234567"));
	}

	@Test
	public void syncButtonSyncsAgainOnceImported() {
		// A last-sync time of now marks this number's contacts as already synced; onResumeMainTab
		// is called directly so the tab re-reads it before the sync box is checked.
		UserInfoManager.setLastSyncUserContacts(Phone.app(), account.number, System.currentTimeMillis());
		contacts.onResumeMainTab();
		assertFalse(contacts.findViewById(R.id.sync_box).isShown());
		phone.tap(R.id.contacts_sync_btn);
		// The sync button hands over to the welcome screen with the boolean extra "sync" set.
		assertTrue(phone.waitFor(WellcomeActivity.class, 3000).getIntent().getBooleanExtra("sync", false));
	}

	@Test
	public void addsAContact() {
		phone.menu(contacts, contacts.getString(R.string.add_contact));
		phone.waitFor(NewContactActivity.class, 3000);
		phone.type(R.id.contact_edit_name_edit, "Carla");
		phone.type(R.id.contact_edit_phone_edit, "0633333333");
		phone.tap(R.id.contact_edit_save_button);
		ContactDetailsActivity details = phone.waitFor(ContactDetailsActivity.class, 5000);
		assertTrue(Phone.text(details).contains("Carla | Mobiel | 0633333333"));
		// Index 2 because the new contact is appended after the two seeded ones.
		assertEquals("Carla", account.contacts.get(2).firstName);
		phone.back();
		// Back from the details returns to the list, which must now show Carla under a C header.
		assertTrue(listed(), listed().contains("C | Carla"));
	}

	@Test
	public void editsAContactAndSendsItsCallsToVoicemail() {
		openContact("Bert");
		phone.menu(phone.top(), contacts.getString(R.string.edit));
		EditContactActivity edit = phone.waitFor(EditContactActivity.class, 3000);
		CheckBox toVoicemail = (CheckBox) edit.findViewById(R.id.contact_edit_inbox_check);
		// Bert has no personal_forwarding_calls in the seed, so the box starts unchecked.
		assertFalse(toVoicemail.isChecked());
		phone.type(R.id.contact_edit_lastname_edit, "Vos");
		toVoicemail.setChecked(true);
		phone.tap(R.id.contact_edit_save_button);
		ContactDetailsActivity details = phone.waitFor(ContactDetailsActivity.class, 5000);
		// Index 1 is the second seeded contact.
		State.Contact bert = account.contacts.get(1);
		assertEquals("Vos", bert.lastName);
		// A checked box is sent to the backend as personalForwardingCalls "0".
		assertEquals("0", bert.personalForwardingCalls);
		assertTrue(Phone.text(details).contains("Bert Vos"));
		assertTrue(((CheckBox) details.findViewById(R.id.contact_details_inbox_check)).isChecked());
	}

	@Test
	public void playBeforeTheContactIsKnownDoesNothing() {
		// a caller that the address book doesn't hold
		Activity details = phone.start(new Intent(Phone.app(), ContactDetailsActivity.class).putExtra("idContact", "99"), 8);
		phone.tap(R.id.greeting_cell_play);
		// Passes only if the tap leaves this screen on top and not finishing.
		assertTrue(phone.top() == details);
		assertFalse(details.isFinishing());
	}

	@Test
	public void deletesOneContact() {
		openContact("Anna");
		phone.menu(phone.top(), contacts.getString(R.string.delete));
		// Deleting a single contact asks for confirmation, answered here with the positive button.
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.run(5000, () -> phone.top() == main);
		// The backend flags the contact deleted rather than removing it, so index 0 still refers
		// to Anna.
		assertTrue(account.contacts.get(0).deleted);
		assertEquals("B | Bert | Kantoor |", listed());
	}

	@Test
	public void deletesAllContacts() {
		// The same menu title on the list screen deletes every contact, with no confirmation
		// press.
		phone.menu(contacts, contacts.getString(R.string.delete));
		phone.run(5000, () -> account.contacts.get(0).deleted && account.contacts.get(1).deleted);
		assertTrue(account.contacts.get(0).deleted && account.contacts.get(1).deleted);
	}

	@Test
	public void choosesAGreetingForAContact() {
		openContact("Bert");
		phone.tap(R.id.greeting_cell_config);
		ContactGreetingActivity greetings = phone.waitFor(ContactGreetingActivity.class, 3000);
		// Gives the greeting list time to load before a row is looked up.
		phone.settle(1000);
		// The system greeting from SEED, with id "1".
		tapRow((ListView) greetings.findViewById(R.id.greeting_list), "Standaard");
		// The select button appears only after a greeting row is chosen; the test waits up to 3000
		// ms for it.
		phone.run(3000, () -> greetings.findViewById(R.id.greeting_player_select).isShown());
		phone.tap(R.id.greeting_player_select);
		ContactDetailsActivity details = phone.waitFor(ContactDetailsActivity.class, 5000);
		// Selecting stores the system greeting's id as the contact's personal greeting.
		assertEquals("1", account.contacts.get(1).personalGreeting);
		assertEquals("Standaard", ((TextView) details.findViewById(R.id.greeting_cell_name)).getText().toString());
	}

	@Test
	public void recordsAGreetingForAContact() {
		// A constant sample of 900 gives the recorder non-silent input.
		Microphone.hear(i -> (short) 900);
		openContact("Bert");
		phone.tap(R.id.greeting_cell_config);
		phone.waitFor(ContactGreetingActivity.class, 3000);
		phone.tap(R.id.record_box);
		Activity record = phone.waitFor(RecordContactGreetingActivity.class, 3000);
		assertTrue(Phone.text(record), Phone.text(record).contains("Bert"));
		// The first tap starts recording and the second, 500 ms later, stops it.
		phone.tap(R.id.record_greeting_rec);
		phone.settle(500);
		phone.tap(R.id.record_greeting_rec);
		phone.type(R.id.record_greeting_name, "Voor Bert");
		phone.tap(R.id.record_greetings_save_button);
		// Waits up to 8000 ms, covering the upload, for the return to the greeting list.
		phone.waitFor(ContactGreetingActivity.class, 8000);
		// Index 1 because the new greeting follows the seeded one.
		State.Greeting made = account.greetings.get(1);
		assertEquals("Voor Bert", made.name);
		// The new greeting is also made Bert's personal greeting.
		assertEquals(made.id, account.contacts.get(1).personalGreeting);
		phone.back();
		ContactDetailsActivity details = phone.waitFor(ContactDetailsActivity.class, 3000);
		assertEquals("Voor Bert", ((TextView) details.findViewById(R.id.greeting_cell_name)).getText().toString());
	}

	@Test
	public void voicemailRowOpensTheCallersContact() throws Exception {
		// the voicemail list adapter that no screen uses, in a list of a screen of its own
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain Activity hosts the adapter in a ListView of its own; the constructor's other
		// arguments are passed as 0 and null.
		ListView rows = new ListView(host);
		host.setContentView(rows);
		MyVoiceMailAdapter adapter = new MyVoiceMailAdapter(host, rows, 0, null);
		// idcontact 7 is Anna's id in the seed, which is the contact the details screen must later
		// load.
		adapter.getData().add(VoiceMail.parse("{'id':'5','bnew':'1','contactnumber':'0611111111','type':'V',"
				+ "'datetime':'20240101100000','idcontact':'7','firstnamedesc':'Anna','lastnamedesc':'Bos','duration':3}"));
		rows.setAdapter(adapter);
		phone.settle(300);
		assertEquals(1, adapter.getCount());
		assertTrue(Phone.text(rows), Phone.text(rows).contains("Anna Bos"));
		// Clicking the contact image starts an activity from host; Robolectric records the intent
		// instead of launching it, so it is read back and started through the Phone.
		rows.getChildAt(0).findViewById(R.id.inboxContactImg).performClick();
		Intent open = shadowOf(host).getNextStartedActivity();
		Activity details = phone.start(open, 8);
		// Waits up to 5000 ms for the contact to load from the backend before the full line is
		// checked.
		phone.run(5000, () -> Phone.text(details).contains("Anna Bos"));
		assertTrue(Phone.text(details), Phone.text(details).contains("Anna Bos | Mobiel | 0611111111"));
	}
}
