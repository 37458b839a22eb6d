/*
 * Tests the voicemail tab and the tab screen around it. start writes a silent WAV file and seeds
 * the Backend with the requested number of voicemails, all using it. It then adds a caller to the
 * phone's contacts, stores remembered login data in preferences and launches the app, which logs
 * in without showing the login screen. It puts off the import offer and waits until the list has
 * rows and the tab badge shows. row, play, badge and shownAsNew read and drive the list by
 * voicemail index, and account gives the Backend's view of what the app changed.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.ContactAndroidDetailActivity;
import com.norrario.mercury.controllers.HiConfigActivity;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.controllers.WebActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;
import standin.backend.State;
import standin.contacts.ContactsProviderStandIn;

/**
 * The tab screen and its voicemail tab, from the launcher with remembered credentials, against
 * the stand-in: voicemail i comes from 0610000000+i (voicemail 2 from Piet Jansen, in the phone's contacts), the
 * newest first, the odd ones new; each plays 5 s.
 */
@RunWith(AppRunner.class)
public class VoicemailTest {

	static final String NUMBER = "0612345678";
	static final String PIET = "0201234567";

	/**
	 * Holds vm.wav; JUnit creates the folder before each test and removes it after, and the
	 * Backend is started with this folder as its audio path.
	 */
	@Rule
	public TemporaryFolder audio = new TemporaryFolder();
	Backend backend;
	Phone phone = new Phone().printing();
	/**
	 * Set by start and used by every helper, so each test calls start first.
	 */
	MainTabActivity main;
	Activity tab;
	ListView list;

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The account has this many voicemails; the user, logged in before, opens the app and the tabs show. */
	void start(int voicemails) throws Exception {
		File wav = new File(audio.getRoot(), "vm.wav");
		// Five seconds of audio, matching the 5000 ms duration that the media player shadow
		// reports below.
		Files.write(wav.toPath(), wav(5));
		StringBuilder seed = new StringBuilder("{'accounts':[{'number':'" + NUMBER + "','password':'welkom123','status':'active','voicemails':[");
		for (int i = 1; i <= voicemails; i++) {
			// Voicemail i is dated day 28 - i, so voicemail 1 is newest and heads the list; odd i
			// are new, so with three voicemails numbers 1 and 3 are new and the badge reads 2.
			seed.append(i > 1 ? "," : "").append("{'id':'" + i + "','caller':'" + caller(i) + "','date':'" + String.format("202403%02d120000", 28 - i)
					+ "','new':" + (i % 2 == 1) + ",'audio':'vm.wav'}");
		}
		backend = Backend.start(seed.append("]}]}").toString().replace('\'', '"'), audio.getRoot().toPath());

		Context ctx = Phone.app();
		// Robolectric plays no real audio; every source reports 5000 ms, which the player shows as
		// 00:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// This contact's number is voicemail 2's caller, so that row shows a name instead of a
		// number.
		ContactsProviderStandIn.addContact(ctx.getContentResolver(), new Account("Telefoon", "vnd.sec.contact.phone"), "Piet Jansen", PIET);
		// First run off plus stored id, username, password and remember-login let the launch log
		// in by itself instead of stopping at the login screen.
		UserInfoManager.setFirstRun(ctx, false);
		UserInfoManager.setIdInPrefs(ctx, backend.state().account(NUMBER).idUser);
		UserInfoManager.setUsernameInPrefs(ctx, NUMBER);
		UserInfoManager.setPasswordInPrefs(ctx, "welkom123");
		UserInfoManager.setRememberLogin(ctx, true);

		phone.launch();
		phone.waitFor(MainTabActivity.class, 10000);
		// the first login on this phone offers the import of its contacts: later
		phone.waitFor(NeedSyncActivity.class, 8000);
		phone.tap(R.id.need_sync_cancel);
		main = phone.waitFor(MainTabActivity.class, 3000);
		tab = phone.tab(0);
		list = (ListView) tab.findViewById(R.id.listViewVoiceMail);
		// Waits both for rows and for the badge, which shows once new voicemails are counted.
		phone.run(8000, () -> list.getCount() > 0 && badge().getVisibility() == View.VISIBLE);
	}

	static String caller(int i) {
		// Two-digit padding keeps every number the same length, so i = 21 gives a number ending in
		// 21; only voicemail 2 comes from the caller in the phone's contacts.
		return i == 2 ? PIET : String.format("06100000%02d", i);
	}

	/** A WAV file of this many seconds of silence (8 kHz, 8 bit, mono). */
	static byte[] wav(int seconds) {
		// At 8000 one-byte samples a second, 5 s is 40000 data bytes after the 44-byte header.
		int n = 8000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// A little-endian RIFF/WAVE header: RIFF size 36 + n, a 16-byte fmt chunk for PCM (format
		// 1, one channel, 8000 Hz, 8000 bytes a second, block align 1, 8 bits), then a data chunk
		// of n bytes.
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		while (b.hasRemaining()) {
			// 128 is the middle of unsigned 8-bit PCM, so every sample is silence.
			b.put((byte) 128);
		}
		return b.array();
	}

	/** The row of the list's i-th voicemail (0 the top one; the list's pull header comes first). */
	View row(int i) {
		// Child index is 1 + i minus the first visible position: with position 3 first on screen,
		// voicemail 5 is child 1 + 5 - 3 = 3.
		return list.getChildAt(1 + i - list.getFirstVisiblePosition());
	}

	String rowText(int i) {
		return Phone.text(row(i));
	}

	void play(int i) {
		// Lets pending work run for 300 ms before the row is looked up.
		phone.run(300, null);
		// The adapter position is 1 + i because of the header row; the wait ends once AudioUtils
		// reports playback.
		list.performItemClick(row(i), 1 + i, list.getItemIdAtPosition(1 + i));
		phone.run(5000, () -> AudioUtils.isPlaying());
	}

	TextView badge() {
		return (TextView) main.findViewById(android.R.id.tabs).findViewById(R.id.badge);
	}

	State.Account account() {
		return backend.state().account(NUMBER);
	}

	boolean shownAsNew(int i) {
		TextView name = (TextView) row(i).findViewById(R.id.inboxNameTextView);
		// A new voicemail's name is drawn in hi_purple; any other colour counts as heard.
		return name.getCurrentTextColor() == tab.getResources().getColor(R.color.hi_purple);
	}

	@Test
	public void listsTheVoicemailsPagesOnAndRefreshes() throws Exception {
		start(21);
		// the newest 20, then a row that loads more
		assertEquals(21, list.getAdapter().getCount() - 1);
		assertTrue(rowText(0), rowText(0).startsWith("0610000001 | 27-03-2024"));
		assertTrue(rowText(1), rowText(1).startsWith("Piet Jansen"));
		assertTrue(shownAsNew(0));
		assertFalse(shownAsNew(1));

		// scrolling to its end brings the next page
		assertTrue(phone.run(5000, () -> {
			list.setSelection(list.getCount() - 1);
			return Phone.text(list).contains("0610000021");
		}));

		// a voicemail that comes in shows after a pull from the top
		phone.run(3000, () -> {
			list.scrollListBy(-list.getHeight());
			return list.getFirstVisiblePosition() == 0;
		});
		// Added straight to the account at the Backend and newer than every seeded voicemail, so
		// after the refresh it must head the list.
		State.VoiceMail v = new State.VoiceMail();
		v.id = "50";
		v.caller = "0699999999";
		v.date = "20240401090000";
		v.unheard = true;
		v.bytes = wav(1);
		account().voicemails.add(v);
		pull(list);
		assertTrue(phone.run(5000, () -> rowText(0).startsWith("0699999999")));
	}

	/**
	 * A touch down at y 5, a move to y 400 and a release there, 10 and 20 ms later, make a
	 * downward drag from the top of the list.
	 */
	static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void theBadgeCountsNewVoicemails() throws Exception {
		start(3);
		// Of voicemails 1 to 3, numbers 1 and 3 are new, so 2; playing row 0 (voicemail 1) drops
		// the badge to 1, and row 1 (voicemail 2) was already heard.
		assertEquals("2", badge().getText().toString());
		play(0);
		assertEquals("1", badge().getText().toString());
		play(1);
		assertEquals("a heard one leaves it", "1", badge().getText().toString());
	}

	@Test
	public void playsAVoicemailWithThePlayerBar() throws Exception {
		start(3);
		play(0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.inboxPlaylayout).getVisibility());
		assertEquals("00:05", ((TextView) tab.findViewById(R.id.inboxDurationText)).getText().toString());
		// After 1.5 s of playback the seek bar must have moved on from zero.
		phone.run(1500, null);
		assertTrue(((SeekBar) tab.findViewById(R.id.inboxPlayerSeekBar)).getProgress() > 0);
		// heard now, here and at the stand-in
		assertFalse(account().voicemails.get(0).unheard);
		assertFalse(shownAsNew(0));

		// The play button pauses, and a second tap resumes.
		phone.tap(R.id.inbox_player_play);
		assertFalse("paused", AudioUtils.isPlaying());
		phone.tap(R.id.inbox_player_play);
		assertTrue("playing on", AudioUtils.isPlaying());

		AudioManager am = (AudioManager) tab.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(am.isSpeakerphoneOn());
		// The speaker button turns speakerphone on and keeps the choice in preferences.
		phone.tap(R.id.inboxSpeakerButton);
		assertTrue(am.isSpeakerphoneOn());
		assertTrue(UserInfoManager.getSpeakerStatus(tab));
	}

	@Test
	public void callsAndTextsTheCallerAndOpensOrAddsTheContact() throws Exception {
		start(3);
		play(0);
		// The call and SMS buttons of the player bar send intents with the caller's number,
		// recorded in phone.external in the order they were sent.
		phone.tap(R.id.voicemail_player_call);
		play(0);
		phone.tap(R.id.voicemail_player_sms);
		assertEquals(Intent.ACTION_CALL, phone.external.get(0).getAction());
		assertEquals("tel:0610000001", phone.external.get(0).getData().toString());
		assertEquals(Intent.ACTION_SENDTO, phone.external.get(1).getAction());
		assertEquals("smsto:0610000001", phone.external.get(1).getData().toString());

		// Row 2 is voicemail 3, from a number not in the phone's contacts, so its menu offers
		// calling and adding a contact; row 1, whose caller is in the contacts, offers viewing it.
		phone.longPress(row(2));
		phone.choose(tab.getString(R.string.voicemail_voicemail_call));
		assertEquals("tel:0610000003", phone.external.get(2).getData().toString());
		phone.longPress(row(2));
		phone.choose(tab.getString(R.string.add_contact));
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", phone.external.get(3).getAction());
		assertEquals("tel:0610000003", phone.external.get(3).getData().toString());

		phone.longPress(row(1));
		phone.choose(tab.getString(R.string.voicemail_viewcontact));
		ContactAndroidDetailActivity detail = phone.waitFor(ContactAndroidDetailActivity.class, 3000);
		assertEquals("Piet Jansen", ((TextView) detail.findViewById(R.id.contact_detail_fullname)).getText().toString());
		assertTrue(detail.getIntent().getStringExtra("lookup") != null);
		// or a tap on the caller's picture
		phone.back();
		phone.waitFor(MainTabActivity.class, 3000);
		row(1).findViewById(R.id.inboxContactImg).performClick();
		assertTrue(phone.waitFor(ContactAndroidDetailActivity.class, 3000).getIntent().getStringExtra("lookup") != null);
	}

	@Test
	public void deletesOneVoicemailAndThenAll() throws Exception {
		start(3);
		phone.longPress(row(1));
		phone.choose(tab.getString(R.string.voicemail_delete));
		// Once no dialog shows the delete is done, and the Backend must hold one voicemail fewer.
		phone.run(3000, () -> Phone.dialog() == null);
		assertEquals(2, account().voicemails.size());
		assertFalse(Phone.text(list).contains("Piet"));

		// Delete all comes from the options menu and needs confirmation; afterwards the tab shows
		// only the empty-list text and the badge is gone.
		phone.menu(tab, tab.getString(R.string.voicemail_delete_all));
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.run(3000, () -> Phone.dialog() == null);
		assertEquals(0, account().voicemails.size());
		assertEquals(tab.getString(R.string.voicemail_no_items) + " |", Phone.text(tab));
		assertEquals(View.GONE, badge().getVisibility());
	}

	@Test
	public void helpShowsTheVoicemailFaq() throws Exception {
		start(3);
		phone.tap(R.id.help_btn);
		WebActivity help = phone.waitFor(WebActivity.class, 3000);
		WebView web = (WebView) help.findViewById(R.id.webView1);
		assertEquals("https://voicemail-help.example/faq/FAQ.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void settingsOpenAndBackAsksToExit() throws Exception {
		start(3);
		phone.tap(R.id.settings_btn);
		phone.waitFor(HiConfigActivity.class, 3000);
		phone.back();
		phone.waitFor(MainTabActivity.class, 3000);

		phone.back();
		// Back on the tab screen asks before leaving: the negative button keeps the app open with
		// no dialog left, and the positive button exits.
		assertTrue(Phone.dialogText(), Phone.dialogText().contains(main.getString(R.string.exit_msg)));
		phone.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main == phone.top() && Phone.dialog() == null);
		phone.back();
		phone.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(phone.exited);
	}
}
