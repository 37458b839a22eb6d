/*
 * Calls the audio classes and the sync adapter directly, without a screen, and checks the
 * callbacks, broadcasts and provider rows they produce. listener() builds dynamic proxies that
 * append each called method's name to calls, a synchronized list so it can be appended to from
 * threads other than the test's. The harness Phone is used only to pass time until a condition
 * holds.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.norrario.framework.audio.AudioAnalizer;
import com.norrario.framework.utils.FyMediaPlayer;
import com.norrario.framework.widgets.SoundPlayer;
import com.norrario.framework.widgets.SoundPlayerManager;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Microphone;
import com.norrario.mercury.harness.Phone;
import com.norrario.mercury.sync.SimpleSyncAdapter;

import standin.contacts.ContactsProviderStandIn;

/** The audio parts and the sync adapter that no screen or service creates, as their callers would use them. */
@RunWith(AppRunner.class)
public class OrphanPartsTest {

	final Phone phone = new Phone();
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** A listener of the given kind that notes the names of the calls it gets. */
	<T> T listener(Class<T> kind) {
		// Every call returns null, which suits listener methods returning void or an object; a
		// method with a primitive return type would throw on unboxing.
		return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] { kind }, (p, m, a) -> {
			calls.add(m.getName());
			return null;
		}));
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void analyzerReportsThePowerOfTheMicrophone() {
		// a square wave at a tenth of full scale: -20 dB
		Microphone.hear(i -> (short) (i % 2 == 0 ? 3277 : -3277));
		final List<Double> powers = new ArrayList<Double>();
		AudioAnalizer analizer = new AudioAnalizer();
		analizer.addPowerListener(power -> powers.add(power));
		// The test calls doUpdate itself with the current time on each step, and the loop ends
		// once the first power value arrives.
		analizer.measureStart();
		phone.run(3000, () -> {
			analizer.doUpdate(System.currentTimeMillis());
			return !powers.isEmpty();
		});
		analizer.measureStop();
		// Only the first reported value is checked, within 0.01 dB.
		assertEquals(-20.0, powers.get(0), 0.01);
	}

	@Test
	public void soundPlayerManagerPlaysAndStops() {
		// A 2000 ms duration lets the player prepare and report progress.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		SoundPlayerManager player = new SoundPlayerManager(listener(SoundPlayer.class), Phone.app());
		// The shadow media player doesn't decode the data, so any bytes serve.
		player.start(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		phone.run(2000, () -> player.isPlaying() && calls.contains("onProgressPlayer"));
		// The message prints every name seen, to show which callback was missing.
		assertTrue(calls.toString(), calls.containsAll(List.of("onStartPlayer", "onPreparePlayer", "onProgressPlayer")));
		player.pause();
		assertTrue(!player.isPlaying() && calls.contains("onPausePlayer"));
		player.stop();
		assertTrue(calls.contains("onStopPlayer"));
	}

	@Test
	public void fyMediaPlayerKeepsItsPlaceWhenTheOutputChanges() {
		// A 60000 ms duration leaves room to seek to 5000 and gives the "01:00" duration string,
		// 60 seconds as minutes and seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		FyMediaPlayer player = new FyMediaPlayer(listener(FyMediaPlayer.FyMediaPlayerListener.class));
		assertTrue(player.loadMp3FromBytes(new byte[] { 1, 2, 3 }, Phone.app()));
		assertTrue(player.prepare());
		phone.run(2000, () -> calls.contains("onPrepared"));
		player.seekToAndPlay(5000);
		phone.settle(300);
		assertTrue(player.isPlaying());
		int before = player.getPosition();
		assertTrue(player.enableSpeaker(false));
		phone.settle(300);
		assertTrue(player.isPlaying());
		// Turning the speaker off switches the output; playback must go on from where it was, not
		// restart from zero.
		assertTrue(player.getPosition() >= before);
		assertEquals("01:00", player.getDurationString());
		player.stop();
		// Only onPrepared may have arrived: seeking, the speaker change and stop must call no
		// other listener method.
		assertEquals(List.of("onPrepared"), calls);
	}

	@Test
	public void simpleSyncAdapterMarksTheAccountsCopiesSynced() throws Exception {
		ContentResolver cr = Phone.app().getContentResolver();
		// Registers the contacts provider under the contacts authority, so the adapter's queries
		// reach it.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Account account = new Account("Voicemail", "com.norrario.mercury");
		shadowOf(AccountManager.get(Phone.app())).addAccount(account);
		UserInfoManager.setUsernameInPrefs(Phone.app(), "0612345678");
		// One raw contact belongs to the sync account and one to no account; the final loop
		// expects the first to end clean and the second to stay dirty.
		ContactsProviderStandIn.addContact(cr, account, "Anna de Vries", "0611111111");
		ContactsProviderStandIn.addContact(cr, null, "Bert Jansen", "0622222222");
		final List<SyncResult> finished = new ArrayList<SyncResult>();
		// the system's sync manager starts the sync through the adapter's binder
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		// asInterface on a local binder returns the local object, so startSync runs in this
		// process.
		ISyncAdapter.Stub.asInterface(new SimpleSyncAdapter(Phone.app(), true).getSyncAdapterBinder()).startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished.add(result);
			}
		}, ContactsContract.AUTHORITY, account, new Bundle());
		ShadowBinder.reset();
		phone.run(5000, () -> !finished.isEmpty());

		// Exactly one onFinished call for the single startSync.
		assertEquals(1, finished.size());
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(Phone.app()).getBroadcastIntents())
			if (SimpleSyncAdapter.SYNC_ACTION.equals(i.getAction()))
				sent.add(i.getStringExtra("value"));
		assertEquals(List.of(SimpleSyncAdapter.SYNC_STARTED, SimpleSyncAdapter.SYNC_FINISHED), sent);
		// the account's copy is no longer marked changed; the phone's own contact is left alone
		Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_TYPE, RawContacts.DIRTY }, null, null, null);
		while (c.moveToNext())
			assertEquals(c.getString(0), account.type.equals(c.getString(0)) ? 0 : 1, c.getInt(1));
		c.close();
		// The sync leaves the last-sync time for this number at 0.
		assertEquals(0, UserInfoManager.getLastSyncUserContacts(Phone.app(), "0612345678"));
	}
}
