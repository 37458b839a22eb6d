/*
 * Tests the contact import and sync flows. setUp seeds a Backend account holding one contact and
 * registers ContactsProviderStandIn for the contacts authority. It also sets up a ready SIM, a
 * com.google account, and sync adapter types for that account type and for the app's own account
 * type. It adds one contact each to the com.google account, a phone store and a SIM store. It then
 * logs in, puts off the forced import, and walks to AdvancedConfigActivity, where each test
 * starts. Tests compare the Backend's contacts (held) with the raw contacts in the app's account
 * (appAccount) after syncs started from the UI or by ContentResolver.requestSync. synced reads the
 * final WellcomeActivity page's image to tell success from failure.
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrario.mercury.R;
import com.norrario.mercury.beta.WellcomeActivity;
import com.norrario.mercury.controllers.AdvancedConfigActivity;
import com.norrario.mercury.controllers.HiConfigActivity;
import com.norrario.mercury.controllers.ImportAccount;
import com.norrario.mercury.controllers.ImportRestoreActivity;
import com.norrario.mercury.controllers.LoginController;
import com.norrario.mercury.controllers.MainTabActivity;
import com.norrario.mercury.controllers.NeedSyncActivity;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Phone;
import com.norrario.mercury.sync.SyncAdapter;

import standin.backend.Backend;
import standin.backend.State;
import standin.contacts.ContactsProviderStandIn;

/**
 * The address books chosen in the settings, copied into the app's account and synced by its sync adapter,
 * in its three modes: the harness plays the sync manager.
 */
@RunWith(AppRunner.class)
public class ImportTest {

	static final String USER = "0612345678";
	static final Account GOOGLE = new Account("anna@mail.example", "com.google");
	/**
	 * The app's own account: sync and restore read and write the raw contacts of this type, and
	 * appAccount lists exactly these.
	 */
	static final Account APP = new Account("Voicemail", "com.norrario.mercury");

	Backend backend;
	State.Account account;
	final Phone phone = new Phone().printing();
	/**
	 * The application's resolver, shared by the app and the test, so both see the same registered
	 * provider.
	 */
	ContentResolver resolver;
	AdvancedConfigActivity advanced;

	@Before
	public void logInAndOpenTheAdvancedSettings() throws Exception {
		// The account starts with one server-side contact carrying device_id 99, so syncs have a
		// contact to bring down from the server.
		backend = Backend.start(("{'accounts':[{'number':'" + USER + "','password':'welkom123','status':'active',"
				+ "'contacts':[{'device_id':'99','first_name':'Oud','last_name':'Contact','contact_items':[{'type':'3','value':'0699999999'}]}]}]}")
				.replace('\'', '"'), Paths.get("stubs/standin/audio"));
		account = backend.state().account(USER);
		resolver = Phone.app().getContentResolver();
		// Registered before login so that the app's contact queries during the forced-import check
		// already reach this provider.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// the phone: a SIM, a Google account with its contacts adapter, contacts stored on the phone itself
		shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		AccountManager am = AccountManager.get(Phone.app());
		// The authenticator and the account make com.google a known account type, so it can appear
		// among the address books to choose.
		shadowOf(am).addAuthenticator(new AuthenticatorDescription("com.google", "com.google.android.gsf", 0, 0, 0, 0));
		shadowOf(am).addAccount(GOOGLE);
		// Both types declare a contacts sync adapter; this is the set of adapters the app sees
		// when it lists address books.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
				new SyncAdapterType(ContactsContract.AUTHORITY, GOOGLE.type, true, true),
				new SyncAdapterType(ContactsContract.AUTHORITY, APP.type, true, true) });
		ContactsProviderStandIn.addContact(resolver, GOOGLE, "Carla Smit", "0633333333");
		// One contact in each of three stores, so a test can tell which store was copied by which
		// contact arrives.
		ContactsProviderStandIn.addContact(resolver, new Account("Phone", "vnd.sec.contact.phone"), "Dirk Bos", "0644444444");
		ContactsProviderStandIn.addContact(resolver, new Account("SIM", "vnd.sec.contact.sim"), "Eva Sim", "0655555555");

		SettingsTest.logIn(phone, USER, "welkom123");
		phone.waitFor(NeedSyncActivity.class, 20000);
		// "Later" on the forced import goes back to the tab screen
		phone.tap(R.id.need_sync_cancel);
		phone.waitFor(MainTabActivity.class, 3000);
		phone.tap(R.id.settings_btn);
		phone.waitFor(HiConfigActivity.class, 5000);
		phone.tap(R.id.config_advance_btn);
		advanced = phone.waitFor(AdvancedConfigActivity.class, 5000);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The contacts that the stand-in holds: names and numbers, sorted. */
	private List<String> held() {
		List<String> held = new ArrayList<String>();
		for (State.Contact c : account.contacts) {
			if (!c.deleted) {
				held.add(c.firstName + " " + c.lastName + " " + c.contactItems.get(0).value);
			}
		}
		Collections.sort(held);
		return held;
	}

	/** Waits for the sync's end on the progress page and returns the image of its last page. */
	private int synced(final WellcomeActivity page) {
		// Waits up to 15 seconds for the finish button, which appears only when the sync has
		// ended; the assertion after it fails if it never shows.
		phone.run(15000, () -> page.findViewById(R.id.wellcome_finish).isShown());
		assertTrue(page.findViewById(R.id.wellcome_finish).isShown());
		ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
		// The pager must be on its last page, whose image tells the outcome.
		assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
		ImageView image = (ImageView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView()
				.findViewById(R.id.image1);
		// Returns the drawable resource the image was created from, so tests compare it with
		// R.drawable ids such as sync_step4_success or sync_step4_fail.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** The contacts in the phone's app account: names and numbers, sorted. */
	private List<String> appAccount() {
		List<String> contacts = new ArrayList<String>();
		// Only rows not flagged as deleted count. This matters after a restore or a sync has
		// removed rows that the provider merely flags.
		Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0", new String[] { APP.type }, null);
		while (raw.moveToNext()) {
			String name = "", numbers = "";
			Cursor data = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] { raw.getString(0) }, null);
			while (data.moveToNext()) {
				String mimetype = data.getString(data.getColumnIndex(Data.MIMETYPE));
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
					// A name row sets the name, and each phone row appends its number after a
					// space. With one name and one number this gives the same "first last number"
					// text as held.
					name = data.getString(data.getColumnIndex(StructuredName.GIVEN_NAME)) + " " + data.getString(data.getColumnIndex(StructuredName.FAMILY_NAME));
				} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					numbers += " " + data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
			}
			// Each per-contact data cursor is closed inside the loop so cursors do not pile up
			// across contacts.
			data.close();
			contacts.add(name + numbers);
		}
		raw.close();
		Collections.sort(contacts);
		return contacts;
	}

	@Test
	public void chosenAddressBooksAreCopiedAndSynced() {
		phone.tap(R.id.config_advance_account);
		ImportAccount choose = phone.waitFor(ImportAccount.class, 5000);
		// Phone.text renders the screen's text; the list shows the SIM, the phone store and the
		// com.google account in that order.
		assertTrue(Phone.text(choose).contains("| Simkaart | Telefoon | anna@mail.example |"));
		// the phone and the Google account, not the SIM
		ListView list = (ListView) choose.findViewById(R.id.listView1);
		// Positions 1 and 2 are the phone store and the com.google account; position 0, the SIM,
		// is left unchosen.
		for (int i = 1; i <= 2; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
		}
		phone.tap(R.id.import_account_accept);
		WellcomeActivity page = phone.waitFor(WellcomeActivity.class, 5000);
		assertTrue(page.findViewById(R.id.indicator).isShown());
		// The sync must end on the success image.
		assertEquals(R.drawable.sync_step4_success, synced(page));
		// both ways: the copies reach the server, the server's own contact the phone
		assertEquals(List.of("Carla Smit 0633333333", "Dirk Bos 0644444444", "Oud Contact 0699999999"), held());
		// The server's contact also came down into the app's account, so the two sides match.
		assertEquals(held(), appAccount());
		phone.tap(R.id.wellcome_finish);
		phone.waitFor(AdvancedConfigActivity.class, 3000);
	}

	/** The restore choice of the address book's menu, and one of its two directions. */
	private WellcomeActivity restore(int direction) {
		advanced.findViewById(R.id.config_advance_account).performLongClick();
		phone.choose(advanced.getString(R.string.import_restore_dialog_restore));
		phone.waitFor(ImportRestoreActivity.class, 3000);
		phone.tap(direction);
		phone.press(DialogInterface.BUTTON_POSITIVE);
		return phone.waitFor(WellcomeActivity.class, 5000);
	}

	@Test
	public void restoringFromThePhoneMakesItsCopyTheWholeAddressBook() {
		// One contact only in the app's account, so each restore direction leaves a different
		// result.
		ContactsProviderStandIn.addContact(resolver, APP, "Carla Smit", "0633333333");
		assertEquals(R.drawable.restore_step4_m, synced(restore(R.id.import_restore_from_mobile)));
		// Restoring from the phone replaces the server's contacts: the server's own contact is
		// gone and only the phone's copy remains.
		assertEquals(List.of("Carla Smit 0633333333"), held());
	}

	@Test
	public void restoringFromTheServerMakesThePhonesCopyTheServers() {
		ContactsProviderStandIn.addContact(resolver, APP, "Carla Smit", "0633333333");
		assertEquals(R.drawable.restore_step4_h, synced(restore(R.id.import_restore_from_hi)));
		// Restoring from the server replaces the app's account with the server's contacts,
		// dropping the contact that was only on the phone.
		assertEquals(List.of("Oud Contact 0699999999"), appAccount());
		// nothing is sent
		assertEquals(List.of("Oud Contact 0699999999"), held());
	}

	@Test
	public void aRestoreFromTheServerThatCantReachItChangesNothing() {
		ContactsProviderStandIn.addContact(resolver, APP, "Carla Smit", "0633333333");
		// With the backend stopped the restore cannot reach the server, which must show the fail
		// image and leave the phone's copy alone.
		backend.stop();
		assertEquals(R.drawable.sync_step4_fail, synced(restore(R.id.import_restore_from_hi)));
		assertEquals(List.of("Carla Smit 0633333333"), appAccount());
	}

	@Test
	public void aSyncOfTheAppAccountBringsTheServersNewContact() {
		ContactsProviderStandIn.addContact(resolver, APP, "Carla Smit", "0633333333");
		// added at the backend, after the phone's last sync
		State.Contact added = new State.Contact();
		added.id = "700";
		added.firstName = "Nina";
		added.lastName = "Nieuw";
		added.contactItems.add(new State.Item("3", "0677777777"));
		// A modified time of now makes the contact newer than the phone's last sync, so the next
		// sync must bring it down.
		added.modified = System.currentTimeMillis();
		account.contacts.add(added);
		// the system's sync of the app account, as its settings' "sync now" asks for it
		ContentResolver.requestSync(APP, ContactsContract.AUTHORITY, new Bundle());
		// Waits up to 10 seconds for the new contact to appear in the app's account; the contact
		// added on the phone must reach the server in the same sync.
		phone.run(10000, () -> appAccount().contains("Nina Nieuw 0677777777"));
		assertEquals(List.of("Carla Smit 0633333333", "Nina Nieuw 0677777777", "Oud Contact 0699999999"), appAccount());
		assertEquals(appAccount(), held());
	}

	/** How many syncs of the app's sync adapter have ended. */
	private int syncsEnded() {
		int ended = 0;
		for (Intent i : shadowOf(Phone.app()).getBroadcastIntents())
			if (SyncAdapter.SYNC_ACTION.equals(i.getAction()) && SyncAdapter.SYNC_FINISHED.equals(i.getStringExtra("value")))
				ended++;
		return ended;
	}

	@Test
	public void aSyncThatCantReachTheServerKeepsThePhonesChangeForTheNext() {
		ContactsProviderStandIn.addContact(resolver, APP, "Carla Smit", "0633333333");
		backend.stop();
		// The count before the failing sync; the wait below ends when one more sync has finished.
		int ended = syncsEnded();
		ContentResolver.requestSync(APP, ContactsContract.AUTHORITY, new Bundle());
		phone.run(10000, () -> syncsEnded() > ended);
		// the server is back, with its sessions
		backend = ReflectionHelpers.callConstructor(Backend.class, ClassParameter.from(State.class, backend.state()));
		ContentResolver.requestSync(APP, ContactsContract.AUTHORITY, new Bundle());
		phone.run(10000, () -> held().contains("Carla Smit 0633333333"));
		// The phone's contact added before the failed sync is sent by the next one, so the failure
		// did not drop the change.
		assertEquals(List.of("Carla Smit 0633333333", "Oud Contact 0699999999"), held());
	}

	@Test
	public void logOutRemovesTheContactsDeletedOnThePhone() {
		ContactsProviderStandIn.addContact(resolver, APP, "Carla Smit", "0633333333");
		// deleted in the phone's contacts app: only flagged, until the app's sync adapter removes it
		resolver.delete(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE + "=?", new String[] { APP.type });
		phone.back();
		phone.waitFor(HiConfigActivity.class, 3000);
		phone.tap(R.id.hi_config_logout);
		phone.press(DialogInterface.BUTTON_POSITIVE);
		phone.waitFor(LoginController.class, 5000);
		Cursor raw = resolver.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE + "=?", new String[] { APP.type }, null);
		// No rows, flagged or not, remain for the app's account type, so logout removed the
		// flagged ones as well.
		assertEquals(0, raw.getCount());
		raw.close();
	}
}
