/*
 * Exercises the voicemail, greeting and hi-contact content providers through the application's
 * ContentResolver, writing rows, setting their deleted or activated flags and reading them back
 * with the selection strings the app's callers pass. Each test makes its own rows and reads them
 * through ids, which closes each cursor it is given. The assertions pin down how the providers
 * order rows, hide soft-deleted ones unless a selection names the deleted column, and fill column
 * defaults.
 */
package com.norrario.mercury.providers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.norrario.framework.model.Greeting;
import com.norrario.framework.model.VoiceMail;
import com.norrario.mercury.CursorParser;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.norrario.mercury.harness.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rows the three providers keep and return, with the selections their callers use. */
@RunWith(AppRunner.class)
public class ProvidersTest {

	/**
	 * Taken once per test instance from the Robolectric application; all three providers are
	 * reached through it by their CONTENT_URI.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	private void insertVoicemail(String id, String date) {
		VoiceMail vm = new VoiceMail();
		vm.setId(id);
		// Every row shares one contact number, so only the id and the date tell the rows apart.
		vm.setContactnumber("0612345678");
		vm.setDatetime(date);
		// The row gets the same columns that CursorParser builds from a VoiceMail.
		cr.insert(VoicemailsProvider.CONTENT_URI, CursorParser.toContentValues(vm));
	}

	/** The rows' id_string, space-separated; the cursor must carry _id for the CursorAdapters. */
	private String ids(Cursor c) {
		// Throws IllegalArgumentException before any row is read if the provider's projection left
		// out _id.
		c.getColumnIndexOrThrow("_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndexOrThrow("id_string"))).append(' ');
		}
		// The cursor is closed here, so a caller must not use it after this.
		c.close();
		// trim drops the trailing space; an empty cursor gives the empty string, which the tests
		// compare against to show that a row is hidden.
		return sb.toString().trim();
	}

	@Test
	public void voicemailsSoftDeletedAreHiddenNewestFirstAndWipedOnLogout() {
		insertVoicemail("a", "20240101100000");
		insertVoicemail("b", "20240102100000");
		insertVoicemail("c", "20240103100000");
		// The rows went in oldest first, yet a query with no sort order returns c b a, so the
		// provider itself sorts by date, newest first.
		assertEquals("c b a", ids(cr.query(VoicemailsProvider.CONTENT_URI, null, null, null, null)));

		ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		// update returns the number of rows it matched, here only b.
		assertEquals(1, cr.update(VoicemailsProvider.CONTENT_URI, deleted, "id_string='b'", null));
		// This selection does not mention deleted, yet b is still left out, so the provider adds
		// its own filter on the deleted flag.
		assertEquals("c a", ids(cr.query(VoicemailsProvider.CONTENT_URI, null, "contact_number!='1233'", null, null)));
		// Even a lookup of b by its id returns no row.
		assertEquals("", ids(cr.query(VoicemailsProvider.CONTENT_URI, null, "id_string='b'", null, null)));

		// the server lists b again: the refresh inserts it, as the lookup above found nothing
		insertVoicemail("b", "20240102100000");
		// Naming deleted in the selection lifts that filter, and the three ids show that only one
		// b row exists after the second insert.
		assertEquals("c b a", ids(cr.query(VoicemailsProvider.CONTENT_URI, null, "deleted=0 OR deleted=1", null, null)));

		// Deletes every row, flagged or not; the count of three again shows that the table held a
		// single b.
		assertEquals(3, cr.delete(VoicemailsProvider.CONTENT_URI, "deleted=0 OR deleted=1", null));
	}

	@Test
	public void greetingsStartInactiveAndLeaveTheListWhenActivatedOrDeleted() {
		// The greetings are inserted in catalog 0 without activated or deleted being set, so each
		// starts with the provider's default for those columns.
		for (String id : new String[] { "g1", "g2", "g3" }) {
			Greeting g = new Greeting();
			g.setmId(id);
			g.setCatalog("0");
			cr.insert(GreetingsProvider.CONTENT_URI, CursorParser.toContentValues(g));
		}
		ContentValues values = new ContentValues();
		values.put("activated", 1);
		// Only g1 is activated; the id goes in as a bound argument.
		cr.update(GreetingsProvider.CONTENT_URI, values, "id_string=?", new String[] { "g1" });
		values = new ContentValues();
		values.put("deleted", 1);
		// Soft-deletes g2 alone, because g1 and g3 are excluded.
		cr.update(GreetingsProvider.CONTENT_URI, values, "id_string not in('g1','g3')", null);

		// g1 is activated and g2 soft-deleted, so only g3 matches activated=0.
		assertEquals("g3", ids(cr.query(GreetingsProvider.CONTENT_URI, null, "activated=0", null, null)));
		// The activated g1 still appears here, while the soft-deleted g2 is hidden from both
		// queries.
		assertEquals("g1 g3", ids(cr.query(GreetingsProvider.CONTENT_URI, null, "is_system=0 AND catalog!=1", null, null)));
	}

	@Test
	public void hiContactsBatchUpdateLookupAndCleanup() throws Exception {
		ContentValues row = new ContentValues();
		row.put("internal_id", "7");
		row.put("username", "0611111111");
		// The same ContentValues is reused, and the second insert changes only internal_id, so
		// both rows share a username.
		cr.insert(HiContactsProvider.CONTENT_URI, row);
		row.put("internal_id", "8");
		cr.insert(HiContactsProvider.CONTENT_URI, row);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Inside the batch, only row 7 gets an id_string and a greeting name.
		ops.add(ContentProviderOperation.newUpdate(HiContactsProvider.CONTENT_URI).withValue("id_string", "s7")
				.withValue("contact_greeting_name", "Vakantie").withSelection("internal_id=?", new String[] { "7" }).build());
		// applyBatch addresses the provider by its authority string rather than by CONTENT_URI.
		cr.applyBatch("com.norrario.mercury.providers.HiContact", ops);

		String[] who = { "7", "0611111111" };
		// Two columns are projected, so index 1 below is contact_greeting_name.
		Cursor c = cr.query(HiContactsProvider.CONTENT_URI, new String[] { "brand", "contact_greeting_name" },
				"internal_id=? AND username=?", who, null);
		c.moveToFirst();
		assertEquals("Vakantie", c.getString(1));
		c.close();
		c = cr.query(HiContactsProvider.CONTENT_URI, null, "internal_id=?", new String[] { "8" }, null);
		c.moveToFirst();
		// Row 8 was never given a greeting, so this reads the column's default, returned as the
		// string "-1".
		assertEquals("-1", c.getString(c.getColumnIndexOrThrow("contact_greeting_id")));
		c.close();

		ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		cr.update(HiContactsProvider.CONTENT_URI, deleted, "internal_id=?", new String[] { "7" });
		// Once row 7 is soft-deleted, the lookup by id and username returns no row.
		assertEquals("", ids(cr.query(HiContactsProvider.CONTENT_URI, null, "internal_id=? AND username=?", who, null)));
		// Removes only the flagged row 7; row 8 shares the username but is not flagged, so the
		// count is 1.
		assertEquals(1, cr.delete(HiContactsProvider.CONTENT_URI, "deleted=? AND username=?", new String[] { "1", "0611111111" }));
	}
}
