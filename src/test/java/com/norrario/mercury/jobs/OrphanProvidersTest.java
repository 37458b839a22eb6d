/*
 * Calls the app's provider factories directly after a real login request, hands each call an
 * Answers delegate, and checks the status, body and the backend's State. logIn seeds the backend
 * with a fresh temporary directory holding anna.png, runs LoginRequest and waits until
 * DefaultHttpServerLoginProvider holds an account id. Each provider call answers under a fixed
 * tag, and answer(tag) passes time until that tag has a status.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.github.droidfu.http.BetterHttpResponse;
import com.norrario.framework.daos.ActivityFactory;
import com.norrario.framework.daos.AddressBookFactory;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.WebCallFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.daos.provider.DefaultHttpServerLoginProvider;
import com.norrario.framework.daos.provider.UserProvider;
import com.norrario.framework.http.LoginRequest;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.Contact;
import com.norrario.framework.model.RawContact;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;
import com.norrario.mercury.platform.NetworkUtilities;

import standin.backend.Backend;
import standin.backend.State;

/**
 * The provider calls that no screen makes, each through its provider, as the
 * app's code would call it once logged in, against the stand-in backend.
 */
@RunWith(AppRunner.class)
public class OrphanProvidersTest {

	/**
	 * Anna's photo names the file logIn writes; Bert's personal_forwarding_calls starts at "0",
	 * which userForwardingAndPhones expects to change.
	 */
	static final String SEED = "{'accounts':[{'number':'0612345678','password':'welkom123','status':'active',"
			+ "'voicemails':[{'id':'1','caller':'0611111111','date':'20240101100000','new':true},"
			+ "{'id':'2','caller':'0622222222','date':'20240102100000','new':true}],"
			+ "'contacts':[{'id':'7','first_name':'Anna','contact_items':[{'type':'3','value':'0611111111'}],'photo':'anna.png'},"
			+ "{'id':'8','first_name':'Bert','personal_forwarding_calls':'0'}]}]}";

	/** The answers a provider hands its delegate, by tag: the status code, or -1 without a connection. */
	static class Answers implements NotifiedHttpRequest {
		/**
		 * Last status per tag; a later answer with the same tag overwrites the earlier one.
		 */
		final Map<Integer, Integer> status = new HashMap<Integer, Integer>();
		final Map<Integer, byte[]> body = new HashMap<Integer, byte[]>();

		public void notifySuccess(BetterHttpResponse data, int tag) {
			// Success and error are stored alike, so tests tell them apart only by the status
			// code.
			notifyError(data, tag);
		}

		public void notifyError(BetterHttpResponse data, int tag) {
			try {
				body.put(tag, data.getResponseBodyAsBytes());
			} catch (Exception e) {
				// A body that can't be read is stored as empty so text(tag) still works.
				body.put(tag, new byte[0]);
			}
			status.put(tag, data.getStatusCode());
		}

		public void notifyNoConnection(int tag) {
			// -1 stands for both a missing connection and a failed connect, so a test cannot tell
			// them apart.
			status.put(tag, -1);
		}

		public void notifyErrorConnecting(Exception e, int tag) {
			status.put(tag, -1);
		}

		String text(int tag) {
			// Uses the platform's default charset; throws NullPointerException if no body was
			// stored for the tag, as after a connection failure.
			return new String(body.get(tag));
		}
	}

	Backend backend;
	State.Account account;
	final Phone phone = new Phone();
	final Answers answers = new Answers();
	/**
	 * Written as anna.png in the seed directory and compared byte for byte with the photo
	 * response.
	 */
	byte[] photo = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	@Before
	public void logIn() throws Exception {
		File dir = Files.createTempDirectory("seed").toFile();
		Files.write(new File(dir, "anna.png").toPath(), photo);
		backend = Backend.start(SEED.replace('\'', '"'), dir.toPath());
		account = backend.state().account("0612345678");
		// the app's own login (as the silent login runs it): ids and token for the calls below
		new LoginRequest(null, Phone.app()).run("0612345678", "welkom123");
		// Ends once getIdAccount is no longer the empty string; assertTrue fails if 10000 ms pass
		// first.
		assertTrue(phone.run(10000, () -> !"".equals(DefaultHttpServerLoginProvider.getIdAccount())));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Runs until the delegate got an answer with this tag, and returns its status. */
	int answer(int tag) {
		phone.run(10000, () -> answers.status.containsKey(tag));
		// A tag that never answers yields 0, which fails an equality with 200 instead of throwing.
		return answers.status.containsKey(tag) ? answers.status.get(tag) : 0;
	}

	@Test
	public void webCall() {
		WebCallFactory.getFactory().doWebCallWithDestination("0611111111", answers);
		assertEquals(200, answer(50));
		// The backend records the called destination in account.calls.
		assertEquals(Arrays.asList("0611111111"), account.calls);
	}

	@Test
	public void userForwardingAndPhones() throws Exception {
		UserProvider user = UserFactory.getFactory();
		user.updateUserForwardings("1", "1", "1", answers);
		assertEquals(200, answer(32));
		assertEquals("1", account.settings.get("forwarding_calls"));
		// The user setting becomes "1", and Bert's contact-level value moves from its seeded "0"
		// to "-1".
		assertEquals("-1", account.contacts.get(1).personalForwardingCalls);

		// Insert, update and delete of one user phone with id "5", each under its own tag; the
		// update's response lists the phone with its new label.
		user.insertUserUrisWithIdActive("5", "0687654321", "werk", "1234", answers);
		assertEquals(200, answer(35));
		user.updateUserUrisWithPhone("0687654321", "thuis", "4321", "5", answers);
		assertEquals(200, answer(33));
		assertEquals("thuis", new JSONArray(answers.text(33)).getJSONObject(0).getString("phone_label"));
		user.deleteUserUrisWithIdActive("5", answers);
		assertEquals(200, answer(34));
		assertTrue(account.phones.isEmpty());
	}

	@Test
	public void markSeveralVoicemailsHeard() {
		// Both voicemail ids go to the backend in one request.
		ActivityFactory.getFactory().doMasiveUpdateActivityWithNew("0", new ArrayList<String>(Arrays.asList("1", "2")), answers);
		// the provider hands the answer to no one: the server's state tells
		phone.run(10000, () -> !account.voicemails.get(0).unheard && !account.voicemails.get(1).unheard);
		assertFalse(account.voicemails.get(0).unheard || account.voicemails.get(1).unheard);
	}

	@Test
	public void contactInfoPhotoDeletedAndImport() throws Exception {
		AddressBookFactory.getFactory(Phone.app()).getAddressBooksSinceId("0", false, answers);
		assertEquals(200, answer(60));
		ContactsProvider contacts = ContactsFactory.getFactory();
		contacts.infoOfContact("7", answers);
		assertEquals(200, answer(15));
		assertEquals("Anna", new JSONObject(answers.text(15)).getJSONArray("contactlist").getJSONObject(0).getString("first_name"));
		contacts.contactPhoto("7", answers);
		assertEquals(200, answer(19));
		// The photo response carries the file's bytes unchanged.
		assertArrayEquals(photo, answers.body.get(19));

		contacts.deleteContactWithId("8", answers);
		assertEquals(200, answer(17));
		contacts.contactsDeletedSinceDate("20000101000000", answers);
		assertEquals(200, answer(20));
		JSONArray deleted = new JSONObject(answers.text(20)).getJSONArray("contactlist");
		// After deleting contact 8, the deleted list holds exactly that contact.
		assertEquals(1, deleted.length());
		assertEquals("8", deleted.getJSONObject(0).getString("id"));

		Contact carla = new Contact();
		carla.setName("Carla");
		carla.setPhone(new ArrayList<String>(Arrays.asList("0633333333", "0201234567")));
		// The name and both numbers go to the backend in one import call.
		contacts.importContacts(Arrays.asList(carla), answers);
		assertEquals(200, answer(24));
		// The imported contact is appended, so it's read from the end.
		State.Contact added = account.contacts.get(account.contacts.size() - 1);
		assertEquals("Carla", added.firstName);
		// The two numbers become contact items in the given order, so index 1 holds the second.
		assertEquals("0201234567", added.contactItems.get(1).value);
	}

	@Test
	public void syncConfirmation() throws Exception {
		List<RawContact> taken = new ArrayList<RawContact>();
		// The final argument "7" is Anna's server id; the assertions expect only that contact to
		// be confirmed.
		taken.add(RawContact.create("Anna", null, null, "0611111111", null, null, null, null, null, null, null, null, null, null, false, 3, "7"));
		// sendConfirmation is private and static, so it is reached through reflection and invoked
		// with a null target.
		Method send = NetworkUtilities.class.getDeclaredMethod("sendConfirmation", List.class);
		send.setAccessible(true);
		send.invoke(null, taken);
		assertTrue(account.contacts.get(0).confirmed);
		assertFalse(account.contacts.get(1).confirmed);
	}
}
