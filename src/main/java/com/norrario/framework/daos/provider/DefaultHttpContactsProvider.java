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

public class DefaultHttpContactsProvider implements ContactsProvider {

	private ArrayList<ContactNorrario> contacts_ = new ArrayList<ContactNorrario>();
	
	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#getContacts()
	 */
	@Override
	public ArrayList<ContactNorrario> getContacts()
	{
		return contacts_ == null ? new ArrayList<ContactNorrario>() : contacts_;
	}	
	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#contactListSinceContactAndDate(java.lang.String, java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void contactListSinceContactAndDate(String idContact, String date,NotifiedHttpRequest delegate) 
	{
		contactListSinceContactAndDate(idContact, date, false, delegate);
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#contactListSinceContactAndDate(java.lang.String, java.lang.String, boolean, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void contactListSinceContactAndDate(String idContact, String date,boolean cached, NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", DefaultHttpLoginProvider.getFonypounumber());
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("id_contact",idContact);
		params.put("items",-1);
		params.put("date",date);
		
		HttpFactory.doAsyncGet(urlString, params,cached, 14,delegate);
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#infoOfContact(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void infoOfContact(String idContact,NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idContact) + "/" + DefaultHttpLoginProvider.getFonypounumber();
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token",DefaultHttpLoginProvider.getToken());
		
		HttpFactory.doAsyncGet(urlString, params, 15,delegate);
		
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#insertContactWithFields(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void insertContactWithFields(String name, String surnames,String nickname, String mobilephone, String officephone,String homephone, NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", "");

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("name",name);
		params.put("surnames",surnames);//Apellidos
		params.put("nickname",nickname);//Mote
		params.put("mobilephone", mobilephone);
		params.put("officephone", officephone);//telefono de trabajo
		params.put("homephone", homephone);//Telefono de casa
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getCurrentDateWithRESTFormat());
		params.put("norrario_number", DefaultHttpLoginProvider.getFonypounumber());
		
		HttpFactory.doAsyncPost(urlString, params,16, delegate);
	
	}
	/**
    @method insertContactWithFields
    @param firstname string with first name field
    @param middlename string with middle name field
    @param lastname string with last name field
    @param nickname string with nick field
    @param mobilephone string with phone one field
    @param officephone string with phone two field
    @param homephone string with phone three field
    @param phone4 string with phone four field
    @param phone5 string with phone five field
    @param delegate NotifiedHttpRequest object to request callback
    @abstract Not implemented by this provider
    */
	@Override
	public void insertContactWithFields(String firstname, String middlename,String lastname, String nickname, String mobilephone, String officephone,String homephone,String phone4,
			String phone5,NotifiedHttpRequest delegate) 
	{
		
	}
	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#deleteContactWithId(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void deleteContactWithId(String idContact, NotifiedHttpRequest delegate)
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idContact) + "/" + DefaultHttpLoginProvider.getFonypounumber();

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date", DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
		
		HttpFactory.doAsyncDelete(urlString, params, 17,delegate);
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#contactPhoto(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void contactPhoto(String idContact, NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idContact) + "/photo";

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token",DefaultHttpLoginProvider.getToken());
		
		HttpFactory.doAsyncGet(urlString, params, 19, delegate);
	}


	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#contactsDeletedSinceDate(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void contactsDeletedSinceDate(String date, NotifiedHttpRequest delegate)
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", "") + "/deleted";

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token",DefaultHttpLoginProvider.getToken());	
		params.put("date",date);
		
		HttpFactory.doAsyncGet(urlString, params, 20,delegate);
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#updateContactWithFields(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void updateContactWithFields(String name, String surnames,String nickname, String mobilephone, String officephone,String homephone,String idContact, NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idContact);

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("name",name);
		params.put("surnames",surnames);//Apellidos
		params.put("nickname",nickname);//Mote
		params.put("mobilephone", mobilephone);
		params.put("officephone", officephone);//telefono de trabajo
		params.put("homephone", homephone);//Telefono de casa
		
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
		params.put("norrario_number", DefaultHttpLoginProvider.getFonypounumber());
		
		HttpFactory.doAsyncPut(urlString, params, 18, delegate);
		
	}
	
	/**
	@method updateContactWithFields
	@param firstname string with first name field
	@param middlename string with middle name field
	@param lastname string with last name field
	@param nickname string with nick field
	@param mobilephone string with phone one field
	@param officephone string with phone two field
	@param homephone string with phone three field
	@param phone4 string with phone four field
	@param phone5 string with phone five field
	@param idContact string with contact id
	@param delegate NotifiedHttpRequest object to request callback
	@abstract Not implemented by this provider
	*/
	@Override
	public void updateContactWithFields(String firstname, String middlename,String lastname, String nickname, String mobilephone, String officephone,String homephone,String phone4,
			String phone5, String idContact, NotifiedHttpRequest delegate)
	{
		
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#insertContactForwardingWithIdContact(java.lang.String, java.lang.String, java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void insertContactForwardingWithIdContact(String idContact, String forwardingCalls, String forwardingSms,NotifiedHttpRequest delegate)
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}/forwardings".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idContact) + "/" +  DefaultHttpLoginProvider.getFonypounumber();
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("forwarding_calls",forwardingCalls);
		params.put("forwarding_sms",forwardingSms);
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
				
		HttpFactory.doAsyncPost(urlString, params, 21, delegate);
		
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#deleteContactForwardingWithIdContact(java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void deleteContactForwardingWithIdContact(String idContact, NotifiedHttpRequest delegate) 
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}/forwardings".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idContact) + "/" +  DefaultHttpLoginProvider.getFonypounumber();
			
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
					
		HttpFactory.doAsyncDelete(urlString, params, 22, delegate);
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#insertContactGreetingWithIdContact(java.lang.String, java.lang.String, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	public void insertContactGreetingWithIdContact(String idContact, String greeting, NotifiedHttpRequest delegate)
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}/greeting".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", idContact) + "/" +  DefaultHttpLoginProvider.getFonypounumber();
				
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("greetid",greeting);
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
		
		if (greeting.equalsIgnoreCase("-1")) {
		
			HttpFactory.doAsyncDelete(urlString, params, 23, delegate);
		} else {
			
			HttpFactory.doAsyncPost(urlString, params, 23, delegate);
		}
		
	}

	/**
	 @see com.norrario.framework.daos.provider.ContactsProvider#importContacts(java.util.List, java.lang.Integer, com.norrario.framework.http.NotifiedHttpRequest)
	 */
	@Override
	@Deprecated
	public void importContacts(List<Contact> contacts, Integer importDuplicates, NotifiedHttpRequest delegate)
	{
		String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/import".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", "");
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("contact_info", contacts);
		params.put("norrario_number", DefaultHttpLoginProvider.getFonypounumber());
		params.put("duplicate", importDuplicates);
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getCurrentDateWithRESTFormat());//Fecha
		
		HttpFactory.doAsyncPut(urlString, params, 24, delegate);
		
	}
	
	/**
    @method importContacts
    @param contacts array with phonebook contact list
    @param delegate NotifiedHttpRequest object to request callback
	 */
	@Override
	public void importContacts(List<Contact> contacts, NotifiedHttpRequest delegate){
	String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/import".replace("{0}", DefaultHttpLoginProvider.getUserId());

		Map<String,Object> params = new HashMap<String, Object>();
		JSONArray arreglo = new JSONArray();
		for( Contact contact : contacts){
			JSONObject objeto = new JSONObject();
			try{
			objeto.put("id", "0");
			objeto.put("name",contact.getName() );
			if(!(StringUtils.isNullOrEmpty(contact.getLastName()))){
			objeto.put("surnames", contact.getLastName());
			}else{
				objeto.put("surnames", "");
			}//Apellidos
			objeto.put("nickname","" );//Mote
			
			if(contact.getPhone().size()>0){
			objeto.put("mobilephone", contact.getPhone().get(0));
			}else{
				objeto.put("mobilephone", "");
			}
			if(contact.getPhone().size()>1){
			objeto.put("officephone",contact.getPhone().get(1)); //telefono de trabajo
			}else{
				objeto.put("officephone", "");
			}
			if(contact.getPhone().size()>2){
			objeto.put("homephone", contact.getPhone().get(2));//Telefono de casa
			}else{
				objeto.put("homephone", "");
			}
			arreglo.put(objeto);
			}catch(JSONException e){
				
			}
			
		}
		params.put("contacts", arreglo);
		params.put("norrario_number", DefaultHttpLoginProvider.getFonypounumber());
		params.put("token",DefaultHttpLoginProvider.getToken());
		params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
		
		HttpFactory.doAsyncPost(urlString, params,24, delegate);
		
	}
	
	
	/**
	 * Borrado de contactos de Norrario.
	 */
	
	@Override
public void deleteContacts(List<ContactNorrario> contacts, NotifiedHttpRequest delegate){
	
	String urlString = "http://203.0.113.10:7070/api/user/{0}/contact/{1}".replace("{0}", DefaultHttpLoginProvider.getUserId()).replace("{1}", "");

	Map<String,Object> params = new HashMap<String, Object>();
	JSONArray arreglo = new JSONArray();
	for( ContactNorrario contact : contacts){
		JSONObject objeto = new JSONObject();
		try{
		objeto.put("id", contact.getId());
		arreglo.put(objeto);
		}catch(JSONException e){
			
		}
		
	}
	params.put("deleteIds", arreglo);
	params.put("norrario_number", DefaultHttpLoginProvider.getFonypounumber());
	params.put("token",DefaultHttpLoginProvider.getToken());
	params.put("date",DAOSUtils.getYear3000DateWithRESTFormat());//Fecha
	
	HttpFactory.doAsyncPut(urlString, params,25, delegate);
	
	
}
	
/**
	
	@param firstname string with first name field
	@param middlename string with middle name field
	@param lastname string with last name field
	@param nickname string with nick field
	@param mobilephone string with phone one field
	@param officephone string with phone two field
	@param homephone string with phone three field
	@param phone4 string with phone four field
	@param phone5 string with phone five field
	*/
	@Override
	public void insertContactWithFields(String internalId,String firstname, String middlename, String lastname,String nickname, String mobilephone, String officephone, String homephone,String phone4, String phone5,String greetId,
			NotifiedHttpRequest delegate) {
		
		
	}	
	/**
    @method syncContacts
    @param contacts array with collection of JSONObjects
    @param lastSync string with last synchronization date
    @param delegate NotifiedHttpRequest object to request callback
	*/
	@Override
	public void syncContacts(JSONArray contacts,String lastSync, NotifiedHttpRequest delegate)
	{
		
	}
	
	
	
}
