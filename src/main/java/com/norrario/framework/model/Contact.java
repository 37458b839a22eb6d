/*
 * Holds one contact's names, emails, web addresses, phones with parallel labels, image text and
 * sync identifiers, and can be written to and rebuilt from an Android Parcel. writeToParcel and
 * readFromParcel must keep the same field order, with both list sizes written before any entries.
 * compareTo orders contacts by an uppercased key taken from the first non-blank of last name, name
 * or home email. getIndexerRepresentation joins the three names for searching and falls back to
 * the home email. Static helpers turn lists of RawContact into JSON arrays.
 */
package com.norrario.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrario.framework.utils.Base64Coder;
import com.norrario.framework.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contact extends BaseContact implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final static String ID_KEY = "id";
	protected final static String DELETED_KEY = "deleted";
	protected final static String NICKNAME_KEY = "nickname";
	protected final static String FIRST_NAME_KEY = "first_name";
	protected final static String MIDDLE_NAME_KEY = "middle_name";
	protected final static String LAST_NAME_KEY = "last_name";
	protected final static String CONTACT_ITEMS_KEY = "contact_items";
	protected final static String VALUE_KEY = "value";
	protected final static String TYPE_KEY = "type";

	// EMAILOTHER
	protected final static String EMAIL_OTHER_KEY = "4";
	// EMAILHOME
	protected final static String EMAIL_HOME_KEY = "16";
	// EMAILWORK
	protected final static String EMAIL_WORK_KEY = "23";

	protected final static String WEB_HOME_KEY = "6";
	protected final static String WEB_WORK_KEY = "7";

	protected final static String PHONE1_HOME_KEY = "1";
	protected final static String PHONE3_CELL_KEY = "3";
	protected final static String PHONE10_OFFICE_KEY = "10";
	protected final static String PHONE21_OTHER2_KEY = "21";
	protected final static String PHONE30_OTHER1_KEY = "30";

	/**
	 * Stays -1 after the no-argument constructor until set; the other constructors take it from
	 * their argument or from the parcel.
	 */
	protected int mContactId;


	/**
	 * Name fields start as empty strings, so on a contact built by the no-argument constructor
	 * compareTo and the indexer string can call trim and toUpperCase without null checks.
	 */
	protected String mNickName = "";
	protected String mName = "";
	protected String mMiddleName = "";
	protected String mLastName = "";

	protected String mEmailHome = "";
	protected String mEmailWork = "";
	protected String mEmailOther = "";
	protected String mWebHome = "";
	protected String mWebWork = "";
	/**
	 * mPhone and mPhoneLabels are parallel: addPhone appends to both, so index i of one labels
	 * index i of the other, while setPhone and setPhoneLabels each replace one list alone and can
	 * leave their sizes unequal.
	 */
	protected ArrayList<String> mPhone;
	protected ArrayList<String> mPhoneLabels;
	protected int mDeleted = 0;
	protected int mDirty = 0;
	protected int mInternalId = -1;
	protected String mServerId = "";
	protected String mImage = "";
	/**
	 * Creates both phone lists empty so addPhone can append straight away.
	 */
	public Contact() {
		mContactId = -1;
		mPhone = new ArrayList<String>();
		mPhoneLabels = new ArrayList<String>();
		mPhone = new ArrayList<String>();
	}

	/**
	 * The email argument becomes the home email; nickname, work and other emails and web fields
	 * keep their empty defaults.
	 */
	public Contact(int contactId, String name, String middleName, String lastName,
			String email) {
		mContactId = contactId;
		mName = name;
		mMiddleName = middleName;
		mLastName = lastName;
		mEmailHome = email;
	}

	/**
	 * Field initializers run before readFromParcel, so fields that are not parcelled keep their
	 * declared defaults.
	 */
	public Contact(Parcel in) {
		readFromParcel(in);
	}

	public int getDeleted() {
		return mDeleted;
	}

	public void setDeleted(int mDeleted) {
		this.mDeleted = mDeleted;
	}

	public int getInternalId() {
		return mInternalId;
	}

	public void setInternalId(int id) {
		mInternalId = id;
	}

	public String getIdSync() {
		return mServerId;
	}

	public void setIdSync(String idSync) {
		mServerId = idSync;
	}

	public int getContactId() {
		return mContactId;
	}

	public void setContactId(int id) {
		mContactId = id;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	/**
	 * Returns mName unless StringUtils.isNullOrEmpty flags it, then an empty string, which lets
	 * compareTo call trim on another contact's name.
	 */
	public String getName() {
		return StringUtils.isNullOrEmpty(mName) ? "" : mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public void setMiddleName(String middleName) {
		mMiddleName = middleName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getEmailHome() {
		return mEmailHome;
	}

	/**
	 * Despite its name, it sets mEmailHome, the only email that is parcelled, compared in
	 * compareTo and used by getIndexerRepresentation.
	 */
	public void setEmail(String email) {
		mEmailHome = email;
	}

	public void addPhone(String phone, String phoneType) {
		mPhone.add(phone);
		mPhoneLabels.add(phoneType);
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it alter this contact.
	 */
	public ArrayList<String> getPhone() {
		return mPhone;
	}

	public void setPhone(ArrayList<String> phones) {
		mPhone = phones;
	}

	public ArrayList<String> getPhoneLabels() {
		return mPhoneLabels;
	}

	public void setPhoneLabels(ArrayList<String> phoneLabels) {
		this.mPhoneLabels = phoneLabels;
	}

	public String getImage() {
		return mImage;
	}

	/**
	 * Base64 string
	 *
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		mImage = image;
	}

	/**
	 * Stores the bytes as the text Base64Coder.encode gives back, the form the String overload
	 * documents.
	 */
	public void setImage(byte[] rawData) {
		mImage = new String(Base64Coder.encode(rawData));
	}

	/**
	 * Joins name, middle name and last name with single spaces, e.g. "Ana", "", "Ruiz" gives "Ana
	 * Ruiz" with two spaces; a null middle or last name is appended as the text "null", as
	 * StringBuilder does.
	 */
	public String getIndexerRepresentation() {

		StringBuilder builder = new StringBuilder();
		builder.append(getName());
		builder.append(" ");
		builder.append(getMiddleName());
		builder.append(" ");
		builder.append(getLastName());

		// When all three parts are blank the string is just two spaces, which trims to empty, so
		// the buffer is cleared and the home email is used instead.
		if (StringUtils.isNullOrEmpty(builder.toString().trim())) {
			builder.setLength(0);
			builder.append(getEmailHome());
		}

		return builder.toString();
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a change to either method must be made to
	 * both, or later values shift into the wrong fields.
	 */
	private void readFromParcel(Parcel in) {
		setContactId(in.readInt());
		setDeleted(in.readInt());
		setInternalId(in.readInt());
		setIdSync(in.readString());
		setName(in.readString());
		setMiddleName(in.readString());
		setLastName(in.readString());
		setEmail(in.readString());
		setImage(in.readString());

		// Both counts come before any entries, matching writeToParcel, so all phones are read
		// first, then all labels.
		int sizePhones = in.readInt();
		int sizeLabels = in.readInt();

		ArrayList<String> phones = new ArrayList<String>();
		String tmpPhone = "";
		ArrayList<String> labels = new ArrayList<String>();

		for (int i = 0; i < sizePhones; i++) {
			tmpPhone = in.readString();
			// strip formatting characters from the number
			tmpPhone = tmpPhone.replace(".", "").replace("-", "")
					.replace("(", "").replace(")", "").replace(";", "")
					.replace(" ", "");
			// E.g. "(555) 123-4567" is stored as "5551234567"; numbers are cleaned only on read,
			// so a rebuilt contact's phones can differ from the one that was written.
			phones.add(tmpPhone);
		}
		for (int j = 0; j < sizeLabels; j++) {
			labels.add(in.readString());
		}
		// Replaces both lists with the freshly read ones rather than appending to existing ones.
		setPhone(phones);
		setPhoneLabels(labels);
	}

	/**
	 * Android rebuilds Contact instances from parcels through this static CREATOR field;
	 * createFromParcel delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Object[] newArray(int arg0) {
			return null;
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the contract readFromParcel reads back: three ints, six strings, the two
		// list sizes, then phones and labels; nickname, work and other emails and web fields are
		// not written.
		dest.writeInt(mContactId);
		dest.writeInt(mDeleted);
		dest.writeInt(mInternalId);
		dest.writeString(mServerId);
		dest.writeString(mName);
		dest.writeString(mMiddleName);
		dest.writeString(mLastName);
		dest.writeString(mEmailHome);
		dest.writeString(mImage);
		int phoneSize = mPhone.size();
		int labelSize = mPhoneLabels.size();

		// Sizes are written separately so phone and label lists of different lengths both survive
		// the round trip.
		dest.writeInt(phoneSize);
		dest.writeInt(labelSize);
		for (int i = 0; i < phoneSize; i++) {
			dest.writeString(mPhone.get(i));
		}
		for (int j = 0; j < labelSize; j++) {
			dest.writeString(mPhoneLabels.get(j));
		}

	}

	/**
	 * The other contact's key is its first non-blank field among last name, name and home email;
	 * this contact's own key is picked the same way from its fields, and the two uppercased keys
	 * are compared with String.compareTo.
	 */
	@Override
	public int compareTo(Object another) {

		// another must be a Contact, otherwise this cast throws ClassCastException.
		Contact anotherContact = (Contact) another;

		int result = 0;
		String anotherContactName;

		// Trim only decides which field is used; the compared text keeps its spaces, so " Ruiz"
		// sorts before "ADAMS" because a space is lower than any letter.
		anotherContactName = anotherContact.getLastName().toUpperCase();
		if (anotherContactName.trim().length() > 0) {
			if (mLastName.trim().length() > 0) {
				result = mLastName.toUpperCase().compareTo(anotherContactName);
			} else if (mName.trim().length() > 0) {
				// E.g. this contact has no last name but name "ana" and the other has last name
				// "Ruiz": "ANA" is compared with "RUIZ", giving a negative result.
				result = mName.toUpperCase().compareTo(anotherContactName);
			} else {
				result = mEmailHome.toUpperCase().compareTo(anotherContactName);
			}
		} else if (anotherContact.getName().trim().length() > 0) {
			anotherContactName = anotherContact.getName().toUpperCase();
			if (mLastName.trim().length() > 0) {
				result = mLastName.toUpperCase().compareTo(anotherContactName);
			} else if (mName.trim().length() > 0) {
				result = mName.toUpperCase().compareTo(anotherContactName);
			} else {
				result = mEmailHome.toUpperCase().compareTo(anotherContactName);
			}
		} else {
			// Both names of the other contact are blank, so its uppercased home email becomes the
			// key.
			anotherContactName = anotherContact.getEmailHome().toUpperCase();
			if (mLastName.trim().length() > 0) {
				result = mLastName.toUpperCase().compareTo(anotherContactName);
			} else if (mName.trim().length() > 0) {
				result = mName.toUpperCase().compareTo(anotherContactName);
			} else {
				result = mEmailHome.toUpperCase().compareTo(anotherContactName);
			}
		}

		// When this contact's last name and name are blank, its email is the key, even if blank.
		return result;
	}









	/**
	 * Convierte los datos de una lista de <strong>RawContact</strong> a un
	 * JSONArray con solo los datos basicos de cada uno de los contactos.
	 *
	 * @param rawContacts
	 *            La lista con los raw contacts
	 * @return JSONArray Con los datos basicos de cada raw contact
	 */
	public static JSONArray rawContactsToBasicJsonArray(
			List<RawContact> rawContacts) {
		// Keeps input order and skips any RawContact whose toBasicJSONObject result is null, so
		// the array can be shorter than the list; an empty list gives an empty array.
		JSONArray array = new JSONArray();
		JSONObject obj = null;
		for (RawContact it : rawContacts) {
			obj = null;
			obj = RawContact.toBasicJSONObject(it);
			if (obj != null) {
				array.put(obj);
			}
		}
		return array;
	}

	/**
	 * Convierte los datos de una lista de <strong>RawContact</strong> a un
	 * JSONArray con todos los datos del contacto.
	 *
	 * @param rawContacts
	 *            La lista con los raw contacts
	 * @return JSONArray Con todos los datos de cada raw contact
	 */
	public static JSONArray rawContactsToJsonArray(List<RawContact> rawContacts) {
		// Same walk as rawContactsToBasicJsonArray but with the full RawContact.toJSONObject form;
		// null results are left out.
		JSONArray array = new JSONArray();
		JSONObject obj = null;

		for (RawContact it : rawContacts) {
			obj = null;
			obj = RawContact.toJSONObject(it);
			if (obj != null) {
				array.put(obj);
			}
		}
		return array;
	}
}
