/*
 * Holds one raw contact's data rows as ContentValues keyed by mimetype followed by type, and can
 * travel in a Parcel. fromRawContactId fills it from the contacts provider for one raw contact id,
 * keeping only the mimetype and type pairs that ContactDataStructure contains. parseExtras adds or
 * merges rows from a Bundle of extras and picks a free type when an extra's type is missing or
 * unknown. The parcel constructor must read mData, rawContactId and the map in the same order that
 * writeToParcel writes them.
 */
package com.norrario.framework.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContactsEntity;

import java.util.Hashtable;

public class ContactValues extends Hashtable<String, ContentValues> implements Parcelable {
	
	public static final Parcelable.Creator<ContactValues> CREATOR = new Parcelable.Creator<ContactValues>(){
		@Override
		public ContactValues createFromParcel( Parcel in){
			return new ContactValues( in );
        }

        @Override
        public ContactValues[] newArray(int size){
			return new ContactValues[size];
        }		
	};

	
	/**
	 * -1 means the contact has no stored raw contact yet; isNewContact tests for this value.
	 */
	public long rawContactId = -1;
	
	public ContactValues(){
	}
	
	/**
	 * Reads back what writeToParcel writes, in its order.
	 */
	private ContactValues( Parcel in ){
		mData = in.readInt();
		rawContactId = in.readLong();
		in.readMap(this, ContentValues.class.getClassLoader());
	}
	
	public static ContactValues fromRawContactId(ContentResolver resolver,long rawContactID) {
		
		ContactValues result = new ContactValues();
		result.rawContactId = rawContactID;
		
		String[] cols = new String[]{
			Phone.MIMETYPE, 
			Phone.TYPE, 
			RawContactsEntity.DATA_ID, 
			ContactsContract.Data.IS_SUPER_PRIMARY,
			Phone.NUMBER, 
			"data2",
			"data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15"
		};
		
		Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, cols, RawContactsEntity._ID + "=" + rawContactID, null, null);
		try {
			while (c.moveToNext()) {
				String mime = c.getString(c.getColumnIndex(Phone.MIMETYPE));
				// A row with a null mimetype ends the loop, so no rows after it are read.
				if(mime == null) break;

				int type = 0;
				// Structured name and photo rows keep type 0 because their TYPE column is not
				// read, so their key ends in "0".
				if(!(mime.equals(StructuredName.CONTENT_ITEM_TYPE) || mime.equals(Photo.CONTENT_ITEM_TYPE))){
					type = c.getInt(c.getColumnIndex(Phone.TYPE));
				}

				long dataId = c.getLong(c.getColumnIndex(RawContactsEntity.DATA_ID));

				if (! ContactDataStructure.getInstance().contains(mime, type)) continue;
				
				// Example: a Phone row of type 2 gets the key "vnd.android.cursor.item/phone_v22";
				// a later row with the same key replaces the earlier one.
				String key = mime+""+type;
				ContentValues value = new ContentValues();
				value.put("mimetype", mime);
				value.put("_id", dataId);
				// data1 to data14 are copied as strings, while data15 is copied as a blob because
				// photo rows keep their image bytes there.
				for (int i = 1; i <= 14; i++) value.put("data"+i, c.getString(c.getColumnIndex("data"+i)));
				value.put("data15", c.getBlob(c.getColumnIndex("data15")));
				value.put("is_super_primary", c.getInt(c.getColumnIndex(ContactsContract.Data.IS_SUPER_PRIMARY)));
				result.put(key, value);
			}
		} finally {
			// The finally block closes the cursor even when reading a row throws.
			c.close();
		}
		
		return result;
	}
	
	public static ContactValues parseExtras(Bundle extras, ContactValues result) {
		// Null or empty extras return the given result unchanged.
		if ((extras == null) || extras.isEmpty()) return result;
		parseExtra(extras, result, StructuredName.CONTENT_ITEM_TYPE, "name", null, StructuredName.GIVEN_NAME);
		parseExtra(extras, result, StructuredPostal.CONTENT_ITEM_TYPE, "postal", "postal_type", StructuredPostal.STREET);
		parseExtra(extras, result, Phone.CONTENT_ITEM_TYPE, "phone", "phone_type", Phone.NUMBER);
		parseExtra(extras, result, Phone.CONTENT_ITEM_TYPE, "secondary_phone", "secondary_phone_type", Phone.NUMBER);
		parseExtra(extras, result, Phone.CONTENT_ITEM_TYPE, "tertiary_phone", "tertiary_phone_type", Phone.NUMBER);
		parseExtra(extras, result, Email.CONTENT_ITEM_TYPE, "email", "email_type", Email.DATA);
		parseExtra(extras, result, Email.CONTENT_ITEM_TYPE, "secondary_email", "secondary_email_type", Email.DATA);
		parseExtra(extras, result, Email.CONTENT_ITEM_TYPE, "tertiary_email", "tertiary_email_type", Email.DATA);
		parseExtra(extras, result, Im.CONTENT_ITEM_TYPE, "im_handle", "im_protocol", Im.DATA);
		return result;
	}
	
	private static void parseExtra(Bundle extras, ContactValues result, String mimetype, String extra_key, String extra_type, String extra_field) {
		CharSequence value = extras.getCharSequence(extra_key);
		// An extra that is absent adds nothing.
		if (value == null) return;
						
		int type = 0;
		if (extra_type != null) {
			type = extras.getInt(extra_type, -1);
			// A type that is missing (-1) or not listed for this mimetype is replaced by the first
			// free type; if none is free, the extra is dropped.
			if ((type == -1) || (! ContactDataStructure.getInstance().contains(mimetype,type))) {
					type = getFirstAvailableType(mimetype, result);
					if (type == -1) return;
			}
		}
		
		String key = mimetype+""+type;

		// An existing row under the same key is updated rather than replaced, so fields already
		// set on it stay.
		ContentValues cv = result.get(key);
		if(cv == null) cv = new ContentValues();
		cv.put("mimetype", mimetype);
		cv.put(extra_field, value.toString());
		// Phone.TYPE is the data2 column, and it is written only for positive types, so name rows
		// get no type column.
		if (type > 0) cv.put(Phone.TYPE, type); 
		
		result.put(key, cv);
	}

	
	/**
	 * Returns the first type listed for the mimetype whose key is not yet in values. Example:
	 * phone and secondary_phone extras without types take the first and second listed phone types.
	 * A null entry stands for the default type, and -1 is returned when the default is missing,
	 * every type is taken or the mimetype is unknown.
	 */
	private static int getFirstAvailableType(String mimetype, ContactValues values) {
		ContactDataStructure cds = ContactDataStructure.getInstance();
		for (ContactDataStructure.ContactData cd : cds.getContactStructure()){
			if (cd.mimeType.equals(mimetype)) {
				ContactDataStructure.ContactDataType defType = cd.defaultType;
				for (ContactDataStructure.ContactDataType cdt: cd.types) {
					if (cdt == null) {
						if (defType != null) {
							String key = mimetype + defType.type;
							if (!values.containsKey(key)) return defType.type;
						} else {
							return -1; // No more available!
						}
					} else {
						String key = mimetype+""+cdt.type;
						if (!values.containsKey(key)) return cdt.type;
					}
				}
				return -1; // No more available!					
			}
		}
		
		return -1;// MimeType Not Found!
	}

	public boolean isNewContact() {
		return rawContactId == -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mData);
		out.writeLong(rawContactId);
		// The map is written last to match the read order of the parcel constructor.
		out.writeMap(this);
	}
	
	private int mData;
}
