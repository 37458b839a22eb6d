package com.norrario.framework.model;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

/**
 * The contact data the app keeps: for each mimetype, the types (slots) it takes in order, and its
 * default type. Kinds without a type (name, photo) have the single type 0.
 */
public class ContactDataStructure {

	public static class ContactDataType {
		public final int type;

		public ContactDataType(int type) {
			this.type = type;
		}
	}

	public static class ContactData {
		public final String mimeType;
		public final ContactDataType defaultType;
		public final ContactDataType[] types;

		public ContactData(String mimeType, ContactDataType defaultType, ContactDataType... types) {
			this.mimeType = mimeType;
			this.defaultType = defaultType;
			this.types = types;
		}
	}

	private static ContactDataStructure sInstance;

	private final ContactData[] mStructure;

	private ContactDataStructure() {
		ContactDataType none = new ContactDataType(0);
		mStructure = new ContactData[] {
			new ContactData(StructuredName.CONTENT_ITEM_TYPE, null, none),
			new ContactData(Photo.CONTENT_ITEM_TYPE, null, none),
			new ContactData(Phone.CONTENT_ITEM_TYPE, new ContactDataType(Phone.TYPE_OTHER),
					new ContactDataType(Phone.TYPE_MOBILE), new ContactDataType(Phone.TYPE_HOME),
					new ContactDataType(Phone.TYPE_WORK), new ContactDataType(Phone.TYPE_OTHER)),
			new ContactData(Email.CONTENT_ITEM_TYPE, new ContactDataType(Email.TYPE_OTHER),
					new ContactDataType(Email.TYPE_HOME), new ContactDataType(Email.TYPE_WORK),
					new ContactDataType(Email.TYPE_OTHER)),
			new ContactData(StructuredPostal.CONTENT_ITEM_TYPE, new ContactDataType(StructuredPostal.TYPE_OTHER),
					new ContactDataType(StructuredPostal.TYPE_HOME), new ContactDataType(StructuredPostal.TYPE_WORK),
					new ContactDataType(StructuredPostal.TYPE_OTHER)),
			new ContactData(Im.CONTENT_ITEM_TYPE, new ContactDataType(Im.TYPE_OTHER),
					new ContactDataType(Im.TYPE_HOME), new ContactDataType(Im.TYPE_WORK),
					new ContactDataType(Im.TYPE_OTHER)),
		};
	}

	public static synchronized ContactDataStructure getInstance() {
		if (sInstance == null) {
			sInstance = new ContactDataStructure();
		}
		return sInstance;
	}

	public ContactData[] getContactStructure() {
		return mStructure;
	}

	/**
	 * True when the mimetype is kept and takes this type.
	 */
	public boolean contains(String mimeType, int type) {
		for (ContactData cd : mStructure) {
			if (!cd.mimeType.equals(mimeType)) continue;
			for (ContactDataType cdt : cd.types) {
				if (cdt != null && cdt.type == type) return true;
			}
		}
		return false;
	}
}
