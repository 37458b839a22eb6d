/*
 * Drives the app's contacts tab end to end through the Phone harness. The setup fills the phone's
 * contacts provider with three contacts. It starts a Backend whose account owns two greetings and
 * an address book entry for Anna, copies Anna and Bert into the app's own contacts provider as an
 * earlier import, logs in and waits until tab 2 shows Anna's greeting. Each test taps through the
 * tab, search, a contact's detail or its greeting list, then checks the screens and the Backend's
 * State.Account, which the app's requests change. The Backend is stopped and the recorded audio
 * source cleared after each test.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrario.framework.utils.AudioRec;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.AndroidGreetingActivity;
import com.norrario.mercury.beta.ContactAndroidDetailActivity;
import com.norrario.mercury.beta.ContactsActivity;
import com.norrario.mercury.beta.SearchNativeContacts;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.MtvActivity;
import com.norrario.mercury.controllers.RecordContactGreetingActivity;
import com.norrario.mercury.controllers.WebActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Microphone;
import com.norrario.mercury.harness.Phone;
import com.norrario.mercury.providers.HiContactsProvider;

import standin.backend.Backend;
import standin.backend.State;
import standin.contacts.ContactsProviderStandIn;

/**
 * The contacts tab (live path): from the launcher, logged in, with the phone's contacts in the
 * stand-in contacts provider, imported before on this phone (the account's device), and an address book at the
 * stand-in backend.
 */
@RunWith(AppRunner.class)
public class ContactsTest {

	/**
	 * Folder that the Backend serves greeting audio from; assertPlays compares the played file
	 * with a file here byte for byte.
	 */
	static final Path AUDIO = Paths.get("stubs/standin/audio");
	/**
	 * Login number; it is also the account's number at the Backend and the username on each row of
	 * the app's contacts copy.
	 */
	static final String USER = "0612345678";

	Backend backend;
	State.Account account;
	final Phone phone = new Phone();
	ContactsActivity tab;
	/**
	 * Contact ids from the phone's contacts provider; Anna's also keys her Backend entry through
	 * device_id, which lets the app match the two.
	 */
	long anna, bert;

	@Before
	public void logInAndOpenTheContactsTab() throws Exception {
		ContentResolver resolver = Phone.app().getContentResolver();
		// The provider must be registered under the ContactsContract authority before addContact
		// runs, or the resolver's inserts would not reach it.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		anna = ContactsProviderStandIn.addContact(resolver, null, "Anna de Vries", "0611111111");
		bert = ContactsProviderStandIn.addContact(resolver, null, "Bert Bakker", "0622222222", "0201234567");
		// A contact without a number: no test expects it in the list, and it gets no row in the
		// app's copy below.
		ContactsProviderStandIn.addContact(resolver, null, "Zonder Nummer");
		// Single quotes keep the JSON readable and are swapped for double quotes before parsing.
		// The account's device_id is this phone's IMEI, its settings make greeting 10 the default,
		// and Anna's entry carries greeting 11; Bert has no entry.
		backend = Backend.start(("{'system_greetings':[{'id':'1','name':'Standaard','description':'s','audio':'greeting-system.wav'}],"
				+ "'accounts':[{'number':'" + USER + "','password':'welkom123','status':'active','device_id':'" + Phone.imei() + "',"
				+ "'settings':{'greetid':'10'},"
				+ "'greetings':[{'id':'10','name':'Kantoor','description':'k','audio':'greeting-system.wav'},"
				+ "{'id':'11','name':'Thuis','description':'t','audio':'greeting-personal.wav'}],"
				+ "'contacts':[{'device_id':'" + anna + "','first_name':'Anna','last_name':'de Vries',"
				+ "'contact_items':[{'type':'3','value':'0611111111'}],'personal_greeting':'11'}]}]}").replace('\'', '"'), AUDIO);
		// The Backend's live state: tests read it to see what the app saved and change it to
		// simulate edits made elsewhere.
		account = backend.state().account(USER);
		// imported on this phone before: the app's copy of the phone's contacts and the time of that import
		UserInfoManager.setLastSyncUserContacts(Phone.app(), USER, 1000L);
		// An import time of 1000 rather than -1 marks the contacts as already imported, and no
		// forced import is pending.
		UserInfoManager.setForceImportContacts(Phone.app(), false, USER);
		// One row per phone contact with a number, linked back through internal_id to its id in
		// the phone's provider.
		for (Object[] c : new Object[][] { { anna, "Anna", "de Vries", "0611111111" }, { bert, "Bert", "Bakker", "0622222222" } }) {
			ContentValues row = new ContentValues();
			row.put("internal_id", String.valueOf(c[0]));
			row.put("name", (String) c[1]);
			row.put("last_name", (String) c[2]);
			row.put("phone1", (String) c[3]);
			row.put("phone1_clean", (String) c[3]);
			row.put("username", USER);
			resolver.insert(HiContactsProvider.CONTENT_URI, row);
		}
		// Every media source reports a 60000 ms length and prepares with no delay, so greeting
		// playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		SettingsTest.logIn(phone, USER, "welkom123");
		// Login ends on the main tab screen; settling lets its tab activities finish starting
		// before tab 2 is taken.
		phone.waitFor(MainTabActivity.class, 15000);
		phone.settle(500);
		tab = (ContactsActivity) phone.tab(2);
		// Setup ends only once the list shows Thuis, so the Backend's address book has been merged
		// into the phone's contacts.
		phone.run(8000, () -> rows().contains("Thuis"));
	}

	@After
	public void tearDown() {
		backend.stop();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void listsThePhoneContactsWithANumberMarkedFromTheAddressBook() {
		// Each row shows its section letter, the name and any greeting; Bert has none because the
		// Backend has no entry for him.
		assertEquals("A | Anna de Vries | Thuis | B | Bert Bakker", rows());
		// a change at the stand-in shows when the tab comes back
		State.Contact c = account.contacts.get(0);
		c.personalGreeting = "10";
		// The new greeting id is paired with a fresh modified time, and leaving for tab 0 and
		// coming back gives the tab its chance to reload.
		c.modified = System.currentTimeMillis();
		phone.tab(0);
		phone.tab(2);
		phone.run(5000, () -> rows().contains("Kantoor"));
		assertEquals("A | Anna de Vries | Kantoor | B | Bert Bakker", rows());
	}

	@Test
	public void searchesByNameAndOpensAContact() {
		click(tab.findViewById(R.id.contacts_searchbar));
		SearchNativeContacts search = phone.waitFor(SearchNativeContacts.class, 3000);
		phone.type(R.id.editTextSearch, "bak");
		ListView list = (ListView) search.findViewById(R.id.listViewFiltered);
		// The query matches only Bert Bakker, so the filtered list is waited on until it holds one
		// row.
		phone.run(3000, () -> list.getCount() == 1);
		assertEquals("Bert Bakker", shown(list));
		click(list, "Bert Bakker");
		ContactAndroidDetailActivity detail = phone.waitFor(ContactAndroidDetailActivity.class, 3000);
		assertEquals("Bert Bakker", text(detail, R.id.contact_detail_fullname));
	}

	@Test
	public void addsAContactInThePhonesEditor() {
		phone.menu(tab, "Contact toevoegen");
		// phone.external collects intents that leave the app; the menu item hands off to the
		// phone's own contact editor.
		Intent insert = phone.external.get(0);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
	}

	@Test
	public void showsAContactToCallTextOrLookUp() {
		ContactAndroidDetailActivity detail = open("Bert Bakker");
		assertEquals("0622222222", text(detail, R.id.contact_phone));
		assertEquals("0201234567", text(detail, R.id.contact_home));

		phone.tap(R.id.contact_phone);
		assertEquals("tel:0622222222", phone.external.get(0).getData().toString());
		phone.tap(R.id.contact_detail_send_btn);
		assertTrue(Phone.dialogText(), Phone.dialogText().contains("Sms sturen naar"));
		// Bert has two numbers, so texting first asks which one; choosing the home number yields
		// the second outside intent.
		phone.choose("0201234567");
		assertEquals(Intent.ACTION_SENDTO, phone.external.get(1).getAction());
		assertEquals("smsto:0201234567", phone.external.get(1).getData().toString());

		phone.tap(R.id.contact_phone_icon);
		MtvActivity mtv = phone.waitFor(MtvActivity.class, 3000);
		assertEquals("http://vvm-test.example/app/user.html",
				shadowOf((WebView) mtv.findViewById(R.id.mtv_text1)).getLastLoadedUrl());
	}

	@Test
	public void playsTheGreetingThatAContactHears() throws Exception {
		open("Anna de Vries");
		assertPlays("Thuis", "greeting-personal.wav");
		phone.back();
		// without a greeting of its own a contact hears the account's
		open("Bert Bakker");
		// Bert's detail plays Kantoor, greeting 10, which the account's settings name as its
		// greeting.
		assertPlays("Kantoor", "greeting-system.wav");
	}

	@Test
	public void choosesAPersonalGreetingForAContact() {
		ContactAndroidDetailActivity detail = open("Bert Bakker");
		AndroidGreetingActivity greetings = openGreetings();
		ListView list = (ListView) greetings.findViewById(R.id.greeting_list);
		// The greeting list fills after the screen opens; waiting for all three rows avoids
		// clicking before they exist.
		phone.run(5000, () -> list.getCount() == 3);
		assertEquals("Kantoor", text(greetings, R.id.greeting_cell_name));

		click(list, "Thuis");
		phone.run(5000, AudioUtils::isPlaying);
		assertEquals("Thuis", text(greetings, R.id.greeting_player_title));
		phone.tap(R.id.greeting_player_select);
		phone.waitFor(ContactAndroidDetailActivity.class, 5000);
		phone.run(3000, () -> text(detail, R.id.greeting_cell_name).equals("Thuis"));
		assertEquals("Thuis", text(detail, R.id.greeting_cell_name));
		// Bert had no entry at the Backend, so choosing a greeting creates a second one, linked by
		// his phone contact id.
		State.Contact made = account.contacts.get(1);
		assertEquals(String.valueOf(bert), made.deviceId);
		assertEquals("11", made.personalGreeting);
	}

	@Test
	public void selectingTheGreetingPlayedAtTheTopKeepsIt() {
		open("Anna de Vries");
		AndroidGreetingActivity greetings = openGreetings();
		ListView list = (ListView) greetings.findViewById(R.id.greeting_list);
		phone.run(5000, () -> list.getCount() == 3);
		click(list, "Kantoor");
		// After cancelling the player for Kantoor, the play button at the top brings back Anna's
		// current greeting, Thuis; selecting it must leave her greeting at 11.
		phone.tap(R.id.greeting_player_cancel);
		phone.tap(R.id.greeting_cell_play);
		assertEquals("Thuis", text(greetings, R.id.greeting_player_title));
		phone.tap(R.id.greeting_player_select);
		phone.settle(1000);
		assertEquals("11", account.contacts.get(0).personalGreeting);
	}

	@Test
	public void deletesAGreetingThatAContactHad() {
		open("Bert Bakker");
		AndroidGreetingActivity greetings = openGreetings();
		ListView list = (ListView) greetings.findViewById(R.id.greeting_list);
		phone.run(5000, () -> list.getCount() == 3);
		// Each greeting row has its own config button, whose menu offers removing the greeting.
		click(row(list, "Thuis").findViewById(R.id.greeting_cell_config));
		phone.choose("Verwijderen");
		phone.run(5000, () -> list.getCount() == 2);
		assertFalse(shown(list).contains("Thuis"));
		assertFalse(account.greetings.stream().anyMatch(g -> g.id.equals("11")));
		// Anna had it: she hears the account's greeting again
		assertEquals("-1", account.contacts.get(0).personalGreeting);
		// Two backs close the greeting list and Bert's detail, returning to the contacts tab where
		// Anna can be opened.
		phone.back();
		phone.back();
		assertEquals("Kantoor", text(open("Anna de Vries"), R.id.greeting_cell_name));
	}

	@Test
	public void recordsAGreetingForAContact() throws Exception {
		ContactAndroidDetailActivity detail = open("Bert Bakker");
		openGreetings();
		click(phone.top().findViewById(R.id.record_box));
		RecordContactGreetingActivity rec = phone.waitFor(RecordContactGreetingActivity.class, 3000);
		// the app's copy of the contact holds its first name as its name
		assertEquals("Bert", text(rec, R.id.record_greeting_name));
		// Every sample the recorder reads is 1500, a constant nonzero level, so the recording
		// holds sound.
		Microphone.hear(i -> (short) 1500);
		phone.tap(R.id.record_greeting_rec);
		// Half a second of real time between start and stop lets the recorder write samples to its
		// file.
		Thread.sleep(500);
		phone.tap(R.id.record_greeting_rec);
		// The recorder's file is read before saving so the uploaded greeting can be compared with
		// it byte for byte.
		AudioRec recorder = ReflectionHelpers.getField(rec, "mRecorder");
		byte[] wav = Files.readAllBytes(Paths.get(recorder.getFileName()));
		phone.tap(R.id.record_greetings_save_button);
		phone.waitFor(AndroidGreetingActivity.class, 5000);
		// The new greeting is the account's last one and is named after the first name the
		// recording screen shows.
		State.Greeting made = account.greetings.get(account.greetings.size() - 1);
		assertEquals("Bert", made.name);
		assertArrayEquals(wav, made.bytes);
		State.Contact bertThere = account.contacts.get(1);
		assertEquals(String.valueOf(bert), bertThere.deviceId);
		assertEquals(made.id, bertThere.personalGreeting);
		phone.back();
		phone.run(3000, () -> text(detail, R.id.greeting_cell_name).equals("Bert"));
		assertEquals("Bert", text(detail, R.id.greeting_cell_name));
	}

	@Test
	public void aGreetingPerContactWaitsForTheFirstImport() {
		// An import time of -1 means the phone's contacts were never imported; a per-contact
		// greeting is then refused with a dialog and the detail stays on top.
		UserInfoManager.setLastSyncUserContacts(Phone.app(), USER, -1L);
		open("Anna de Vries");
		phone.tap(R.id.greeting_cell_config);
		assertTrue(Phone.dialogText(), Phone.dialogText().contains("Synchroniseer eerst je contacten"));
		assertTrue(phone.top() instanceof ContactAndroidDetailActivity);
	}

	@Test
	public void disablesTheContactsFilter() {
		ContactAndroidDetailActivity detail = open("Anna de Vries");
		assertEquals("Thuis", text(detail, R.id.greeting_cell_name));
		phone.tap(R.id.contact_detail_disable_filter);
		phone.run(5000, () -> text(detail, R.id.greeting_cell_name).equals("Kantoor"));
		assertEquals("-1", account.contacts.get(0).personalGreeting);
		assertEquals("Kantoor", text(detail, R.id.greeting_cell_name));
		assertFalse(detail.findViewById(R.id.contact_detail_disable_filter).isShown());
	}

	@Test
	public void helpShowsTheContactsFaq() {
		phone.tap(R.id.help_btn);
		WebActivity web = phone.waitFor(WebActivity.class, 3000);
		assertEquals("https://help.example/faq/FAQ.html", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	private AndroidGreetingActivity openGreetings() {
		phone.tap(R.id.greeting_cell_config);
		return phone.waitFor(AndroidGreetingActivity.class, 3000);
	}

	/**
	 * Taps play, waits until AudioUtils reports playing, checks the player title, then reads the
	 * file AudioUtils plays from its private static tempMp3 and compares it with the Backend's
	 * source audio.
	 */
	private void assertPlays(String greeting, String audio) throws Exception {
		phone.tap(R.id.greeting_cell_play);
		phone.run(5000, AudioUtils::isPlaying);
		assertTrue(AudioUtils.isPlaying());
		assertEquals(greeting, text(phone.top(), R.id.greeting_player_title));
		java.io.File played = ReflectionHelpers.getStaticField(AudioUtils.class, "tempMp3");
		assertArrayEquals(Files.readAllBytes(AUDIO.resolve(audio)), Files.readAllBytes(played.toPath()));
	}

	/** Opens a contact from the contacts tab. */
	private ContactAndroidDetailActivity open(String name) {
		click((ListView) tab.findViewById(R.id.listViewContacts), name);
		ContactAndroidDetailActivity detail = phone.waitFor(ContactAndroidDetailActivity.class, 3000);
		// The greeting name is filled in after the detail opens, so the wait lasts until it is
		// non-empty.
		phone.run(3000, () -> text(detail, R.id.greeting_cell_name).length() > 0);
		return detail;
	}

	private void click(View v) {
		v.performClick();
		// No condition is given, so the phone just runs for 300 ms to let the click's effects take
		// place.
		phone.run(300, null);
	}

	/** Taps the row that shows this text. */
	private void click(ListView list, String text) {
		View row = row(list, text);
		// performItemClick needs the adapter position and item id, not the row's index among the
		// visible children.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		phone.run(300, null);
	}

	/**
	 * Only visible children are searched; a row scrolled out of view fails with the list's current
	 * text in the message.
	 */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Phone.text(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + shown(list));
	}

	/** What the contacts list shows. */
	private String rows() {
		return shown(tab.findViewById(R.id.listViewContacts));
	}

	private static String shown(View v) {
		// Phone.text ends each text with a " |" separator; the regex drops the last one, so "A |
		// Anna de Vries |" becomes "A | Anna de Vries".
		return Phone.text(v).replaceAll(" \\|$", "");
	}

	/**
	 * Throws ClassCastException if that id is not a TextView in the activity, and
	 * NullPointerException if the activity has no such view.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
