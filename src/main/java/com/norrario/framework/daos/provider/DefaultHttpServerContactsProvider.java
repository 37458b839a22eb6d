/*
 * Builds and sends asynchronous HTTP requests for the contacts of an address book on a REST
 * service: listing, reading, photos, inserts, updates, deletes, call and SMS forwarding,
 * greetings, bulk import and sync. Each request method fills the URL template's placeholders from
 * static getters on DefaultHttpServerLoginProvider and DefaultHttpServerAddressBookProvider. Those
 * getters are read at call time, so each request uses their current values. Each method puts its
 * parameters into a map, and every POST, PUT or DELETE also sends a token header. HttpFactory
 * sends the request with an integer that differs per operation, and results reach the caller only
 * through the NotifiedHttpRequest delegate. The only state held here is the contacts_ list.
 */
package com.norrario.framework.daos.provider;

import com.norrario.framework.daos.DAOSUtils;
import com.norrario.framework.http.HttpFactory;
import com.norrario.framework.http.NotifiedHttpRequest;
import com.norrario.framework.model.Contact;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state between requests, so the request methods can be called in any order.
 */
public class DefaultHttpServerContactsProvider implements ContactsProvider{

	/**
	 * Starts empty and is handed out directly by getContacts; because it is protected, subclasses
	 * can fill or replace it.
	 */
	protected ArrayList<ContactNorrario> contacts_ = new ArrayList<ContactNorrario>();
	
	@Override
	public ArrayList<ContactNorrario> getContacts() {
		// Returns the live list rather than a copy, so changes made by a caller show up in later
		// calls; a fresh empty list is returned only when contacts_ is null, and that list is not
		// stored.
		return contacts_ == null ? new ArrayList<ContactNorrario>() : contacts_;
	}

	@Override
	public void contactListSinceContactAndDate(String idContact, String date,
			NotifiedHttpRequest delegate) {
		// Sets cached to false, so this overload always asks HttpFactory for a non-cached GET.
		contactListSinceContactAndDate(idContact, date, false, delegate);
	}

	@Override
	public void contactListSinceContactAndDate(
			String idContact, String date, boolean cached,
			NotifiedHttpRequest delegate) {
		// Placeholder {4} becomes an empty string, so the URL ends in "/con/" and the starting
		// contact is sent as the id_contact parameter instead; String.replace throws
		// NullPointerException if any getter returns null.
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", "");
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("id_contact", idContact);
		// Of all the methods here, only this one sends items, set to -1, and passes the cached
		// flag on to HttpFactory.
		params.put("items",-1);
		params.put("date",date);
		HttpFactory.doAsyncGet(urlString, params, cached, 14,
				delegate);
	}

	@Override
	public void infoOfContact(String idContact, NotifiedHttpRequest delegate) {
		// Here {4} takes the contact id, so id "42" gives a path ending in "/con/42"; an empty id
		// gives the collection URL instead.
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", idContact);
		
		// Sends a plain GET with no parameters and no token header.
		HttpFactory.doAsyncGet(urlString,null,15,delegate);
	}

	@Override
	public void insertContactWithFields(String name, String surnames,
			String nickname, String mobilephone, String officephone, String homephone,
			NotifiedHttpRequest delegate) {
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", "");
		
		Map<String,Object> params = new HashMap<String,Object>();
		// Phones go out in the order mobile, home, office with type codes "3", "1" and "10", which
		// differs from the parameter order (mobile, office, home); every insert, update and import
		// method here pairs fields with codes the same way.
		JSONArray array = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("type","3");
			obj.put("value",mobilephone);				
			array.put(obj);
			JSONObject obj1 = new JSONObject();
			obj1.put("type","1");
			obj1.put("value",homephone);				
			array.put(obj1);
			JSONObject obj2 = new JSONObject();
			obj2.put("type","10");
			obj2.put("value",officephone);				
			array.put(obj2);
		}catch(Exception e) {
			// A JSON failure is only printed, and the request is still sent with the entries added
			// before the failure.
			e.printStackTrace();
		}

		params.put("first_name", name);
		params.put("last_name",surnames);			
		params.put("nickname",nickname);
		params.put("contact_items",array);
		// This three-phone form sends the current date, while the five-phone forms send
		// DAOSUtils.getYear3000DateWithRESTFormat().
		params.put("date",DAOSUtils.getCurrentDateWithRESTFormat());
		
		Map<String, String> headers = new HashMap<String, String>();
		// The token is read from the login provider at call time and sent as a header; the GET
		// methods in this class send no token.
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPost(urlString,headers,params,16,delegate );		
	}

	@Override
	public void insertContactWithFields(String firstname, String middlename, String lastname,
			String nickname, String mobilephone, String officephone, String homephone,
			String phone4, String phone5, NotifiedHttpRequest delegate) {
		// Calls the twelve-argument form with internal_id "-1" and an empty greetid, keeping all
		// other arguments in the same order.
		insertContactWithFields("-1", firstname, middlename, lastname, nickname, mobilephone, officephone,
				homephone, phone4, phone5, "", delegate);
	}

	@Override
	public void insertContactWithFields(String internalId, String firstname, String middlename,
			String lastname, String nickname, String mobilephone, String officephone, String homephone,
			String phone4, String phone5, String greetId, NotifiedHttpRequest delegate) {
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", "");
		
		Map<String,Object> params = new HashMap<String,Object>();
		JSONArray array = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("type","3");
			obj.put("value",mobilephone);				
			array.put(obj);
			JSONObject obj1 = new JSONObject();
			obj1.put("type","1");
			obj1.put("value",homephone);				
			array.put(obj1);
			JSONObject obj2 = new JSONObject();
			obj2.put("type","10");
			obj2.put("value",officephone);				
			array.put(obj2);
			// phone4 and phone5 add entries with codes "30" and "21", which gives five
			// contact_items in total.
			JSONObject obj3 = new JSONObject();
			obj3.put("type","30");
			obj3.put("value",phone4);				
			array.put(obj3);
			JSONObject obj4 = new JSONObject();
			obj4.put("type","21");
			obj4.put("value",phone5);				
			array.put(obj4);
		}catch(Exception e) {
			e.printStackTrace();
		}

		params.put("first_name", firstname);
		params.put("middle_name", middlename);
		params.put("last_name",lastname);			
		params.put("nickname",nickname);
		// Only this overload lets the caller set greetid and internal_id; the ten-argument form
		// sends "" and "-1" for them.
		params.put("greetid",greetId);
		params.put("internal_id",internalId);
		params.put("contact_items",array);
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPost(urlString,headers,params,16,delegate );		
	}

	@Override
	public void deleteContactWithId(String idContact,
			NotifiedHttpRequest delegate) {
		// The DELETE targets the single-contact URL, for example ".../con/42", and still sends a
		// date parameter and the token header.
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", idContact);
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncDelete(urlString,headers,params,17,delegate );
	}

	@Override
	public void contactPhoto(String idContact, NotifiedHttpRequest delegate) {
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", idContact);
		
		// The suffix follows the id, so id "42" gives ".../con/42/photo".
		urlString += "/photo";
		
		HttpFactory.doAsyncGet(urlString,null,19,delegate );
	}

	@Override
	public void contactsDeletedSinceDate(String date,
			NotifiedHttpRequest delegate) {
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", "");
		
		// Because {4} was replaced by an empty string, the suffix comes after the trailing slash
		// and the path ends in "/con//deleted".
		urlString += "/deleted";
		
		Map<String,Object> params = new HashMap<String,Object>();
		// Only the date is sent, and no token header is attached.
		params.put("date",date);
		
		HttpFactory.doAsyncGet(urlString,params,20,delegate );
	}

	/**
	 * Sends the same body layout as the three-phone insert, but as a PUT to the contact's own URL;
	 * idContact comes after the phone fields in the parameter list.
	 */
	@Override
	public void updateContactWithFields(String name, String surnames, String nickname,String mobilephone, 
				String officephone,String homephone,String idContact, NotifiedHttpRequest delegate) {
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}",idContact);
		
		Map<String,Object> params = new HashMap<String,Object>();
		
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			obj = new JSONObject();
			obj.put("type","3");
			obj.put("value",mobilephone);				
			array.put(obj);
			JSONObject obj1 = new JSONObject();
			obj1.put("type","1");
			obj1.put("value",homephone);				
			array.put(obj1);
			JSONObject obj2 = new JSONObject();
			obj2.put("type","10");
			obj2.put("value",officephone);				
			array.put(obj2);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		params.put("first_name", name);
		params.put("last_name",surnames);			
		params.put("nickname",nickname);
		params.put("contact_items",array);
		params.put("date",DAOSUtils.getCurrentDateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		// Both update overloads pass 18, while both insert overloads pass 16.
		HttpFactory.doAsyncPut(urlString,headers,params,18,delegate );
	}
	
	/**
	 * This five-phone update adds middle_name and the two extra phones but, unlike the matching
	 * insert, sends no greetid or internal_id.
	 */
	@Override
	public void updateContactWithFields(String firstname, String middlename, String lastname, String nickname,String mobilephone, 
				String officephone,String homephone,String phone4, String phone5, String idContact, NotifiedHttpRequest delegate) {
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}",idContact);
		
		Map<String,Object> params = new HashMap<String,Object>();
		
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			obj = new JSONObject();
			obj.put("type","3");
			obj.put("value",mobilephone);				
			array.put(obj);
			JSONObject obj1 = new JSONObject();
			obj1.put("type","1");
			obj1.put("value",homephone);				
			array.put(obj1);
			JSONObject obj2 = new JSONObject();
			obj2.put("type","10");
			obj2.put("value",officephone);				
			array.put(obj2);
			JSONObject obj3 = new JSONObject();
			obj3.put("type","30");
			obj3.put("value",phone4);				
			array.put(obj3);
			JSONObject obj4 = new JSONObject();
			obj4.put("type","21");
			obj4.put("value",phone5);				
			array.put(obj4);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		params.put("first_name", firstname);
		params.put("middle_name", middlename);
		params.put("last_name",lastname);			
		params.put("nickname",nickname);		
		params.put("contact_items",array);
		// Like the five-phone insert, this form sends the year-3000 date rather than the current
		// one.
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPut(urlString,headers,params,18,delegate );
	}

	@Override
	public void insertContactForwardingWithIdContact(String idContact,
				String forwardingCalls,String forwardingSms,NotifiedHttpRequest delegate) {
		// The "/fwd" suffix is part of the template itself, so {4} must hold a contact id; for
		// example, "42" gives ".../con/42/fwd".
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}/fwd".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}",idContact);
		
		Map<String,Object> params = new HashMap<String,Object>();
		// Both forwarding values are sent as strings exactly as given, with no checks in this
		// method.
		params.put("forwarding_calls",forwardingCalls);
		params.put("forwarding_sms",forwardingSms);
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPost(urlString,headers,params,21,delegate);
	}

	@Override
	public void deleteContactForwardingWithIdContact(String idContact,
			NotifiedHttpRequest delegate) {
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}/fwd".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}",idContact);
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		// Removal sends a DELETE to the same "/fwd" URL with only the date as a parameter.
		HttpFactory.doAsyncDelete(urlString, headers,params,22,delegate);
	}

	@Override
	public void insertContactGreetingWithIdContact(String idContact,String greeting,NotifiedHttpRequest delegate) {
		// Greeting requests use the "/grt" sub-resource of a single contact.
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}/grt".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}",idContact);
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("greetid",greeting);
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());	
		/* if the greeting is -1 we send a delete*/
		if(greeting.equalsIgnoreCase("-1")){
			// greeting must not be null, because equalsIgnoreCase is called on it; the DELETE
			// carries the same parameters, including greetid "-1", and both branches pass 23.
			HttpFactory.doAsyncDelete(urlString, headers,params,23,delegate);
		}else{
			HttpFactory.doAsyncPost(urlString,headers,params,23,delegate);
		}
	}

	/**
	 * Sends the Contact list as it is under contact_info, with importDuplicates as duplicate,
	 * using a PUT; the two-argument import turns each contact into JSON and uses a POST, and both
	 * pass 24.
	 */
	@Override
	@Deprecated
	public void importContacts(List<Contact> contacts,Integer importDuplicates,
			NotifiedHttpRequest delegate) {
		// All four placeholders are filled from the login and address book ids.
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/import".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook());
		
		Map<String,Object> params = new HashMap<String,Object>();
		
		params.put("contact_info", contacts);
		// norrario_number comes from getFonypounumber, which is a different getter from the
		// getIdNorrarioNumber used in the path.
		params.put("norrario_number", DefaultHttpServerLoginProvider.getFonypounumber());
		params.put("duplicate", importDuplicates);
		params.put("date",DAOSUtils.getCurrentDateWithRESTFormat());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPut(urlString,headers,params,24,delegate);
	}

	@Override
	public void importContacts(List<Contact> contacts, NotifiedHttpRequest delegate) {
		
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/import".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook());
		
		Map<String,Object> params = new HashMap<String,Object>();
		JSONArray array = new JSONArray();
		
		// Each Contact becomes one JSON object with id "0"; a JSONException while building it
		// drops only that contact, and the loop moves on to the next one.
		for(Contact contact : contacts){
			JSONObject obj = new JSONObject();
			try {
				obj.put("id","0");
				obj.put("first_name",contact.getName());
				// Null or empty last and middle names are sent as "", so both keys are always
				// present; nickname is always "".
				if(!StringUtils.isNullOrEmpty(contact.getLastName()))
					obj.put("last_name",contact.getLastName());	
				else
					obj.put("last_name","");
				if(!StringUtils.isNullOrEmpty(contact.getMiddleName()))
					obj.put("middle_name",contact.getMiddleName());
				else
					obj.put("middle_name","");
				obj.put("nickname","");
				JSONArray phonesArray = new JSONArray();
				try {
					// Up to five phones are mapped by list position: index 0 to "3", 1 to "1", 2
					// to "10", 3 to "30" and 4 to "21", in the same mobile, home, office, phone4,
					// phone5 order the insert methods use; phones after the fifth are ignored, and
					// a contact with two phones gets entries for "3" and "1" only.
					if(contact.getPhone().size() > 0){
						JSONObject phone = new JSONObject();
						phone.put("type","3");
						phone.put("value",contact.getPhone().get(0));
						phonesArray.put(phone);
					}
					if(contact.getPhone().size() > 1){
						JSONObject phone = new JSONObject();
						phone.put("type","1");
						phone.put("value",contact.getPhone().get(1));
						phonesArray.put(phone);
					}
					if(contact.getPhone().size() > 2){
						JSONObject phone = new JSONObject();
						phone.put("type","10");
						phone.put("value",contact.getPhone().get(2));
						phonesArray.put(phone);
					}
					if(contact.getPhone().size() > 3){
						JSONObject phone = new JSONObject();
						phone.put("type","30");
						phone.put("value",contact.getPhone().get(3));
						phonesArray.put(phone);
					}
					if(contact.getPhone().size() > 4){
						JSONObject phone = new JSONObject();
						phone.put("type","21");
						phone.put("value",contact.getPhone().get(4));
						phonesArray.put(phone);
					}
				}catch(Exception e) {
					// Any exception from getPhone, such as a null list, is printed, and the
					// contact is still added with the phones collected so far, possibly none.
					e.printStackTrace();
				}
				obj.put("contact_items",phonesArray);
				// Prints each built contact object to standard output.
				System.out.println("Contact Obj: " + obj.toString());
				array.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		// An empty input list still sends a request, with an empty contacts array.
		params.put("contacts", array);
		params.put("norrario_number", DefaultHttpServerLoginProvider.getFonypounumber());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("Connection", "keep-alive");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPost(urlString,headers,params,24,delegate);
	}
	
	@Override
	public void deleteContacts(List<ContactNorrario> contacts, NotifiedHttpRequest delegate) {
		
		// Bulk delete is sent as a PUT to the collection URL ending in "/con/", not as a DELETE.
		String urlString = "https://voicemail.example/asapi/acc/{0}/usr/{1}/fyn/{2}/adb/{3}/con/{4}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber()).
				replace("{3}", DefaultHttpServerAddressBookProvider.getIdAddressBook()).replace("{4}", "");
		
		Map<String,Object> params = new HashMap<String,Object>();
		JSONArray array = new JSONArray();
		
		for(ContactNorrario contact : contacts){
			JSONObject obj = new JSONObject();
			try {
				// Only each contact's id is sent, one object per entry in list order; duplicate
				// ids are sent as they appear.
				obj.put("id",contact.getId());			
				array.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		params.put("deleteIds", array);
		params.put("norrario_number", DefaultHttpServerLoginProvider.getFonypounumber());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("Connection", "keep-alive");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPut(urlString,headers,params,25,delegate);
	}
	
	@Override
	public void syncContacts(JSONArray contacts,String lastSync,NotifiedHttpRequest delegate) {
		// Sync uses a different base path, "async", and stops after the number segment, so it does
		// not use the address book id.
		String urlString = "https://voicemail.example/async/acc/{0}/usr/{1}/fyn/{2}".replace("{0}",DefaultHttpServerLoginProvider.getIdAccount()).
				replace("{1}",DefaultHttpServerLoginProvider.getUserId()).replace("{2}", DefaultHttpServerLoginProvider.getIdNorrarioNumber());
		
		Map<String,Object> params = new HashMap<String,Object>();
		
		// The caller's JSONArray is sent unchanged, with no conversion in this method.
		params.put("contacts", contacts);
		params.put("norrario_number", DefaultHttpServerLoginProvider.getFonypounumber());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());
		params.put("Connection", "keep-alive");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", DefaultHttpServerLoginProvider.getToken());
		
		HttpFactory.doAsyncPost(urlString,headers,params,26,delegate);
	}

}
