/*
 * Drives the app's login, user and activity factories against a local Backend, which is started
 * before each test from a JSON seed and an audio directory and stopped after it. Each call hands
 * an Answer to the app, which reports back through its callbacks; await idles the main looper
 * until the Answer is marked done. The single test has to run in order: login stores the token,
 * user info and the voicemail list read the seeded account, the audio fetch needs an id from that
 * list, and a replaced token header draws a 401.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.github.droidfu.http.BetterHttpResponse;
import com.github.droidfu.http.NorrarioBetterHttp;
import com.norrario.framework.daos.ActivityFactory;
import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.http.LoginRequest;
import com.norrario.framework.http.NotifiedHttpLoginRequest;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.LoginJSON;
import com.norrario.framework.model.VoiceMail;

import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.norrario.mercury.harness.AppRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own providers, through HttpFactory, against the stand-in backend: login, user info,
 * the voicemail list and its audio, and 401 for a bad token.
 */
@RunWith(AppRunner.class)
public class BackendProvidersTest {

	/**
	 * One active account with two voicemails, one new and one not; the test expects the new one
	 * first and a count of one new message.
	 */
	private static final String SEED = "{\"accounts\":[{\"number\":\"0612345678\",\"password\":\"welkom123\","
			+ "\"status\":\"active\",\"voicemails\":["
			+ "{\"caller\":\"0611111111\",\"date\":\"20240305101500\",\"new\":true,\"audio\":\"voicemail1.wav\"},"
			+ "{\"caller\":\"0687654321\",\"date\":\"20240302083000\",\"new\":false,\"audio\":\"voicemail2.wav\"}]}]}";

	private Backend backend;

	/** keeps what the app's callbacks hand over */
	static class Answer implements NotifiedHttpRequest, NotifiedHttpLoginRequest {
		/**
		 * Every callback sets this, success or failure, so await stops on any outcome.
		 */
		boolean done;
		/**
		 * Stays at -1 when no HTTP response came, as in the no-connection callbacks.
		 */
		int status = -1;
		/**
		 * Null until a response arrives, and text() would throw on null.
		 */
		byte[] body;
		LoginJSON login;

		public void notifySuccess(BetterHttpResponse data, int requestId) {
			keep(data);
		}

		public void notifyError(BetterHttpResponse data, int requestId) {
			keep(data);
		}

		private void keep(BetterHttpResponse data) {
			try {
				// Successes and errors are stored the same way, so the test tells them apart by
				// status, as with the 401 below.
				status = data.getStatusCode();
				body = data.getResponseBodyAsBytes();
			} catch (Exception e) {
				// Wrapped unchecked because notifySuccess here declares no exceptions; done then
				// stays false, and await fails.
				throw new RuntimeException(e);
			}
			done = true;
		}

		public void notifyNoConnection(int requestId) {
			done = true;
		}

		public void notifyErrorConnecting(Exception e, int requestId) {
			done = true;
		}

		public void onLoginSuccess(LoginJSON response) {
			// Only a successful login fills login; the other login callbacks leave it null, and
			// assertNotNull then reports the failed login.
			login = response;
			done = true;
		}

		public void onInvalidCredentials() {
			done = true;
		}

		public void onLoginError(LoginJSON response, String statusError) {
			done = true;
		}

		public void onTimeOut() {
			done = true;
		}

		public void onConnectionError() {
			done = true;
		}

		String text() {
			return new String(body);
		}
	}

	@Before
	public void start() throws Exception {
		// The relative path is resolved against the working directory.
		backend = Backend.start(SEED, Paths.get("stubs/standin/audio"));
	}

	@After
	public void stop() {
		// Runs after each test, pass or fail.
		backend.stop();
	}

	/** runs the main looper until the answer came back from HttpFactory's pool */
	private static void await(Answer answer) throws InterruptedException {
		// At most 1000 rounds of 10 ms each, so at least ten seconds of sleeping before it gives
		// up.
		for (int i = 0; i < 1000 && !answer.done; i++) {
			// Callbacks posted to the main looper run only when it is idled here; sleeping alone
			// would not run them.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer", answer.done);
	}

	@Test
	public void providersLogInReadUserInfoAndVoicemailsAndGet401WithABadToken() throws Exception {
		Answer login = new Answer();
		// run returns before the answer arrives; await waits for it.
		new LoginRequest(login, RuntimeEnvironment.getApplication()).run("0612345678", "welkom123");
		await(login);
		assertNotNull("login failed", login.login);
		// Login stores the returned auth token where DefaultHttpServerLoginProvider hands it out.
		assertEquals(login.login.getAuthToken(), DefaultHttpServerLoginProvider.getToken());

		Answer user = new Answer();
		UserFactory.getFactory().userInfoSinceDate("0", user);
		await(user);
		assertEquals(200, user.status);
		// The body is a JSON array whose first entry counts the seed's one new voicemail.
		assertEquals("1", new JSONArray(user.text()).getJSONObject(0).getString("total_new_voice_messages"));

		Answer voicemails = new Answer();
		// With the far-future date from DAOSUtils, both seeded voicemails come back.
		UserFactory.getFactory().userActivityWithTypeAndDate("V", DAOSUtils.getYear3000DateWithRESTFormat(), voicemails);
		await(voicemails);
		List<VoiceMail> list = VoiceMail.parseList(voicemails.text());
		assertEquals(2, list.size());
		assertEquals("0611111111", list.get(0).getContactnumber());
		// mNew is the string "1" for the voicemail seeded as new.
		assertEquals("1", list.get(0).getmNew());

		Answer audio = new Answer();
		// Uses the id the server gave in the list, so this call must follow the list call.
		ActivityFactory.getFactory().getUrlVoiceMessageFileWithIdActivity(list.get(0).getId(), audio);
		await(audio);
		assertEquals(200, audio.status);
		// A WAV file's first four bytes are RIFF, so this shows that raw audio came back.
		assertEquals("RIFF", new String(audio.body, 0, 4));

		// Sets the token header that later requests carry to a fixed value, which the server
		// answers with 401 below.
		NorrarioBetterHttp.setDefaultHeader("token", "0123456789abcdef");
		Answer denied = new Answer();
		UserFactory.getFactory().userInfoSinceDate("0", denied);
		await(denied);
		// A 401 still arrives as a response, so status holds the code rather than -1.
		assertEquals(401, denied.status);
	}
}
