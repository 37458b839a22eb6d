package com.norrario.framework.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.norrario.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NORRARIO {@link BaseContact} extension. <br>
 * Contains all the fields taken from NORRARIO server, plus the
 * phones and optionally the raw image of the contact.
 * 
 */
public class ContactNorrario extends BaseContact {

	// Json tag for contact id, extracted from NORRARIO server 
	private static final String ID_TAG = "id";
	// Value for duration tag
	private static final String DURTATION_TAG = "duration";
	// Value for name tag
	private static final String NAME_TAG = "first_name";
	// Value for middle_name tag
	private static final String MIDDLE_NAME_TAG = "middle_name";
	// Value for last_name tag
	private static final String LAST_NAME_TAG = "last_name";
	// Value for photo tag
	private static final String PHOTO_TAG = "photo";
	// Value for status tag
	private static final String STATUS_TAG = "status";
	// Value for nickname tag
	private static final String NICKNAME_TAG = "nickname";
	// Value for personal_forwarding_calls tag
	private static final String PERSONAL_FORWARDING_CALLS_TAG = "personal_forwarding_calls";
	// Value for personal_forwarding_sms tag
	private static final String PERSONAL_FORWARDING_SMS_TAG = "personal_forwarding_sms";
	// Value for date_modified tag
	private static final String DATE_MODIFIED_TAG = "date_modified";
	// Value for greetname tag
	private static final String GREET_NAME_TAG = "greetname";
	// Value for greetdesc tag
	private static final String GREET_DESC_TAG = "greetdesc";
	// Value for personal_greeting tag
	private static final String PERSONAL_GREETING_TAG = "personal_greeting";
	// Value for contact_items tag
	private static final String CONTACT_ITEMS_TAG = "contact_items";
	// Value for type tag in contact_items
	private static final String CONTACT_ITEMS_TYPE_TAG = "type";
	// Value for contact value in contact_items
	private static final String CONTACT_ITEMS_VALUE_TAG = "value";
	// value for contact bplatform in contact_items
	private static final String CONTACT_ITEMS_PLATFORM_TAG = "bplatform";
	// Value for greet_id tag
	private static final String GREET_ID_TAG = "greetid";
	// Value for contact_photo tag
	private static final String CONTACT_PHOTO_TAG = "contact_photo";
	// Value for forwarding_calls tag
	private static final String FORWARDING_CALLS_TAG = "forwarding_calls";
	// Value for forwarding_sms tag
	private static final String FORWARDING_SMS_TAG = "forwarding_sms"; 
	// Value for bedit tag
	private static final String B_EDIT_TAG = "bedit"; 
	// Value for bspecial tag
	private static final String B_SPECIAL_TAG = "bspecial";
	// Value for contact type home
	private static final String CONTACT_ITEM_HOME_TYPE = "1";
	// Value for contact type office
	private static final String CONTACT_ITEM_OFFICE_TYPE = "10";
	// Value for contact type mobile
	private static final String CONTACT_ITEM_MOBILE_TYPE = "3";
	// Value for contact type 4
	private static final String CONTACT_ITEM_4_TYPE = "21";
	// Value for contact type 5
	private static final String CONTACT_ITEM_5_TYPE = "30";

	
	//Parcel Creator
	public static final Parcelable.Creator<ContactNorrario> CREATOR = new Parcelable.Creator<ContactNorrario>() {
    	
    	/* Create a ContactNorrario object with the parcel */
    	@Override
    	 public ContactNorrario createFromParcel(Parcel parcel) {
      		// The Parcel must have been filled by writeToParcel, because fields are read back by
      		// position only.
      		return new ContactNorrario(parcel);
    	}
    	
    	/* Create an array of ContactNorrario objects with the given length */
    	@Override
    	public ContactNorrario[] newArray(int size) {
      		return new ContactNorrario[size];
    	}
  	};
  	// Status param
  	protected String mStatus = "";
  	// Personal forwarding calls param
	protected String mPersonalForwardingCalls = "";
	// Contact date modified param
	protected String mDateModified = "";
	// Nickname param
	protected String mNickName = "";
	// Greet description param
	protected String mGreetDescription =  "";
	// Greet name param
	protected String mGreetName =  "";
	// Greet personal greeting param
	protected String mPersonalGreeting ="";
	// Contact id param
	protected String mId = "";
	// Greet duration param
	protected String mDuration = "";
	// Contact name param
	protected String mName = "";
	// Constat greet id param
	protected String mGreetId = "";
	// Contact forwarding calls param
	protected String mForwardingCalls = "";
	// Contact forwarding sms param
	protected String mForwardingSms = "";
	// Contact middle name param
	protected String mMiddlename = "";
	// Contact bedit param
	protected String mEdit = "";
	// Contact bspecial param
	protected String mSpecial = "";
	// Contact bplatform param
	protected int bPlatform = -1;
	// Contact personal forwarding sms param
	protected String mPersonalForwardingSms = "";
	// List of the contact phones
	protected List<PhoneData> mPhones = new ArrayList<PhoneData>();
	// Downloaded raw picture of the contact
	protected byte[] rawImage = null;
	// Contact last name param
	protected String mLastname;


	/**
	 * Emtpy constructor which does nothing
	 */
	public ContactNorrario(){
		
	}
	
	
	
	/**
	 * Constructor with the parcel
	 * @param in The parcel to create the contact from
	 */
	public ContactNorrario(Parcel in) {
		// readFromParcel runs after the field initializers, so any value it does not set keeps its
		// default.
		super();
	    readFromParcel(in);
	}
	
	/**
	 * Creates a new {@link ContactNorrario} from a JSON
	 * @param json The json used to create the contact
	 */
	public ContactNorrario(JSONObject json){
		// Personal forwarding calls
		try{
			// Each field below is read in its own try, so a missing or mistyped key leaves only
			// that field at its default. The rest of the object still gets filled.
			mPersonalForwardingCalls  = json.getString(PERSONAL_FORWARDING_CALLS_TAG);
		}catch(JSONException e){
			mPersonalForwardingCalls = "";
		}
		
		//Date modified
		try{
			mDateModified  = json.getString(DATE_MODIFIED_TAG);
		}catch(JSONException e){
			mDateModified = "";
		}
		// Status
		try{
			// When the key is absent, mStatus keeps its initial "" because the has() check skips
			// the read.
			if(json.has(STATUS_TAG)){
				mStatus = json.getString(STATUS_TAG);
			}
		}catch(JSONException e){}
		// Nickname
		try{
			// isNull is true both for an absent key and for an explicit JSON null. Either way the
			// field keeps its default instead of taking the text of a null value.
			if(!json.isNull(NICKNAME_TAG)){
				mNickName = json.getString(NICKNAME_TAG);
			}
		}catch(JSONException e){
			mNickName = "";
		}
		
		//Greet description
		try{
			mGreetDescription  = json.getString(GREET_DESC_TAG);
		}catch(JSONException e){
			mGreetDescription = "";
		}
		//Greet name
		try{
			mGreetName  = json.getString(GREET_NAME_TAG);
		}catch(JSONException e){
			mGreetName = "";
		}
		//Personla greeting
		try{
			mPersonalGreeting  = json.getString(PERSONAL_GREETING_TAG);
		}catch(JSONException e){
			mPersonalGreeting = "";
		}
		//Personal id
		try{
			mId  = json.getString(ID_TAG);
		}catch(JSONException e){
			mId = "";
		}
		//Personal duration
		try{
			mDuration  = json.getString(DURTATION_TAG);
		}catch(JSONException e){
			mDuration = "";
		}
		//Personal first name
		try{
			if(!json.isNull(NAME_TAG)){
				mName  = json.getString(NAME_TAG);
			}
		}catch(JSONException e){
			mName = "";
		}
		//Personal greetid
		try{
			mGreetId  = json.getString(GREET_ID_TAG);
		}catch(JSONException e){
			mGreetId = "";
		}
		//Personal forwarding calls
		try{
			mForwardingCalls  = json.getString(FORWARDING_CALLS_TAG);
		}catch(JSONException e){
			mForwardingCalls = "";
		}
		//Personal forwarding sms
		try{
			mForwardingSms  = json.getString(FORWARDING_SMS_TAG);
		}catch(JSONException e){
			mForwardingSms = "";
		}
		//Personal middle name
		try{
			if(!json.isNull(MIDDLE_NAME_TAG)){
				mMiddlename  = json.getString(MIDDLE_NAME_TAG);
			}
		}catch(JSONException e){
			mMiddlename = "";
		}
		//Personal last name
		try{
			if(!json.isNull(LAST_NAME_TAG)){
				// mLastname has no initializer, so it stays null when last_name is absent or null.
				// getSurnames tolerates that.
				mLastname  = json.getString(LAST_NAME_TAG);
			}
		}catch(JSONException e){
			mLastname = "";
		}
		//Edit
		try{
			mEdit  = json.getString(B_EDIT_TAG);
		}catch(JSONException e){
			mEdit = "";
		}
		//Special
		try{
			mSpecial  = json.getString(B_SPECIAL_TAG);
		}catch(JSONException e){
			mSpecial = "";
		}
		//Platform
		try{
			// This top-level value is only a starting point. The contact_items loop below can
			// overwrite it.
			bPlatform  = json.getInt(CONTACT_ITEMS_PLATFORM_TAG);
		}catch(JSONException e){
			bPlatform = -1;
		}
		//Personal forwarding sms
		try{
			mPersonalForwardingSms = json.getString(PERSONAL_FORWARDING_SMS_TAG);
		}catch(JSONException e){
			mPersonalForwardingSms = "";
		}

		//rawImage, if it has one
		if(json.has(CONTACT_PHOTO_TAG)){
			// Only JSONException is caught here. With no contact_photo object or no photo string,
			// rawImage stays null.
			try {
				JSONObject  contactPhoto = json.getJSONObject(CONTACT_PHOTO_TAG);
				this.rawImage = Base64.decode(contactPhoto.getString(PHOTO_TAG), Base64.DEFAULT);
			} catch (JSONException e) {
				// Contact dont have photo, leave this.rawImage = null
			}
		}

		//phone type and number
		try {
			// Each item must carry type, value and bplatform. The first item missing any of them
			// throws, which ends the loop. Phones added before it are kept, and that item and all
			// later ones are dropped. A missing contact_items array simply leaves mPhones empty.
			for(int i = 0; i<json.getJSONArray(CONTACT_ITEMS_TAG).length();i++){
				JSONObject  contactPhoneContainer = new JSONObject();
				contactPhoneContainer = json.getJSONArray(CONTACT_ITEMS_TAG).getJSONObject(i);
				// Items whose type matches none of the five codes add no phone, but they still
				// feed the platform check below.
				String type = contactPhoneContainer.getString(CONTACT_ITEMS_TYPE_TAG);
				if(type.equals(CONTACT_ITEM_MOBILE_TYPE)){
					PhoneData mobile = new PhoneData();
					mobile.setNumber(contactPhoneContainer.getString(CONTACT_ITEMS_VALUE_TAG));
					mobile.setType(CONTACT_ITEM_MOBILE_TYPE);
					// getInt runs before add(), so an item without a platform is not added even
					// though its number was already set.
					mobile.setPlatform(contactPhoneContainer.getInt(CONTACT_ITEMS_PLATFORM_TAG));
					mPhones.add(mobile);
				}else if(type.equals(CONTACT_ITEM_OFFICE_TYPE)){
					PhoneData office = new PhoneData();
					office.setNumber(contactPhoneContainer.getString(CONTACT_ITEMS_VALUE_TAG));
					office.setType(CONTACT_ITEM_OFFICE_TYPE);
					office.setPlatform(contactPhoneContainer.getInt(CONTACT_ITEMS_PLATFORM_TAG));
					mPhones.add(office);
				}else if(type.equals(CONTACT_ITEM_HOME_TYPE)){
					PhoneData home = new PhoneData();
					home.setNumber(contactPhoneContainer.getString(CONTACT_ITEMS_VALUE_TAG));
					home.setType(CONTACT_ITEM_HOME_TYPE);
					home.setPlatform(contactPhoneContainer.getInt(CONTACT_ITEMS_PLATFORM_TAG));
					mPhones.add(home);
				}else if(type.equals(CONTACT_ITEM_4_TYPE)){
					PhoneData other1 = new PhoneData();
					other1.setNumber(contactPhoneContainer.getString(CONTACT_ITEMS_VALUE_TAG));
					other1.setType(CONTACT_ITEM_4_TYPE);
					other1.setPlatform(contactPhoneContainer.getInt(CONTACT_ITEMS_PLATFORM_TAG));
					mPhones.add(other1);
				}else if(type.equals(CONTACT_ITEM_5_TYPE)){
					PhoneData other2 = new PhoneData();
					other2.setNumber(contactPhoneContainer.getString(CONTACT_ITEMS_VALUE_TAG));
					other2.setType(CONTACT_ITEM_5_TYPE);
					other2.setPlatform(contactPhoneContainer.getInt(CONTACT_ITEMS_PLATFORM_TAG));
					mPhones.add(other2);
				}

				/*
				 * Checking and updating platform id: it keeps taking the value of each
				 * item until it becomes 1, then it is no longer updated
				 */
				if (bPlatform != 1)
					bPlatform = contactPhoneContainer.getInt(CONTACT_ITEMS_PLATFORM_TAG);

			}
		} catch (Exception e) {
			// After an early exit, bPlatform holds whatever the last fully read item left in it.
			e.printStackTrace();
		}
		


	}
	
	/**
	 * Reads the contact fields from the parcel
	 */
	private void readFromParcel(Parcel in) {
		// The read order must match writeToParcel field for field. For example, platform is the
		// only int and sits between bspecial and personal_forwarding_sms. Moving one line on
		// either side shifts every later value.
		setStatus(in.readString());
		setPersonalForwardingCalls(in.readString());
		setDateModified(in.readString());
		setNickName(in.readString());
		setGreetDescription(in.readString());
		setGreetName(in.readString());
		setPersonalGreeting(in.readString());
		setId(in.readString());
		setDuration(in.readString());
		setName(in.readString());
		setMiddleName(in.readString());
		setLastName(in.readString());
		setGreetId(in.readString());
		setForwardingCalls(in.readString());
		setForwardingSms(in.readString());
		setbEdit(in.readString());
		setbSpecial(in.readString());
		setPlatform(in.readInt());
		setPersonalForwardingSms(in.readString());
		// The phones are appended to the existing mPhones list, which is empty for a freshly built
		// object.
		in.readTypedList(mPhones, PhoneData.CREATOR);
		// If the packed contact had a raw image
		String rawImageString = in.readString();
		// An empty string means no image. A zero-length image also encodes to "", so it comes back
		// as null.
		if(!StringUtils.isNullOrEmpty(rawImageString)){
			rawImage = Base64.decode(rawImageString, Base64.DEFAULT);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes the contact fields to the parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mStatus);
		dest.writeString(mPersonalForwardingCalls);
		dest.writeString(mDateModified);
		dest.writeString(mNickName);
		dest.writeString(mGreetDescription);
		dest.writeString(mGreetName);
		dest.writeString(mPersonalGreeting);
		dest.writeString(mId);
		dest.writeString(mDuration);
		dest.writeString(mName);
		dest.writeString(mMiddlename);
		dest.writeString(mLastname);
		dest.writeString(mGreetId);
		dest.writeString(mForwardingCalls);
		dest.writeString(mForwardingSms);
		dest.writeString(mEdit);
		dest.writeString(mSpecial);
		dest.writeInt(bPlatform);
		dest.writeString(mPersonalForwardingSms);
		dest.writeTypedList(mPhones);
		// If there is a rawimage in the contact, write it encoded, otherwise write ""
		if(rawImage != null){
			// Base64 turns the bytes into a string so the image travels through writeString like
			// the other fields.
			dest.writeString(Base64.encodeToString(rawImage, Base64.DEFAULT));
		} else {
			dest.writeString("");
		}
	}

	/**
	 * Compare the contact to another one. Compares first by surname, if no 
	 * surname then by name, and if there is either no second contact surname or name, it gets compared by the first contact surname or name.
	 */
	@Override
	public int compareTo(Object arg0) {
		// Throws ClassCastException when arg0 is not a ContactNorrario. Both sides are upper-cased,
		// so ordering ignores case. Example: this has no surnames and name "ana", the other has
		// surnames "Diaz". Then "ANA" is compared with "DIAZ".
		String anotherContactName = "";
		String name = "";
		ContactNorrario anotherContact = (ContactNorrario)arg0;
		anotherContactName = anotherContact.getSurnames().trim().toUpperCase();
		
		name = this.getSurnames().trim();
		int compare = 0;
		if(anotherContactName.trim().length()>0){
			if(name.trim().length()>0){
				compare = name.toUpperCase().compareTo(anotherContactName);
			}else{
				compare = mName.toUpperCase().compareTo(anotherContactName);
			}
		}else{
			// The other contact has only blank surnames, so its first name is used as its key
			// instead.
			anotherContactName = anotherContact.getName().toUpperCase();
			if(name.trim().length()>0){
				compare = name.toUpperCase().compareTo(anotherContactName);
			}else{
				compare = mName.toUpperCase().compareTo(anotherContactName);
			}
		}
		
		return compare;
	}
	
	/**
	 * Get the phones of the contact
	 * @return the phones
	 */
	public List<PhoneData> getPhones() {
		return mPhones;
	}
	
	/**
	 * @return the status of the contact
	 */
	public String getStatus() {
		return mStatus;
	}
	
	/**
	 * Set the status
	 * @param stat the status to set
	 */
	public void setStatus(String stat) {
		this.mStatus = stat;
	}
	
	/**
	 * Get personal forwarding calls
	 * @return the personalForwardingCalls
	 */
	public String getPersonalForwardingCalls() {
		return mPersonalForwardingCalls;
	}

	/**
	 * Set personal forwading calls
	 * @param personalForwardingCalls the personalForwardingCalls to set
	 */
	public void setPersonalForwardingCalls(String personalForwardingCalls) {
		this.mPersonalForwardingCalls = personalForwardingCalls;
	}

	/**
	 * Get the nickname
	 * @return the nickName
	 */
	public String getNickName() {
		return mNickName;
	}

	/**
	 * Set the nickname
	 * @param nickName the nickName to set
	 */
	public void setNickName(String nickName) {
		this.mNickName = nickName;
	}

	/**
	 * Get personal greeting
	 * @return the personalGreeting
	 */
	public String getPersonalGreeting() {
		return mPersonalGreeting;
	}

	/**
	 * Set personal greeting
	 * @param personalGreeting the personalGreeting to set
	 */
	public void setPersonalGreeting(String personalGreeting) {
		this.mPersonalGreeting = personalGreeting;
	}
	
	
	/**
	 * Get the uppercase representation used for indexing: the name,
	 * or the surnames if there is no name
	 * @return the name or the surnames in upper case
	 */
	public String getIndexerRepresentation(){

		String surnames = getSurnames().trim();
		// This puts name before surnames, the reverse of compareTo's priority. Example: name " ana
		// ", surnames "Diaz" gives "ANA". An empty name with surnames "Diaz Ruiz" gives "DIAZ
		// RUIZ".
		return StringUtils.isNullOrEmpty(mName.trim())? surnames.toUpperCase():mName.trim().toUpperCase();
	}
	
	/**
	 * Get full name (First name + " " + Middle name + " " + Last name)
	 * @return A string with the full contact name
	 */
	public String getFullName(){		
		// Trimming twice removes the joining space when either part is empty. Example: name "Ana"
		// with empty surnames gives "Ana", not "Ana ".
		String fullname = getName().trim()+" "+getSurnames().trim();
		
		return fullname.trim();
	}
	
	/**
	 * Return the name of the contact
	 * @return the name
	 */
	@Override
	public String getName() {
		return mName;
	}

	/**
	 * Set the name of the contact
	 * @param name the name to set
	 */
	@Override
	public void setName(String name) {
		this.mName = name;
	}
	
	/**
	 * Returns the contact middle name
	 * @return Middle name
	 */
	public String getMiddleName(){
		return mMiddlename;
	}
	
	/**
	 * Set the middle name of the contact 
	 * @param value Value to set
	 */
	public void setMiddleName(String value){
		mMiddlename = value;
	}
	
	/**
	 * Returns last name for the contact
	 * @return Lastname of the contact
	 */
	public  String getLastName(){
		return mLastname;
	}
	
	/**
	 * Sets last name for the current contact
	 * @param value Value for the contact last name
	 */
	public void setLastName(String value){
		mLastname = value;
	}
	
	/**
	 * Get surnames of the contact
	 * @return Surnames of the contact
	 */
	public String getSurnames(){
		// Example: middle "Diaz", last "Ruiz" gives "Diaz Ruiz". Middle "", last "Ruiz" gives "
		// Ruiz" with a leading space, which callers trim.
		return StringUtils.isNullOrEmpty(getLastName()) ? getMiddleName() : getMiddleName()+" "+getLastName();
	}
			
	/**
	 * Get personal forwarding sms
	 * @return the personalForwardingSms
	 */
	public String getPersonalForwardingSms() {
		return mPersonalForwardingSms;
	}

	/**
	 * Set personal forwarding SMS
	 * @param personalForwardingSms the personalForwardingSms to set
	 */
	public void setPersonalForwardingSms(String personalForwardingSms) {
		this.mPersonalForwardingSms = personalForwardingSms;
	}

	/**
	 * Get date modified
	 * @return the datemodified
	 */
	public String getDateModified() {
		return mDateModified;
	}

	/**
	 * Set contact date of modification
	 * @param dateModified the datemodified to set
	 */
	public void setDateModified(String dateModified) {
		this.mDateModified = dateModified;
	}

	/**
	 * Get greet description
	 * @return the greetDescription
	 */
	public String getGreetDescription() {
		return mGreetDescription;
	}

	/**
	 * Set contact greet description
	 * @param greetDescription the greetDescription to set
	 */
	public void setGreetDescription(String greetDescription) {
		this.mGreetDescription = greetDescription;
	}

	/**
	 * Get contact greeting name
	 * @return the greetName
	 */
	public String getGreetName() {
		return mGreetName;
	}

	/**
	 * Set greeting name
	 * @param greetName the greetName to set
	 */
	public void setGreetName(String greetName) {
		this.mGreetName = greetName;
	}

	/**
	 * Get contact id
	 * @return the id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Set contact id
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.mId = id;
	}

	/**
	 * Get contact greeting duration
	 * @return the duration
	 */
	public String getDuration() {
		return mDuration;
	}

	/**
	 * Set contact greeting duration
	 * @param duration the duration to set
	 */
	public void setDuration(String duration) {
		this.mDuration = duration;
	}

	/**
	 * Get contact greet id
	 * @return the greetId
	 */
	public String getGreetId() {
		return mGreetId;
	}

	/**
	 * Set greet id
	 * @param greetId the greetId to set
	 */
	public void setGreetId(String greetId) {
		this.mGreetId = greetId;
	}

	/**
	 * Get contact forwarding calls
	 * @return the forwardingcalls
	 */
	public String getForwardingCalls() {
		return mForwardingCalls;
	}

	/**
	 * Set contact forwarding calls
	 * @param forwardingCalls the forwardingcalls to set
	 */
	public void setForwardingCalls(String forwardingCalls) {
		this.mForwardingCalls = forwardingCalls;
	}

	/**
	 * Get contact forwarding sms
	 * @return the forwardingSms
	 */
	public String getForwardingSms() {
		return mForwardingSms;
	}

	/**
	 * Set contact forwarding sms
	 * @param forwardingSms the forwardingSms to set
	 */
	public void setForwardingSms(String forwardingSms) {
		this.mForwardingSms = forwardingSms;
	}

	/**
	 * Get contact edit
	 * @return the mEdit
	 */
	public String getbEdit() {
		return mEdit;
	}

	/**
	 * Set contact edit
	 * @param bEdit the mEdit to set
	 */
	public void setbEdit(String bEdit) {
		this.mEdit = bEdit;
	}

	/**
	 * Get contact special type
	 * @return the mSpecial
	 */
	public String getbSpecial() {
		return mSpecial;
	}

	/**
	 * Set contact special type
	 * @param bSpecial the mSpecial to set
	 */
	public void setbSpecial(String bSpecial) {
		this.mSpecial = bSpecial;
	}
	
	/**
	 * Set contact platform
	 * @param platform The value to set
	 */
	public void setPlatform(int platform)
	{
		bPlatform = platform;
	}
	
	/**
	 * Get contact plaftorm
	 * @return bPlatform
	 */
	public int getBPlatform()
	{
		return bPlatform;
	}

	/**
	 * Get the raw image for this contact if it had one
	 * @return The raw image if it had one or null
	 */
	public byte[] getRawImage() {
		return rawImage;
	}
	

	/**
	 * Compare two contactNorrario by the contact id
	 * @return true if both contacts have the same contact id
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null) return false;

		if (!(o instanceof ContactNorrario)) return false;

		if (o == this) return true;

		// A contact with an empty id is never equal to any other contact.
		if (StringUtils.isNullOrEmpty(mId)) return false;

		return mId.equals(((ContactNorrario)o).getId());
	}
}
