/*
 * Converts VoiceMail and Greeting objects to and from database rows, using the same column names
 * when reading a Cursor and when writing ContentValues. The readers take values from the Cursor's
 * current row, so the caller must move the Cursor to a row first. The writers return null for a
 * null object and always set deleted to 0, a column the readers never read.
 */
package com.norrario.mercury;

import android.content.ContentValues;
import android.database.Cursor;

import com.norrario.framework.model.Greeting;
import com.norrario.framework.model.VoiceMail;

public class CursorParser {
	
	public static VoiceMail voicemaiFromCursor(Cursor cursor){
		VoiceMail value = new VoiceMail();
		// getColumnIndex returns -1 when the cursor lacks a column, so every column named here
		// must be in the query's projection.
		value.setId(cursor.getString(cursor.getColumnIndex("id_string"))); 
		value.setNew(cursor.getString(cursor.getColumnIndex("bnew")));  
		value.setContactnumber(cursor.getString(cursor.getColumnIndex("contact_number"))); 
		value.setNumberType(cursor.getInt(cursor.getColumnIndex("number_type")));
		value.setContactNumberLabel(cursor.getString(cursor.getColumnIndex("contact_number_label"))); 
		value.setNameDesc(cursor.getString(cursor.getColumnIndex("first_name_desc")));  
		value.setMiddlenameDesc(cursor.getString(cursor.getColumnIndex("middle_name_desc"))); 
		value.setLastname(cursor.getString(cursor.getColumnIndex("last_name_desc"))); 
		value.setDuration(cursor.getLong(cursor.getColumnIndex("duration"))); 
		// Read as an int, while most flags here are read as strings. The writer stores whatever
		// getIsPlatform returns under the same key.
		value.setIsPlatform(cursor.getInt(cursor.getColumnIndex("bplatfor")));
		value.setIsUrgent(cursor.getString(cursor.getColumnIndex("burgent")));    
		value.setType(cursor.getString(cursor.getColumnIndex("type")));   
		value.setDatetime(cursor.getString(cursor.getColumnIndex("data_time")));  
		value.setIdContact(cursor.getString(cursor.getColumnIndex("contact_id")));  
		return value;
	}
    
    public static ContentValues toContentValues(VoiceMail voiceMail) {
        ContentValues values = null;
        if (voiceMail != null) {
            values = new ContentValues();
            values.put("id_string", voiceMail.getId());
            values.put("bnew", voiceMail.getmNew());
            values.put("contact_number", voiceMail.getContactnumber()); 
            values.put("number_type", voiceMail.getNumberType());
            values.put("contact_number_label", voiceMail.getContactNumberLabel()); 
            values.put("first_name_desc", voiceMail.getNameDesc());  
        	values.put("middle_name_desc", voiceMail.getMiddlenameDesc()); 
        	values.put("last_name_desc", voiceMail.getLastname()); 
        	values.put("duration", voiceMail.getDuration()); 
        	values.put("bplatfor", voiceMail.getIsPlatform());
        	values.put("burgent", voiceMail.IsUrgent());    
        	values.put("type", voiceMail.getType());   
        	values.put("data_time", voiceMail.getDatetime());  
        	values.put("contact_id", voiceMail.getIdContact());  
        	// New or replaced rows are always marked as not deleted.
        	values.put("deleted", 0);
        }
        return values;
    }   

    
    public static Greeting greetingFromCursor(Cursor cursor){
    	Greeting greeting = new Greeting(); 
    	greeting.setmId(cursor.getString(cursor.getColumnIndex("id_string")));
    	greeting.setmName(cursor.getString(cursor.getColumnIndex("name")));
    	greeting.setmDescription(cursor.getString(cursor.getColumnIndex("description")));
    	greeting.setCatalog(cursor.getString(cursor.getColumnIndex("catalog")));
    	greeting.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
    	greeting.setDate(cursor.getString(cursor.getColumnIndex("greeting_date")));
    	greeting.setDateModified(cursor.getString(cursor.getColumnIndex("date_mod")));
    	// Only exactly 1 maps to true, so a stored 2 reads back as false. The writer below only
    	// ever stores 1 or 0.
    	greeting.setIsSystem(cursor.getInt(cursor.getColumnIndex("is_system"))== 1);
    	return greeting;
    }

    
    public static ContentValues toContentValues(Greeting greeting) {
        ContentValues values = null;
        if (greeting != null) {
            values = new ContentValues();
            values.put("id_string", greeting.getmId());
            values.put("name", greeting.getmName());
            // The description is written as an empty string whatever the Greeting holds, so
            // greetingFromCursor reads an empty description back from rows written here.
            values.put("description", "");
            values.put("catalog", greeting.getCatalog());
            if(greeting.IsSystem())
            	 values.put("is_system", 1);
            else
            	 values.put("is_system", 0);
           
            values.put("duration", greeting.getDuration());
            values.put("greeting_date", greeting.getDate());
            // date_mod is written as the number 0, while greetingFromCursor reads the same column
            // as a string.
            values.put("date_mod", 0);
            values.put("deleted", 0);
        }
        return values;
    }
}
