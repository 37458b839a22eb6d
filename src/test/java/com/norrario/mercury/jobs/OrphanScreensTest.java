/*
 * Starts screens directly with explicit intents against a backend seeded with two HTML pages and
 * one active account, then checks what they show, the result they return or the broadcasts they
 * send. Closing screens must finish and broadcast EXIT_ACTION with value 1000, which exitBroadcast
 * looks for among every broadcast sent so far.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.http.LoginRequest;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.TestActivity2;
import com.norrario.mercury.controllers.ActivateController;
import com.norrario.mercury.controllers.ActivateSuccess;
import com.norrario.mercury.controllers.ForgotActivity;
import com.norrario.mercury.controllers.RecordActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Microphone;
import com.norrario.mercury.harness.Phone;

import standin.backend.Backend;

/** The screens that nothing in the app starts, started as Android would start them. */
@RunWith(AppRunner.class)
public class OrphanScreensTest {

	/**
	 * Pages served by name; the activation screen must show the first page's text without its
	 * markup.
	 */
	static final String SEED = "{'pages':{'Activ_OK_Text.html':'<p>Je voicemail is <b>geactiveerd</b>.</p>',"
			+ "'Unsubscribe.html':'<p>Je bent afgemeld.</p>'},"
			+ "'accounts':[{'number':'0612345678','password':'welkom123','status':'active'}]}";

	Backend backend;
	final Phone phone = new Phone().printing();

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(SEED.replace('\'', '"'), Paths.get("stubs/standin/audio"));
	}

	@After
	public void tearDown() {
		backend.stop();
		ShadowAudioRecord.clearSource();
	}

	Activity start(Class<? extends Activity> screen) {
		return phone.start(new Intent(Phone.app(), screen), -1);
	}

	boolean exitBroadcast() {
		// Scans every broadcast sent so far, not only the latest, and needs both the action and
		// the value to match.
		for (Intent i : shadowOf(Phone.app()).getBroadcastIntents())
			if ("EXIT_ACTION".equals(i.getAction()) && i.getIntExtra("value", 0) == 1000)
				return true;
		return false;
	}

	@Test
	public void activateShowsTheOperatorsPageAndCloseExits() {
		Activity a = start(ActivateController.class);
		// Waits for the close button, which the next test shows also appears after a failed load.
		phone.run(8000, () -> a.findViewById(R.id.activate_close_btn).isShown());
		assertTrue(Phone.text(a), Phone.text(a).contains("Je voicemail is geactiveerd."));
		phone.tap(R.id.activate_close_btn);
		assertTrue(a.isFinishing());
		assertTrue(exitBroadcast());
	}

	@Test
	public void deactivateThatCantReachTheOperatorSaysSo() {
		// Stopping the backend first makes the screen's request fail to connect.
		backend.stop();
		Activity a = phone.start(new Intent(Phone.app(), ActivateController.class).putExtra("deactivated", true), -1);
		phone.run(8000, () -> a.findViewById(R.id.activate_close_btn).isShown());
		assertTrue(Phone.text(a), Phone.text(a).contains(a.getString(R.string.conection_error)));
	}

	@Test
	public void activateSuccessShowsItsPageAndFinishExits() {
		Activity a = start(ActivateSuccess.class);
		phone.tap(R.id.wellcome_finish);
		assertTrue(a.isFinishing());
		assertTrue(exitBroadcast());
	}

	@Test
	public void forgotShowsItsPage() {
		Activity a = phone.start(new Intent(Phone.app(), ForgotActivity.class).setData(Uri.parse("http://password-recovery.example")), -1);
		// The screen loads whatever URL the intent carries as its data.
		assertEquals("http://password-recovery.example", shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertEquals(a.getString(R.string.forgot_title), ((TextView) a.findViewById(R.id.headerText)).getText().toString());
	}

	@Test
	public void recordReturnsTheRecordedFile() throws Exception {
		Microphone.hear(i -> (short) 1200);
		Activity rec = start(RecordActivity.class);
		phone.settle(400);
		phone.tap(R.id.relativeWave);
		// Tapping the wave area ends recording and returns the file path as the "filepath" extra.
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
		File wav = new File(shadowOf(rec).getResultIntent().getStringExtra("filepath"));
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
		assertTrue(b.capacity() > 44);
		// The canonical WAV header is 44 bytes, so the first sample is the little-endian short at
		// offset 44 and must equal the constant 1200 fed to the microphone.
		assertEquals(1200, b.getShort(44));
	}

	@Test
	public void testScreenSyncsAnEmptyAddressBook() {
		new LoginRequest(null, Phone.app()).run("0612345678", "welkom123");
		assertTrue(phone.run(10000, () -> !"".equals(DefaultHttpServerLoginProvider.getIdAccount())));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the screen's printed output can be searched;
		// autoflush makes each line visible at once, and the finally puts the original stream back
		// even if the run fails.
		System.setOut(new PrintStream(printed, true));
		try {
			start(TestActivity2.class);
			phone.run(8000, () -> printed.toString().contains("notify"));
		} finally {
			System.setOut(out);
		}
		// The printed output must show notifySuccess with tag 26.
		assertTrue(printed.toString(), printed.toString().contains("notifySuccess: 26"));
	}
}
