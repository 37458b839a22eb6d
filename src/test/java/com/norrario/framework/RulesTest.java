/*
 * Checks three rules the app relies on: REST dates are written and read as 14-digit UTC
 * timestamps, the username is a ten-digit number starting with 06, and a password encrypted with a
 * seed decrypts only with that same seed. Each test calls the utilities directly, with no Android
 * runtime involved.
 */
package com.norrario.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.utils.DateUtils;

import java.util.Date;

import org.junit.Test;

/** The rules the login, the stored password and the REST dates rest on. */
public class RulesTest {

	@Test
	public void restDatesAreUtcInDaosFormat() {
		assertEquals(DAOSUtils.getYear1970(), DateUtils.stringFromDate(new Date(0)));
		assertEquals("20240131235959", DateUtils.stringFromDate(DateUtils.dateFromString("20240131235959")));
		// This date is one day after the epoch, and 24 × 3600 × 1000 gives 86400000 ms. The value
		// therefore proves that the digits are read as UTC, with no local offset applied.
		assertEquals(86400000L, DateUtils.dateFromString("19700102000000").getTime());
	}

	@Test
	public void usernameIsA06Number() {
		assertTrue("0612345678".matches(Constants.USERNAME_PATTERN));
		// Each of these strings breaks one part of the rule. In order: one digit too few, one too
		// many, a wrong prefix, an international form, and a separator.
		for (String bad : new String[] { "061234567", "06123456789", "0712345678", "+31612345678", "06-1234567" }) {
			assertFalse(bad, bad.matches(Constants.USERNAME_PATTERN));
		}
	}

	@Test
	public void passwordRoundTripsOnlyWithItsSeed() throws Exception {
		String enc = CryptoUtils.encrypt("seed", "geheim wachtwoord");
		assertFalse(enc.contains("geheim"));
		// Encrypting the same text twice gives two different results, so the encryption must not
		// be deterministic.
		assertNotEquals(enc, CryptoUtils.encrypt("seed", "geheim wachtwoord"));
		assertEquals("geheim wachtwoord", CryptoUtils.decrypt("seed", enc));
		// A wrong seed may either throw or decrypt to other text. Both outcomes pass, but getting
		// the original text back fails.
		try {
			assertNotEquals("geheim wachtwoord", CryptoUtils.decrypt("other", enc));
		} catch (Exception expected) {
		}
		try {
			CryptoUtils.decrypt("seed", "");
			fail("nothing stored must not decrypt");
		} catch (Exception expected) {
		}
	}
}
