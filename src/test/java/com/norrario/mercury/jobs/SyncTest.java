/*
 * Tests the import of the phone's contacts into the account at the Backend. setUp installs a
 * contacts provider with three contacts: one number, two numbers, and none. Each test then calls
 * start with the device id the account has recorded, which decides whether login forces an import,
 * offers one for a new phone or only uploads changes. held reads back what the Backend holds in a
 * sorted, comparable form. imported waits for the import screen to end on its success page.
 */
package com.norrario.mercury.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.ActivateControllerWeb;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.controllers.NewDeviceActivity;
import com.norrario.mercury.controllers.SyncActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;
import com.norrario.mercury.providers.HiContactsProvider;

import standin.backend.Backend;
import standin.backend.State;
import standin.contacts.ContactsProviderStandIn;

/**
 * Import of the phone's contacts: from the launcher, logged in, with the phone's
 * contacts in the stand-in contacts provider, uploaded to the stand-in backend.
 */
@RunWith(AppRunner.class)
public class SyncTest {

	static final String USER = "0612345678";

	Backend backend;
	/**
	 * Looked up once in start; held reads its contacts again after the app has synced.
	 */
	State.Account account;
	final Phone phone = new Phone().printing();
	ContentResolver resolver;
	/**
	 * The provider id of the two-number contact, kept so a test can delete its raw contact later.
	 */
	long bert;

	@Before
	public void setUp() throws Exception {
		resolver = Phone.app().getContentResolver();
		// Registers the provider under the contacts authority so that the app's contact queries
		// reach it.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ContactsProviderStandIn.addContact(resolver, null, "Anna Vries", "0611111111");
		bert = ContactsProviderStandIn.addContact(resolver, null, "Bert Jansen", "0622222222", "0201234567");
		// A contact without a number; the expected lists in these tests leave it out.
		ContactsProviderStandIn.addContact(resolver, null, "Zonder Nummer");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * device is the id the account has recorded: empty for no earlier import, another id for a new
	 * phone, Phone.imei() for this phone.
	 */
	private void start(String device) throws Exception {
		backend = Backend.start(("{'accounts':[{'number':'" + USER + "','password':'welkom123','status':'active',"
				+ "'device_id':'" + device + "','device_model':'Oude telefoon',"
				+ "'greetings':[{'id':'10','name':'Kantoor','description':'k','audio':'greeting-system.wav'}]}]}").replace('\'', '"'), Paths.get("stubs/standin/audio"));
		account = backend.state().account(USER);
	}

	/** The contacts that the stand-in holds: names and numbers, sorted. */
	private List<String> held() {
		// Deleted contacts are skipped, so a removal shows as a shorter list; each entry is first
		// and last name then every number, and sorting makes the result independent of upload
		// order.
		List<String> held = new ArrayList<String>();
		for (State.Contact c : account.contacts) {
			if (!c.deleted) {
				StringBuilder sb = new StringBuilder(c.firstName + " " + c.lastName);
				for (State.Item i : c.contactItems) {
					sb.append(" ").append(i.value);
				}
				held.add(sb.toString());
			}
		}
		Collections.sort(held);
		return held;
	}

	/** Runs the import screen to its end and returns it. */
	private SyncActivity imported() {
		final SyncActivity sync = phone.waitFor(SyncActivity.class, 5000);
		// The finish button shows only at the end of the import, so it serves as the end signal;
		// 15 s covers the upload.
		phone.run(15000, () -> sync.findViewById(R.id.wellcome_finish).isShown());
		// the tutorial pages, then the success page
		ViewPager pager = (ViewPager) sync.findViewById(R.id.pager);
		assertTrue(sync.findViewById(R.id.indicator).isShown());
		// Four pages, the three tutorial pages with the success page last, and the pager must
		// stand on that last page.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(3, pager.getCurrentItem());
		ImageView page = (ImageView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView().findViewById(R.id.image1);
		assertEquals(R.drawable.sync_step4_success, shadowOf(page.getDrawable()).getCreatedFromResId());
		return sync;
	}

	@Test
	public void firstImportUploadsThePhonesContacts() throws Exception {
		start("");
		// Taken before login so the last-sync time the app records can be checked against it.
		long before = System.currentTimeMillis();
		SettingsTest.logIn(phone, USER, "welkom123");
		// forced import after the first login
		phone.waitFor(NeedSyncActivity.class, 20000);
		phone.tap(R.id.need_sync_ok);
		imported();
		// Only the two contacts with numbers reach the Backend.
		assertEquals(List.of("Anna Vries 0611111111", "Bert Jansen 0622222222 0201234567"), held());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, account.deviceModel);
		assertEquals(Phone.imei(), account.deviceId);
		assertTrue(UserInfoManager.getLastSyncUserContacts(Phone.app(), USER) >= before);
		// The app's own provider must hold two visible rows for this user, one per uploaded
		// contact.
		Cursor c = resolver.query(HiContactsProvider.CONTENT_URI, null, "username=? AND visible=1", new String[] { USER }, null);
		assertEquals(2, c.getCount());
		c.close();
		// from the tab screen, Finish goes back there; the contacts tab shows each contact's greeting, on the
		// account's device
		phone.tap(R.id.wellcome_finish);
		phone.waitFor(MainTabActivity.class, 3000);
		// Each contact gets greeting 10 with a fresh modified time, and the contacts tab must pick
		// this up to show the greeting's name.
		for (State.Contact contact : account.contacts) {
			contact.personalGreeting = "10";
			contact.modified = System.currentTimeMillis();
		}
		View list = phone.tab(2).findViewById(R.id.listViewContacts);
		phone.run(8000, () -> Phone.text(list).contains("Kantoor"));
		// Phone.text joins the list's texts with " | ": section letters, names and greeting names.
		assertEquals("A | Anna Vries | Kantoor | B | Bert Jansen | Kantoor |", Phone.text(list));
	}

	@Test
	public void aNewPhoneImportsAgain() throws Exception {
		// A recorded device id that is not this phone's makes the tab screen raise a dialog that
		// leads to the new-device screen.
		start("350000000000001");
		SettingsTest.logIn(phone, USER, "welkom123");
		phone.waitFor(MainTabActivity.class, 15000);
		phone.run(10000, () -> Phone.dialog() != null);
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.waitFor(NewDeviceActivity.class, 5000);
		phone.tap(R.id.new_device_ok);
		imported();
		assertEquals(List.of("Anna Vries 0611111111", "Bert Jansen 0622222222 0201234567"), held());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, account.deviceModel);
		assertEquals(Phone.imei(), account.deviceId);
		phone.tap(R.id.wellcome_finish);
		phone.waitFor(MainTabActivity.class, 3000);
	}

	@Test
	public void changesOnThePhoneAreUploadedInTheBackground() throws Exception {
		// imported on this phone before, a day ago; the contacts changed since
		start(Phone.imei());
		// A last sync one day ago and no forced import let login go straight to the tab screen,
		// where the upload runs in the background.
		UserInfoManager.setLastSyncUserContacts(Phone.app(), USER, System.currentTimeMillis() - 86400000L);
		UserInfoManager.setForceImportContacts(Phone.app(), false, USER);
		SettingsTest.logIn(phone, USER, "welkom123");
		phone.waitFor(MainTabActivity.class, 15000);
		// the tab screen's device check starts the upload
		phone.run(10000, () -> held().size() == 2);
		assertEquals(List.of("Anna Vries 0611111111", "Bert Jansen 0622222222 0201234567"), held());
		// The first contact's modified time is kept so the end of the test can show that it was
		// not sent again.
		long anna = account.contacts.get(0).modified;

		// the contacts tab watches the phone's contacts: an added one and a removed one are told
		phone.tab(2);
		ContactsProviderStandIn.addContact(resolver, null, "Carla Smit", "0633333333");
		phone.run(10000, () -> held().size() == 3);
		// The two-number contact is removed by deleting its raw contact, which rawContact finds
		// from the contact id.
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContact(bert)), null, null);
		phone.run(10000, () -> held().size() == 2);
		assertEquals(List.of("Anna Vries 0611111111", "Carla Smit 0633333333"), held());
		// unchanged contacts are not sent again
		assertEquals(anna, account.contacts.get(0).modified);
	}

	@Test
	public void theWaitingListIsHandedOnToTheActivationPage() throws Exception {
		start("");
		// The same start runs once for each button, and both must end on the waiting-list page;
		// the OK button gets there by way of a finished import.
		for (int button : new int[] { R.id.need_sync_cancel, R.id.need_sync_ok }) {
			// as the terms screen opens it after an activation that ends on the waiting list
			phone.start(new Intent(Phone.app(), NeedSyncActivity.class).putExtra("waiting_list", true), -1);
			phone.tap(button);
			if (button == R.id.need_sync_ok) {
				imported().findViewById(R.id.wellcome_finish).performClick();
			}
			ActivateControllerWeb page = phone.waitFor(ActivateControllerWeb.class, 5000);
			assertEquals("https://vvm.operator.example/app/Activ_No_Ok_Text_Android.html",
					shadowOf((WebView) page.findViewById(R.id.activate_web)).getLastLoadedUrl());
			// Finishing the page and settling clear it before the next round starts
			// NeedSyncActivity again.
			page.finish();
			phone.settle(300);
		}
	}

	/**
	 * Returns the first raw contact belonging to the given contact id; at least one must exist, as
	 * moveToFirst is not checked.
	 */
	private long rawContact(long contact) {
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contact) }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}
}
