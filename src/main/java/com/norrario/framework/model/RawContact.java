/*
 * Holds one contact with five phone slots, three emails, two web addresses, postal addresses, a
 * photo and sync flags, and converts it to and from the JSON shape exchanged with a server.
 * toJSONObject builds the full payload, toBasicJSONObject a phones-only payload, and valueOf
 * parses that shape back, matching each contact item by its type code string. Names, emails,
 * image, deletion and dirty flags live in fields inherited from Contact; this class stores the two
 * flags as 1/0 ints. valueOf, create and createDeletedContact all mark the result dirty but give
 * it different sync states.
 */
package com.norrario.framework.model;

import android.text.TextUtils;
import android.util.Log;

import com.norrario.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RawContact extends Contact {

	private static final String TAG = "RawContact";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * JSON keys shared by the serializers and valueOf; renaming one here changes both the written
	 * and the parsed payload, so existing server data would stop matching.
	 */
	private static final String ID_SYNC_KEY = "id_sync";
	private static final String LAST_ID_SYNC = "last_id_sync";
	private static final String CONTACT_ID_KEY = "contact_id";
	private static final String DELETED_KEY = "deleted";
	private static final String INTERNAL_ID_KEY = "internal_id";
	/**
	 * Only read, by valueOf, as a fallback for the internal id when internal_id is absent.
	 */
	private static final String DEVICE_ID_KEY = "device_id";
	private static final String ADDRESSES_KEY = "contact_addresses";
	private static final String PHOTOS_KEY = "contact_photo";
	private static final String PHOTO_KEY = "photo";
	
	/**
	 * Only consulted by valueOf when the payload has no deleted key.
	 */
	private static final String STATUS_KEY = "status";
	
	/**
	 * Phone slots default to "" so the serializers' empty checks skip slots that were never set.
	 */
	private String mCellPhone = "";
	
	private String mOfficePhone = "";
	
	private String mHomePhone= "";
	
	private String mPhone1 = "";
	
	private String mPhone2 = "";
	
	public String LookupKey = "";
	
	private String mAvatarUrl = "";
	
	/**
	 * Stays null until getAddresses or setAddresses runs.
	 */
	private List<ContactAddress> mAddresses;
	
	/**
	 * Set to 0 by create and to -1 by valueOf and createDeletedContact.
	 */
	private long mSyncState = 0;
	
	public RawContact(){
		
	}
	
	/**
	 * Stores booleans as 1 or 0 in mDeleted and mDirty, and uses internalId for both mContactId
	 * and mInternalId.
	 */
	public RawContact(String name, String middleName, String lastName, String cellPhone, String officePhone, String homePhone,
			  String phone1, String phone2, String status, String emailHome,
			  String emailWork, String emailOther, String webHome, String webWork, String avatarUrl, 
			  boolean isDeleted, String serverId, int internalId, long syncState, boolean isDirty){
		mName = name;
		mMiddleName = middleName;
		mLastName = lastName;
		mCellPhone = cellPhone;
		mOfficePhone = officePhone;
		mHomePhone = homePhone;
		mPhone1 = phone1;
		mPhone2 = phone2;
		mEmailHome = emailHome;
		mEmailWork = emailWork;
		mEmailOther = emailOther;
		mWebHome = webHome;
		mWebWork = webWork;
		mAvatarUrl = avatarUrl;
		mDeleted = isDeleted ? 1 : 0;
		mServerId = serverId;
		
		mContactId = internalId;
		mInternalId = internalId;
		mSyncState = syncState;
		mDirty = isDirty ? 1 : 0;
	}
	
	public long getRawContactId(){
		
		return mInternalId;
	}
	
	public String getUserName(){
		return mName;
	}
	
	public String getServerId(){
		return mServerId;
	}
	
	public void setCellPhone(String phone){
		mCellPhone = phone;
	}
	
	public String getCellPhone(){
		return mCellPhone;
	}

	public void setOfficePhone(String officePhone){
		mOfficePhone = officePhone;
	}
	
	public String getOfficePhone(){
		return mOfficePhone;
	}
	
	public void setHomePhone(String phone){
		mHomePhone = phone;
	}
	
	public String getHomePhone(){
		return mHomePhone;
	}
	
	public void setPhone1(String phone){
		mPhone1 = phone;
	}
	
	public String getPhone1(){
		return mPhone1;
	}
	
	public void setPhone2(String phone){
		mPhone2 = phone;
	}
	
	public String getPhone2(){
		return mPhone2;
	}
	
	@Override
	public String getEmailHome(){
		return mEmailHome;
	}
	
	public String getEmailWork(){
		return mEmailWork;
	}
	
	public String getEmailOther(){
		return mEmailOther;
	}
	
	public String getWebHome(){
		return mWebHome;
	}
	
	public String getWebWork(){
		return mWebWork;
	}
	
	public String getAvatarUrl() {
		return mAvatarUrl;
	}
	
	/**
	 * Any positive mDeleted counts as deleted, not only 1.
	 */
	public boolean isDeleted(){
		return mDeleted > 0;
	}
	
	public boolean isDirty(){
		return mDirty > 0;
	}
	
	public long getSyncState(){
		return mSyncState;
	}
	
	public void setSyncState(long syncState){
		this.mSyncState = syncState;
	}
	
	/**
	 * Creates the list on demand, even after setAddresses(null), so callers such as toJSONObject
	 * can iterate it without a null check; the returned list is the live field, so changes to it
	 * change this contact.
	 */
	public List<ContactAddress> getAddresses() {
		if(mAddresses == null){
			mAddresses = new ArrayList<ContactAddress>();
		}
		return mAddresses;
	}

	public void setAddresses(List<ContactAddress> addresses) {
		this.mAddresses = addresses;
	}
	
	/**
	 * Joins first, middle and last name, each followed by "_", skipping empty parts but never
	 * their separator. Example: "Ana", "", "Ruiz" gives "Ana__Ruiz_", and a contact with no names
	 * gives "___".
	 */
	private static String doGetIdSync(final RawContact c){
		StringBuilder builder = new StringBuilder();
		String separator = "_";
		if(!TextUtils.isEmpty(c.getName()))
			builder.append(c.getName());
		builder.append(separator);
		if(!TextUtils.isEmpty(c.getMiddleName()))
			builder.append(c.getMiddleName());
		builder.append(separator);
		if(!TextUtils.isEmpty(c.getLastName()))
			builder.append(c.getLastName());
		builder.append(separator);
		
		return builder.toString();
	}

	public JSONObject toJSONObject(){
		return RawContact.toJSONObject(this);
	}
	
	/**
	 * Builds the reduced payload: identifiers, names, deleted flag and phone items only, leaving
	 * out emails, web addresses, addresses and photo.
	 */
	public static JSONObject toBasicJSONObject(RawContact c){
		JSONObject obj = new JSONObject();
		JSONArray phonesArray = new JSONArray();
		
		try {
			// These phone type codes must match the ones valueOf switches on, or a value written
			// here is dropped when parsed back.
			if(!StringUtils.isNullOrEmpty(c.getCellPhone())){
				JSONObject phone = new JSONObject();
				phone.put("type", "3");
				phone.put("value", c.getCellPhone());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getHomePhone())){
				JSONObject phone = new JSONObject();
				phone.put("type", "1");
				phone.put("value", c.getHomePhone());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getOfficePhone())){
				JSONObject phone = new JSONObject();
				phone.put("type", "10");
				phone.put("value", c.getOfficePhone());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getPhone1())){
				JSONObject phone = new JSONObject();
				phone.put("type", "30");
				phone.put("value", c.getPhone1());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getPhone2())){
				JSONObject phone = new JSONObject();
				phone.put("type", "21");
				phone.put("value", c.getPhone2());
				phonesArray.put(phone);
			}
			// The contact_id key is always written, as JSON null when there is no server id, so
			// the receiver can tell a contact that has no server id yet.
			if(!StringUtils.isNullOrEmpty(c.getServerId()))
				obj.put(RawContact.CONTACT_ID_KEY, c.getServerId());
			else{
				obj.put(RawContact.CONTACT_ID_KEY, JSONObject.NULL);
			}
			obj.put(RawContact.INTERNAL_ID_KEY, c.getInternalId());
			// The "id" field is always the string "0"; the server's id travels under contact_id.
			obj.put("id", "0");
			// If the first name is null, org.json's put removes the key instead of writing null,
			// so first_name is absent from the output.
			obj.put("first_name", c.getName());
			if(!StringUtils.isNullOrEmpty(c.getLastName()))
				obj.put("last_name", c.getLastName());
			else
				obj.put("last_name", "");
			if(!StringUtils.isNullOrEmpty(c.getMiddleName()))
				obj.put("middle_name", c.getMiddleName());
			else
				obj.put("middle_name", "");
			obj.put(RawContact.DELETED_KEY, c.getDeleted());
			obj.put("contact_items", phonesArray);
			
			// A live contact with no phone items yields null, while a deleted one is returned even
			// without phones, so its deletion can still be sent.
			if(c.getDeleted() < 1){
				if(phonesArray.length() == 0){
					return null;
				}
			}
			return obj;
		} catch (Exception e) {
			Log.i(TAG, e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Builds the full payload with both sync keys, identifiers, names, nickname, all typed contact
	 * items, addresses and, if set, the photo.
	 */
	public static JSONObject toJSONObject(RawContact c){

		JSONObject obj = new JSONObject();
		JSONArray phonesArray = new JSONArray();
		try{
			// Both sync keys get the same name-derived string built by doGetIdSync.
			obj.put(ID_SYNC_KEY, doGetIdSync(c));
			obj.put(LAST_ID_SYNC, doGetIdSync(c));
			if(!StringUtils.isNullOrEmpty(c.getServerId()))
				obj.put(CONTACT_ID_KEY, c.getServerId());
			else{
				obj.put(CONTACT_ID_KEY, JSONObject.NULL);
			}
			obj.put(INTERNAL_ID_KEY, c.getInternalId());
			obj.put("id", "0");
			obj.put("first_name", c.getName());
			if(!StringUtils.isNullOrEmpty(c.getLastName()))
				obj.put("last_name", c.getLastName());
			else
				obj.put("last_name", "");
			if(!StringUtils.isNullOrEmpty(c.getMiddleName()))
				obj.put("middle_name", c.getMiddleName());
			else
				obj.put("middle_name", "");
			// A null nickname makes org.json's put drop the key rather than write null.
			obj.put("nickname", c.getNickName());
			obj.put(DELETED_KEY, c.getDeleted());
			if(!StringUtils.isNullOrEmpty(c.getCellPhone())){
				JSONObject phone = new JSONObject();
				phone.put("type", "3");
				phone.put("value", c.getCellPhone());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getHomePhone())){
				JSONObject phone = new JSONObject();
				phone.put("type", "1");
				phone.put("value", c.getHomePhone());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getOfficePhone())){
				JSONObject phone = new JSONObject();
				phone.put("type", "10");
				phone.put("value", c.getOfficePhone());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getPhone1())){
				JSONObject phone = new JSONObject();
				phone.put("type", "30");
				phone.put("value", c.getPhone1());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getPhone2())){
				JSONObject phone = new JSONObject();
				phone.put("type", "21");
				phone.put("value", c.getPhone2());
				phonesArray.put(phone);
			}
			// Emails and web addresses go into the same contact_items array as phones and are told
			// apart only by their type code, which valueOf must recognise.
			if(!StringUtils.isNullOrEmpty(c.getEmailHome())){
				JSONObject phone = new JSONObject();
				phone.put("type", "16");
				phone.put("value", c.getEmailHome());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getEmailWork())){
				JSONObject phone = new JSONObject();
				phone.put("type", "23");
				phone.put("value", c.getEmailWork());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getEmailOther())){
				JSONObject phone = new JSONObject();
				phone.put("type", "4");
				phone.put("value", c.getEmailOther());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getWebHome())){
				JSONObject phone = new JSONObject();
				phone.put("type", "6");
				phone.put("value", c.getWebHome());
				phonesArray.put(phone);
			}
			if(!StringUtils.isNullOrEmpty(c.getWebWork())){
				JSONObject phone = new JSONObject();
				phone.put("type", "7");
				phone.put("value", c.getWebWork());
				phonesArray.put(phone);
			}
			
			obj.put("contact_items", phonesArray);
			
			JSONArray addresArray = new JSONArray();
			
			// Addresses that ContactAddress.toJsonObject returns as null are skipped, so the array
			// can be shorter than the contact's list.
			for(ContactAddress a : c.getAddresses()){
				JSONObject aObj = ContactAddress.toJsonObject(a);
				if(aObj != null)
					addresArray.put(aObj);
			}
			
			obj.put(ADDRESSES_KEY, addresArray);
			
			// The photo object is written only when an image is set; its type is fixed to "jpeg"
			// and its url is always empty.
			if(!StringUtils.isNullOrEmpty(c.getImage())){
				JSONObject jPhoto = new JSONObject();
				jPhoto.put("type", "jpeg");
				jPhoto.put(PHOTO_KEY, c.getImage());	
				jPhoto.put("url", "");
				obj.put(PHOTOS_KEY, jPhoto);
			}
			
			System.out.println("Contact Obj: " + obj.toString());
			return obj;
		}catch(Exception e){
			Log.i(TAG, e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Parses a server or stored payload; every contact it returns is dirty with sync state -1, and
	 * any malformed part makes it return null rather than a partial contact.
	 */
	public static RawContact valueOf(JSONObject contact){
		
		try{
			
			long rawId = -1;
			
			// internal_id wins whenever the key exists, even with a null value, leaving rawId at
			// -1; device_id is read only when internal_id is absent, and a missing device_id also
			// leaves -1.
			if(contact.has(INTERNAL_ID_KEY)){
				if(!contact.isNull(INTERNAL_ID_KEY)){
					rawId = contact.getLong(INTERNAL_ID_KEY);
				}
			}
			else{
				if(!contact.isNull(DEVICE_ID_KEY)){
					rawId = contact.getLong(DEVICE_ID_KEY);
				}
			}
			String serverContactId = "";
			// A missing or null contact_id becomes "", while missing names stay null.
			if(!contact.isNull(CONTACT_ID_KEY)){
				serverContactId = contact.getString(CONTACT_ID_KEY);
			}
			String firstName = null;
			if(!contact.isNull("first_name")){
				firstName = contact.getString("first_name");
			}
			String lastName = null;
			if(!contact.isNull("last_name")){
				lastName = contact.getString("last_name");
			}
			String middleName = null;
			if(!contact.isNull("middle_name")){
				middleName = contact.getString("middle_name");
			}
			if(!contact.isNull(RawContact.LAST_ID_SYNC)){
				contact.getString(RawContact.LAST_ID_SYNC);
			}
			if(!contact.isNull(RawContact.ID_SYNC_KEY)){
				contact.getString(RawContact.ID_SYNC_KEY);
			}
			boolean deleted = false;
			// The deleted key takes precedence; status is checked only when deleted is absent, and
			// only the exact value "D" counts as deleted.
			if(contact.has(RawContact.DELETED_KEY)){
				if(!contact.isNull(DELETED_KEY)){
					deleted = contact.getInt(DELETED_KEY) > 0;
				}
			}
			else if(contact.has(STATUS_KEY)){
				deleted = contact.getString(STATUS_KEY).equals("D");
			}
			String cellPhone = "";
			String officePhone = "";
			String homePhone = "";
			String phone1 = "";
			String phone2 = "";
			String emailHome = "";
			String emailWork = "";
			String emailOther = "";
			String webHome = "";
			String webWork = "";
			// Items with unrecognised type codes are ignored, and a repeated code keeps the last
			// value seen. An item without type or value throws, which makes the whole parse return
			// null.
			if(contact.has("contact_items")){
				JSONArray phones = contact.getJSONArray("contact_items");
				for(int i = 0; i < phones.length(); i++){
					JSONObject phone = phones.getJSONObject(i);
					String item_type = phone.getString("type");
					if(item_type.equals("3")){
						cellPhone = phone.getString("value");
					}
					else if(item_type.equals("1")){
						homePhone = phone.getString("value");
					}
					else if(item_type.equals("10")){
						officePhone = phone.getString("value");
					}
					else if(item_type.equals("30")){
						phone1 = phone.getString("value");
					}
					else if(item_type.equals("21")){
						phone2 = phone.getString("value");
					}
					else if(item_type.equals("16")){
						emailHome = phone.getString("value");
					}
					else if(item_type.equals("23")){
						emailWork = phone.getString("value");
					}
					else if(item_type.equals("4")){
						emailOther = phone.getString("value");
					}
					else if(item_type.equals("6")){
						webHome = phone.getString("value");
					}
					else if(item_type.equals("7")){
						webWork = phone.getString("value");
					}
				}
			}
			// rawId is cast to int, so ids beyond int range wrap; the avatar URL is left null and
			// the status argument is passed as null.
			RawContact rawContact = new RawContact(firstName, middleName, lastName, cellPhone, officePhone, 
					homePhone, phone1, phone2, null, emailHome, emailWork, emailOther, webHome, webWork, 
					null, deleted, serverContactId, (int)rawId, -1, true); 
			//Set Addresses
			if(contact.has(ADDRESSES_KEY)){
				List<ContactAddress> addresses = new ArrayList<ContactAddress>();
				JSONArray array = contact.getJSONArray(ADDRESSES_KEY);
				// Each address must carry all six keys; one missing key throws and discards the
				// whole contact.
				for(int i = 0; i < array.length(); i++){
					ContactAddress address = new ContactAddress();
					address.street = array.getJSONObject(i).getString("street");
					address.city = array.getJSONObject(i).getString("city");
					address.state = array.getJSONObject(i).getString("state");
					address.postalCode = array.getJSONObject(i).getString("postal_code");
					address.country = array.getJSONObject(i).getString("country");
					address.poBox = array.getJSONObject(i).getString("po_box");
					addresses.add(address);
				}
				rawContact.setAddresses(addresses);
			}
			//Set Photo
			if(contact.has(RawContact.PHOTOS_KEY)){
				JSONObject imgObj = contact.getJSONObject(RawContact.PHOTOS_KEY);
				if(imgObj.has(PHOTO_KEY))
					rawContact.setImage(imgObj.getString(PHOTO_KEY));
			}
			
			System.out.println("valueOf: " +contact);
			
			return rawContact;
			
		}catch(Exception e){
			Log.i(TAG, "Error parsing JSON contact object" + e.toString(), e);
		}
		
		return null;
	}
	
	/**
	 * Builds a contact that is new to syncing: sync state 0, dirty, with no avatar URL.
	 */
	public static RawContact create(String name, String middleName, String lastName, String cellPhone, 
			String officePhone, String homePhone, String phone1, String phone2, String emailHome,
			String emailWork, String emailOther, String webHome, String webWork, String status, 
			 boolean isDeleted, int internalId, String serverId){
		
		return new RawContact(name, middleName, lastName, cellPhone, officePhone, homePhone, phone1, phone2, status, 
					emailHome, emailWork, emailOther,webHome, webWork, null, isDeleted, serverId, 
					internalId, 0, true);
	}
	
	
	/**
	 * Builds a deleted, dirty contact with sync state -1 whose names and phones are all null, so
	 * serialising it writes no first_name and no phone items.
	 */
	public static RawContact createDeletedContact(int internalId, String serverId){
		return new RawContact(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true, serverId, internalId, -1, true);
	}
	
	/**
	 * Shows the full JSON payload, falling back to Object's form when toJSONObject returns null.
	 */
	@Override
	public String toString() {
		
		JSONObject obj = toJSONObject();
		if(obj != null)
			return obj.toString();
		
		return super.toString();
	}
}
