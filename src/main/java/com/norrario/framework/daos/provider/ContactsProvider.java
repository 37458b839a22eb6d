/*
 * Defines contact operations: fetching, creating, updating, deleting, importing and syncing
 * contacts, plus per-contact greeting and forwarding settings. Every method except getContacts
 * returns void and reports through a NotifiedHttpRequest. getContacts returns an ArrayList of
 * ContactNorrario directly.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.Contact;
import com.norrario.framework.model.ContactNorrario;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public interface ContactsProvider {

    public void infoOfContact(String idContact, NotifiedHttpRequest delegate);

    public void insertContactForwardingWithIdContact(String idContact,
            String numberPhone, String type, NotifiedHttpRequest delegate);

    public void deleteContactWithId(String idContact,
            NotifiedHttpRequest delegate);

    public void contactsDeletedSinceDate(String idContact,
            NotifiedHttpRequest delegate);

    /**
     * Two overloads exist here, and the second one adds a retry flag. The first parameter is named
     * after DAOSUtils.getCurrentDateWithRESTFormat, which produces the yyyyMMddHHmmss form.
     */
    public void contactListSinceContactAndDate(String currentDateWithRESTFormat,
            String date, NotifiedHttpRequest delegate);

    void contactListSinceContactAndDate(String currentDateWithRESTFormat,
            String date, boolean retry, NotifiedHttpRequest delegate);

    public void contactPhoto(String idContact, NotifiedHttpRequest delegate);

    public void insertContactGreetingWithIdContact(String idContact,
            String idGreeting, NotifiedHttpRequest notifiedHttpRequest);

    public void deleteContactForwardingWithIdContact(String idContact,
            NotifiedHttpRequest notifiedHttpRequest);

    /**
     * This deprecated overload takes an extra Integer mode. New code should call the two-argument
     * form below.
     */
    @Deprecated
    public void importContacts(List<Contact> getContacts, Integer mode,
            NotifiedHttpRequest notifiedHttpRequest);

    public void importContacts(List<Contact> getContacts,
            NotifiedHttpRequest notifiedHttpRequest);

    public ArrayList<ContactNorrario> getContacts();

    void syncContacts(JSONArray jArray, String contactSync,
            NotifiedHttpRequest notifiedHttpRequest);

    /**
     * This deprecated insert takes six fields. The nine-field overload adds last name, return
     * number and email, and the eleven-field one also adds work and other phones.
     */
    @Deprecated
    void insertContactWithFields(String name, String business, String ring,
            String numberPhone, String homePhone, String mobilePhone,
            NotifiedHttpRequest notifiedHttpRequest);

    /**
     * Here the order is name, lastName, returnNumber, business, email. The update overload below
     * places business before returnNumber. All of these are Strings, so the compiler will not
     * catch a swapped argument.
     */
    void insertContactWithFields(String name,String lastName, String returnNumber,
            String business, String email, String ring, String numberPhone,
            String homePhone, String mobilePhone,
            NotifiedHttpRequest notifiedHttpRequest);

    /**
     * This deprecated update takes the same six fields as the old insert, keyed by idContact.
     */
    @Deprecated
    void updateContactWithFields(String idContact, String name,
            String business, String ring, String numberPhone,
            String homePhone, String mobilePhone,
            NotifiedHttpRequest notifiedHttpRequest);
    
    void updateContactWithFields(String idContact, String name,String lastName,
            String business, String returnNumber, String email, String ring, String numberPhone,
            String homePhone, String mobilePhone,
            NotifiedHttpRequest notifiedHttpRequest);

    /**
     * Takes the same first nine parameters as the nine-field insert above, with workPhone and
     * otherPhone added before the delegate.
     */
    void insertContactWithFields(String name,String lastName,
            String returnNumber, String business, String email, String ring,
            String numberPhone, String homePhone, String mobilePhone,
            String workPhone, String otherPhone,
            NotifiedHttpRequest notifiedHttpRequest);

    /**
     * Takes a list of ContactNorrario objects, unlike deleteContactWithId, which takes one id
     * string.
     */
    void deleteContacts(List<ContactNorrario> contactsDelete,
            NotifiedHttpRequest notifiedHttpRequest);

}
