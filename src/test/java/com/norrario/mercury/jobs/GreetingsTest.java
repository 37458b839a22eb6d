/*
 * Drives the greetings tab end to end: each test starts a Backend seeded from SEED, logs in
 * through SettingsTest.logIn, waits for MainTabActivity and takes tab 1 as the
 * GreetingCursorController. Tests act through the Phone harness (taps, menus, typing, and run to
 * wait on a condition). They then check two things: the screen, read back through header, listed
 * and row, and the Backend's State account, which the app's requests change. Recording tests feed
 * the microphone a constant sample and read the written file back, so tearDown clears that source
 * along with stopping the backend.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrario.framework.utils.AudioRec;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.GreetingCursorController;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.RecordGreetingActivity;
import com.norrario.mercury.controllers.WebActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Microphone;
import com.norrario.mercury.harness.Phone;
import com.norrario.mercury.providers.HiContactsProvider;

import standin.backend.Backend;
import standin.backend.State;

/** The greetings tab: from the launcher, logged in, against the stand-in backend. */
@RunWith(AppRunner.class)
public class GreetingsTest {

	/**
	 * Directory the Backend serves greeting audio from; playsAGreeting also reads its expected
	 * bytes here, so each audio file named in SEED must exist in it.
	 */
	static final Path AUDIO = Paths.get("stubs/standin/audio");
	/**
	 * Written with single quotes so it fits in a Java string; setUp turns each into a double quote
	 * before starting the backend. Greeting 10 is active through greetid, so the header shows it
	 * while the list holds both system greetings and greeting 11. The contact's personal_greeting
	 * points at 11, which the removal test expects reset to -1. The device_id is this phone's
	 * IMEI, since LoginTest shows that a different id brings up the new-device dialog.
	 */
	static final String SEED = "{'system_greetings':[{'id':'1','name':'Standaard','description':'s','audio':'greeting-system.wav'},"
			+ "{'id':'2','name':'Vakantie','description':'c','audio':'greeting-system.wav','catalog':true}],"
			+ "'accounts':[{'number':'0612345678','password':'welkom123','email':'j@x.example','status':'active',"
			+ "'device_id':'" + Phone.imei() + "','settings':{'voicemail_status':'1','greetid':'10'},"
			+ "'greetings':[{'id':'10','name':'Kantoor','description':'k','audio':'greeting-personal.wav'},"
			+ "{'id':'11','name':'Thuis','description':'t','audio':'greeting-personal.wav'}],"
			+ "'contacts':[{'first_name':'Anna','contact_items':[{'type':'3','value':'0611111111'}],'personal_greeting':'11'}]}]}";

	Backend backend;
	/**
	 * The live State object for the logged-in number; assertions read it directly after the app's
	 * requests have changed it.
	 */
	State.Account account;
	final Phone phone = new Phone();
	MainTabActivity main;
	/**
	 * Tab 1 of the main screen; every view lookup in the helpers searches inside it.
	 */
	GreetingCursorController tab;

	@Before
	public void logInAndOpenTheGreetingsTab() throws Exception {
		// Each test gets a fresh backend, so changes made by one test never reach the next.
		backend = Backend.start(SEED.replace('\'', '"'), AUDIO);
		account = backend.state().account("0612345678");
		// the phone's media framework: every sound lasts a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the phone's contacts were imported on this phone before
		UserInfoManager.setForceImportContacts(Phone.app(), false, "0612345678");
		SettingsTest.logIn(phone, "0612345678", "welkom123");
		main = phone.waitFor(MainTabActivity.class, 15000);
		phone.settle(500);
		tab = (GreetingCursorController) phone.tab(1);
		// Waits up to 8 seconds until the header shows the active greeting and the list has loaded
		// a personal one, so every test starts with the cursor filled.
		phone.run(8000, () -> header().equals("Kantoor") && listed().contains("Thuis"));
	}

	@After
	public void tearDown() {
		backend.stop();
		// The microphone source is static, so it is cleared here to keep one test's samples out of
		// the next test.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void showsTheActiveGreetingAndTheOthers() {
		assertEquals("Kantoor", header());
		// The list shows system greetings first, then personal ones, and leaves out the active
		// greeting shown in the header.
		assertEquals(Arrays.asList("Standaard", "Vakantie", "Thuis"), listed());
	}

	@Test
	public void comingBackToTheTabKeepsOneCursorForTheList() {
		phone.tab(0);
		// Leaving the tab and coming back reloads its list; the count below would grow by one for
		// every visit that left its cursor managed.
		phone.tab(1);
		// the list's earlier cursors, closed when swapped out, are no longer managed by the screen
		assertEquals(1, shadowOf(tab).getManagedCursors().size());
	}

	@Test
	public void playsAGreeting() throws Exception {
		click(row("Thuis").findViewById(R.id.greeting_cell_play));
		// Waits up to 5 seconds for playback to start, because the greeting's audio is fetched
		// before it plays.
		phone.run(5000, AudioUtils::isPlaying);
		assertTrue(AudioUtils.isPlaying());
		assertEquals("Thuis", text(R.id.greeting_player_title));
		// 01:00 follows from the media info set in setUp, where every source lasts 60000 ms.
		assertEquals("01:00", text(R.id.inboxDurationText));
		// AudioUtils keeps the played file in its static tempMp3 field; comparing its bytes with
		// the served file shows the audio reached the player unchanged.
		File played = ReflectionHelpers.getStaticField(AudioUtils.class, "tempMp3");
		assertArrayEquals(Files.readAllBytes(AUDIO.resolve("greeting-personal.wav")), Files.readAllBytes(played.toPath()));
	}

	@Test
	public void makesAGreetingTheActiveOne() {
		// Picks the activate item from the Thuis row's menu; the backend setting and both views
		// must follow.
		menu("Thuis", "Als actief kiezen");
		phone.run(5000, () -> header().equals("Thuis"));
		assertEquals("11", account.settings.get("greetid"));
		assertEquals("Thuis", header());
		// The greeting that was active before goes back into the list in the place the new active
		// one left.
		assertEquals(Arrays.asList("Standaard", "Vakantie", "Kantoor"), listed());
	}

	@Test
	public void removesAPersonalGreetingAndItsContactsFallBack() {
		// A local contact row tied to greeting 11, so the removal must also update the app's own
		// provider and not only the backend.
		ContentValues contact = new ContentValues();
		contact.put("name", "Anna");
		contact.put("contact_greeting_id", "11");
		contact.put("contact_greeting_name", "Thuis");
		tab.getContentResolver().insert(HiContactsProvider.CONTENT_URI, contact);
		menu("Thuis", "Verwijderen");
		phone.run(5000, () -> !listed().contains("Thuis"));
		assertEquals(Arrays.asList("Standaard", "Vakantie"), listed());
		assertFalse(account.greetings.stream().anyMatch(g -> g.id.equals("11")));
		// The backend's contact that used greeting 11 falls back to -1 instead of keeping a
		// dangling id.
		assertEquals("-1", account.contacts.get(0).personalGreeting);
		Cursor c = tab.getContentResolver().query(HiContactsProvider.CONTENT_URI, null, "name='Anna'", null, null);
		c.moveToFirst();
		assertEquals("-1", c.getString(c.getColumnIndex("contact_greeting_id")));
		c.close();
		// system and catalog greetings stay
		click(row("Standaard").findViewById(R.id.greeting_cell_config));
		assertTrue(Phone.dialogText(), Phone.dialogText().contains("Als actief kiezen"));
		assertFalse(Phone.dialogText().contains("Verwijderen"));
	}

	@Test
	public void recordsANewGreetingTwiceAndUploadsTheSecondTake() throws Exception {
		RecordGreetingActivity rec = openRecorder();
		// Two takes with different samples; only the second must reach the backend.
		File first = record(rec, (short) 1000);
		File second = record(rec, (short) 2000);
		// Each take is written to its own file.
		assertFalse(first.equals(second));

		// The last take can be played back before saving.
		phone.tap(R.id.greeting_player_play);
		assertTrue(AudioUtils.isPlaying());

		phone.type(R.id.record_greeting_name, "Vakantie 2024");
		phone.tap(R.id.record_greetings_save_button);
		// After the upload the app asks whether to use the new greeting; the positive answer makes
		// it active.
		phone.run(5000, () -> Phone.dialogText().contains("Begroeting gebruiken"));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.waitFor(MainTabActivity.class, 5000);

		// A new greeting is appended, so the last one in the account is the upload.
		State.Greeting made = account.greetings.get(account.greetings.size() - 1);
		assertEquals("Vakantie 2024", made.name);
		byte[] wav = Files.readAllBytes(second.toPath());
		assertArrayEquals(wav, made.bytes);
		// Bytes 44 and 45 are the first 16-bit little-endian sample after the 44-byte WAV header.
		// For the second take's 2000 (0x07D0) this gives 0xD0 = 208 plus 0x07 << 8 = 1792, which
		// is 2000, so the upload holds the second take and not the first.
		assertEquals(2000, (wav[44] & 0xff) | (wav[45] << 8));
		assertEquals(made.id, account.settings.get("greetid"));
		phone.run(5000, () -> header().equals("Vakantie 2024"));
		assertEquals("Vakantie 2024", header());
	}

	@Test
	public void aBlankNameIsRefused() throws Exception {
		RecordGreetingActivity rec = openRecorder();
		record(rec, (short) 1000);
		int before = account.greetings.size();
		phone.type(R.id.record_greeting_name, "  ");
		phone.tap(R.id.record_greetings_save_button);
		// A name of spaces only counts as empty, and the error is set on the field itself.
		assertEquals("Dit veld is verplicht", String.valueOf(((TextView) rec.findViewById(R.id.record_greeting_name)).getError()));
		// Gives any upload that was wrongly started time to reach the backend before the count is
		// compared.
		phone.settle(500);
		assertEquals(before, account.greetings.size());
		// The recorder stays on top because the refused save does not finish it.
		assertTrue(phone.top() == rec);
	}

	@Test
	public void helpShowsTheGreetingsFaq() {
		phone.tap(R.id.help_btn);
		WebActivity web = phone.waitFor(WebActivity.class, 3000);
		WebView view = (WebView) web.findViewById(R.id.webView1);
		// Help opens a WebActivity on the FAQ page, checked through the last URL loaded into its
		// WebView.
		assertEquals("https://faq.example/faq/FAQ.html", shadowOf(view).getLastLoadedUrl());
	}

	private RecordGreetingActivity openRecorder() {
		click(tab.findViewById(R.id.record_box));
		return phone.waitFor(RecordGreetingActivity.class, 3000);
	}

	/** One take: the microphone hears this sample value for about half a second. */
	private File record(RecordGreetingActivity rec, final short sample) {
		// Every sample index yields the same value, so the file's samples are easy to check.
		Microphone.hear(i -> sample);
		phone.tap(R.id.record_greeting_rec);
		AudioRec recorder = ReflectionHelpers.getField(rec, "mRecorder");
		assertEquals(AudioRec.State.RECORDING, recorder.getState());
		// A real half-second wait on the thread, not harness time, so that the take lasts about
		// half a second.
		sleep(500);
		phone.tap(R.id.record_greeting_rec);
		assertEquals("Opnieuw opnemen", ((TextView) rec.findViewById(R.id.record_text)).getText().toString());
		return new File(recorder.getFileName());
	}

	private String header() {
		// The active greeting is the cell inside greeting_active, outside the list.
		return ((TextView) tab.findViewById(R.id.greeting_active).findViewById(R.id.greeting_cell_name)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/** The names in the list, in its order. */
	private List<String> listed() {
		List<String> names = new ArrayList<String>();
		ListView list = (ListView) tab.findViewById(R.id.greeting_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			names.add(c.getString(c.getColumnIndex("name")));
		}
		return names;
	}

	/**
	 * Searches only the list's laid-out children, since the menu and play buttons live on those
	 * views. If no row matches, it fails with the names the cursor holds.
	 */
	private View row(String name) {
		ListView list = (ListView) tab.findViewById(R.id.greeting_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.greeting_cell_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name + " in " + listed());
	}

	/** Opens a greeting's menu with its settings icon and picks an item. */
	private void menu(String greeting, String item) {
		click(row(greeting).findViewById(R.id.greeting_cell_config));
		phone.choose(item);
	}

	private void click(View v) {
		v.performClick();
		// Lets the harness run for 300 ms with no condition, so that the click's follow-up work
		// happens before the next step.
		phone.run(300, null);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
	}
}
