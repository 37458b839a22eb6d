/*
 * Maps one row of HiContactsProvider, keyed by the internal_id column, to and from this contact
 * object. loadHiContact reads the first matching row into a new instance. insertOrUpdateContact
 * queries for the same internal_id and then calls insertHiContact, which writes every column, or
 * updateHiContact, which rewrites only the greeting and id_string columns.
 */
package com.norrario.mercury.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.utils.Utils;
import com.norrario.mercury.providers.HiContactsProvider;

public class HiRawContact extends ContactNorrario
{
	public String InternalId = "";
	public String LookupKey = "";
	public String PhoneCell = "";
	public String PhoneHome = "";
	public String PhoneWork = "";
	public String Phone4 = "";
	public String Phone5 = "";
	
	public HiRawContact()
	{
		
	}
	
	/**
	 * Turns the numeric id into a string so both overloads query the same internal_id text.
	 */
	public static HiRawContact loadHiContact(ContentResolver content, long id)
	{
		return loadHiContact(content, String.valueOf(id));
	}
	
	public static HiRawContact loadHiContact(ContentResolver content, String id)
	{
		HiRawContact it = null;
		
		try {
			// A null cursor or a missing column throws here or below, and the catch turns that
			// into a null result.
			Cursor c = content.query(HiContactsProvider.CONTENT_URI, null, "internal_id=?", new String[] { id }, null);

			// Only the first matching row is read. No match returns null, as does any exception.
			if (c.moveToNext())
			{
				it = new HiRawContact();
				
				it.InternalId = String.valueOf(id);
				it.mName = c.getString(c.getColumnIndex("name"));
				it.LookupKey = c.getString(c.getColumnIndex("lookup_key"));
				// mPersonalGreeting and mGreetId are both filled from the same contact_greeting_id
				// column.
				it.mPersonalGreeting = c.getString(c.getColumnIndex("contact_greeting_id"));
				it.mGreetName = c.getString(c.getColumnIndex("contact_greeting_name"));
				it.mGreetId = c.getString(c.getColumnIndex("contact_greeting_id"));
				it.mId = c.getString(c.getColumnIndex("id_string"));
				// The phone fields are read from the cleaned columns. Work comes from phone2_clean
				// and Home from phone3_clean, matching the column order that insertHiContact
				// writes.
				it.PhoneCell = c.getString(c.getColumnIndex("phone1_clean"));
				it.PhoneHome = c.getString(c.getColumnIndex("phone3_clean"));
				it.PhoneWork = c.getString(c.getColumnIndex("phone2_clean"));
				it.Phone4 = c.getString(c.getColumnIndex("phone4_clean"));
				it.Phone5 = c.getString(c.getColumnIndex("phone5_clean"));
				
			}
			c.close();
		} catch (Exception e) {

			it = null;
		}
		return it;
	}
	
	/**
	 * There is no try here, so a query failure propagates to the caller. The result is the update
	 * row count, or the 1 or -1 returned by insertHiContact.
	 */
	public static int insertOrUpdateContact(ContentResolver content, HiRawContact it){
		Cursor c = content.query(HiContactsProvider.CONTENT_URI, null, "internal_id=?", new String[] { String.valueOf(it.InternalId) }, null);
		int res;
		// The cursor is closed on both branches before the write, so no cursor stays open during
		// the insert or update.
		if(c.moveToFirst()){
			c.close();
			res = updateHiContact(content, it);
		}else{
			c.close();
			res = insertHiContact(content, it);
		}
		return res;
	}
	
	public static int insertHiContact(ContentResolver content, HiRawContact it)
	{
		// Stays -1 only if building or inserting the row threw. Otherwise it becomes 1, whatever
		// Uri insert returns.
		int res = -1;
		
		try {
			ContentValues values = new ContentValues();

			values.put("name", it.getName());
			values.put("middle_name", it.getMiddleName());
			values.put("last_name", it.getLastName());
			values.put("lookup_key", it.LookupKey);
			values.put("phone1", it.PhoneCell);
			// Only phone1 and phone2 pass through Utils formatting. The clean columns for phone3
			// to phone5 store the raw values unchanged.
			values.put("phone1_clean", Utils.getFYNumberFormattedForCallWithString(it.PhoneCell));
			values.put("phone2", it.PhoneWork);
			values.put("phone2_clean", Utils.getFYNumberFormattedForCallWithString(it.PhoneWork));
			values.put("phone3", it.PhoneHome);
			values.put("phone3_clean", it.PhoneHome);
			values.put("phone4", it.Phone4);
			values.put("phone4_clean", it.Phone4);
			values.put("phone5", it.Phone5);
			values.put("phone5_clean", it.Phone5);
			
			values.put("internal_id", it.InternalId);
			values.put("id_string", it.getId());
			values.put("contact_greeting_id", it.getGreetId());
			values.put("contact_greeting_name", it.getGreetName());
			// New rows always start with an empty type and deleted set to 0.
			values.put("type", "");
			values.put("deleted", Integer.valueOf(0));
			
			content.insert(HiContactsProvider.CONTENT_URI, values);
			res = 1;
		}
		catch(Exception _e)
		{
		}
		return res;
	}

	public static int updateHiContact(ContentResolver content, HiRawContact it)
	{
		ContentValues values = new ContentValues();

	
		// The update writes getPersonalGreeting into contact_greeting_id, while insertHiContact
		// writes getGreetId into the same column. Names and phones are never touched by an update.
		values.put("contact_greeting_id", it.getPersonalGreeting());
		values.put("contact_greeting_name", it.getGreetName());
		values.put("id_string", it.getId());
		return content.update(HiContactsProvider.CONTENT_URI, values, "internal_id=?", new String[] { String.valueOf(it.InternalId) });
	}

}
