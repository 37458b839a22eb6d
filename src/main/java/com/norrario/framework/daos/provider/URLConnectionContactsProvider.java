/*
 * Deprecated ContactsProvider in which each method does nothing. getContacts returns null, and
 * every callback-style method has an empty body, so the delegate passed in is never notified. This
 * holds for all overloads, including the cached variant and the insert and update forms with five,
 * nine or eleven fields.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.Contact;
import com.norrario.framework.model.ContactNorrario;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@Deprecated
public class URLConnectionContactsProvider implements ContactsProvider {

	@Override
	public ArrayList<ContactNorrario> getContacts() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}

	@Override
	public void contactListSinceContactAndDate(String idContact,
			String date, NotifiedHttpRequest delegate) {
	}

	/**
	 * Ignores the cached flag, like the overload without it, and makes no request.
	 */
	@Override
	public void contactListSinceContactAndDate(String idContact,
											   String date, boolean cached, NotifiedHttpRequest delegate) {
	}

	@Override
	public void infoOfContact(String idContact, NotifiedHttpRequest delegate) {

	}

	@Override
	public void insertContactWithFields(String name, String surname,
			String nickname, String mobile, String office, String home,
			NotifiedHttpRequest delegate) {

	}

	@Override
	public void updateContactWithFields(String name, String surname,
			String nickname, String mobile, String office, String home,
			String idContact, NotifiedHttpRequest delegate) {

	}

	@Override
	public void deleteContactWithId(String idContact,
			NotifiedHttpRequest delegate) {

	}

	@Override
	public void contactPhoto(String idContact, NotifiedHttpRequest delegate) {

	}

	@Override
	public void contactsDeletedSinceDate(String date,
			NotifiedHttpRequest delegate) {

	}

	@Override
	public void insertContactForwardingWithIdContact(String idContact,
			String forwardingCalls, String forwardingSMS,
			NotifiedHttpRequest delegate) {

	}

	@Override
	public void deleteContactForwardingWithIdContact(String idContact,
			NotifiedHttpRequest delegate) {

	}

	@Override
	public void insertContactGreetingWithIdContact(String idContact,
			String idGreeting, NotifiedHttpRequest delegate) {

	}

	/**
	 * The import_duplicates Integer is never read, so null or any other value has the same effect:
	 * none.
	 */
	@Override
	public void importContacts(List<Contact> contactsToImport,
			Integer import_duplicates, NotifiedHttpRequest delegate) {

	}

	/**
	 * Empty like the overload with import_duplicates, and the contact list is left untouched.
	 */
	@Override
	public void importContacts(List<Contact> contactsToImport,
			NotifiedHttpRequest delegate) {

	}

	@Override
	public void deleteContacts(List<ContactNorrario> contactsToDelete,
			NotifiedHttpRequest delegate) {
	}

	/**
	 * Like the six-field form above, this insert sends nothing and never notifies the delegate.
	 */
	@Override
	public void insertContactWithFields(String firstname, String middlename,
			String lastname, String nickname, String mobile, String office,
			String home, String phone4, String phone5, NotifiedHttpRequest delegate) {
	}

	@Override
	public void updateContactWithFields(String firstname, String middlename,
			String lastname, String nickname, String mobile, String office,
			String home, String phone4, String phone5, String idContact, NotifiedHttpRequest delegate) {
	}

	/**
	 * The JSONArray and lastSync are ignored, so no sync occurs and no callback follows.
	 */
	@Override
	public void syncContacts(JSONArray contacts, String lastSync, NotifiedHttpRequest delegate) {
	}

	/**
	 * Even with idActive and greetingID supplied, this insert is empty.
	 */
	@Override
	public void insertContactWithFields(String idActive, String firstname,
			String middlename, String lastname, String nickname,
			String mobile, String office, String home, String phone4,
			String phone5, String greetingID, NotifiedHttpRequest delegate) {
	}

}
