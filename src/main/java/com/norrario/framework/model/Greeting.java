/*
 * Holds one greeting's metadata as strings and a system flag, fills it from one of two JSON
 * layouts, and carries it between Android components as a Parcel. parseFromUserInfo and
 * parseFromUserInfoObject read the greet-prefixed layout, and the parse pair reads the plain-key
 * layout; each returns null on failure rather than throwing. Fields left unset stay null and the
 * flag stays false. writeToParcel and readFromParcel must handle the fields in the same order,
 * because a Parcel is read back by position.
 */
package com.norrario.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrario.framework.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Greeting implements Parcelable {
	/**
	 * Id key for the user-info layout; ID_KEY below is the id key for the plain layout.
	 */
	private final static String GREETING_ID_KEY = "greetid";
    private final static String ID_KEY = "id";
	
	private String mId;
	private String mName;
	private String mDescription;
	private String mCatalog;
	private String mDuration;
	private String mDate;
	private String mDateModified;
	/**
	 * Defaults to false whenever the source JSON has no system key.
	 */
	private boolean mSystem;

	
	/**
	 * Leaves every string null and the flag false; the parse methods start from this state.
	 */
	public Greeting(){
		
	}
	
	public String getmId() {
		return mId;
	}
	
	public void setmId(String mId) {
		this.mId = mId;
	}
	
	public String getmName() {
		return mName;
	}
	
	public void setmName(String mName) {
		this.mName = mName;
	}
	
	public String getmDescription() {
		return mDescription;
	}
	
	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	
	public String getCatalog() {
		return mCatalog;
	}
	
	public void setCatalog(String mCatalog) {
		this.mCatalog = mCatalog;
	}
	
	public String getDuration() {
		return mDuration;
	}
	
	public void setDuration(String mDuration) {
		this.mDuration = mDuration;
	}
	
	public String getDate() {
		return mDate;
	}
	
	public void setDate(String mDate) {
		this.mDate = mDate;
	}
	
	public String getDateModified() {
		return mDateModified;
	}
	
	public void setDateModified(String mDateModified) {
		this.mDateModified = mDateModified;
	}
	
	public void setIsSystem(boolean isSystem) {
		this.mSystem = isSystem;
	}
	
	public boolean IsSystem() {
		return this.mSystem;
	}	
	
	/**
	 * Expects a JSON array string and reads only its first element; any failure returns null with
	 * nothing logged. For example "[]" makes get(0) throw, and "[5]" fails the JSONObject cast;
	 * both give null.
	 */
	public static Greeting parseFromUserInfo(String jsonData) {
		Greeting greeting = null;
		
		try {
			JSONArray jsonArray = new JSONArray(jsonData);
			JSONObject objectJson = (JSONObject)jsonArray.get(0);
			
			greeting = parseFromUserInfoObject(objectJson);			
		} catch (Exception ex) {
			
		}
		
		return greeting;
	}
	
	/**
	 * greetid, greetname and greetdesc are required, since getString throws when a key is absent,
	 * while catalog and greetsystem are optional. Duration and the two dates are never read in
	 * this layout and stay null.
	 */
	public static Greeting parseFromUserInfoObject(JSONObject objectJson){
		Greeting greeting = new Greeting();
		
		try {
			greeting.setmId(objectJson.getString(GREETING_ID_KEY));
			greeting.setmName(objectJson.getString("greetname"));
			greeting.setmDescription(objectJson.getString("greetdesc"));
			
			if(objectJson.has("catalog")){
				greeting.setCatalog(objectJson.getString("catalog"));
			}
			
			if(objectJson.has("greetsystem")){
				greeting.setIsSystem(StringUtils.isOne(objectJson.getString("greetsystem")));
			}				
		} catch (Exception ex) {
			// Drops the partly filled object so callers see either a complete greeting or null.
			greeting = null;
		}	
		
		return greeting;
	}
	
    /**
     * Catches mainly malformed JSON text, because parse(JSONObject) handles its own field errors
     * and returns null itself.
     */
    public static Greeting parse(String jsonString) {
    	Greeting greeting = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			greeting = parse(json);
		} catch (Exception e) {
			System.out.println("Greeting parse error: " + jsonString);
		}

		return greeting;
	}	
	
    /**
     * id, name and description are required; every other key is set only if present, so missing
     * ones stay null or false.
     */
    public static Greeting parse(JSONObject json){
    	Greeting greeting = new Greeting();
		
    	try {
    		
    		greeting.setmId(json.getString(ID_KEY));
    		greeting.setmName(json.getString("name"));
    		greeting.setmDescription(json.getString("description"));

			if(json.has("catalog")){
				greeting.setCatalog(json.getString("catalog"));
			}
			
			if(json.has("duration")){
				greeting.setDuration(json.getString("duration"));
			}

			if(json.has("date")){
				greeting.setDate(json.getString("date"));
			}			
			
			if(json.has("dateModified")){
				greeting.setDateModified(json.getString("dateModified"));
			}	  
			
			if(json.has("system")){
				greeting.setIsSystem(StringUtils.isOne(json.getString("system")));
			}		
			         
        } catch (Exception e) {
            System.out.println("Greeting parse error: " + json); 
            greeting = null;
        }

        return greeting;
    }

    public Greeting (Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }
    
	/**
	 * Android uses this factory to rebuild Greeting objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Greeting> CREATOR = new Parcelable.Creator<Greeting>() {
		public Greeting createFromParcel(Parcel in) {
			return new Greeting(in);
		}

		public Greeting[] newArray(int size) {
			return new Greeting[size];
		}
	};
    
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mId);
		dest.writeString(this.mName);
		dest.writeString(this.mDescription);
		dest.writeString(this.mCatalog);
		dest.writeString(this.mDuration);
		dest.writeString(this.mDate);
		dest.writeString(this.mDateModified);
		// The flag travels as the text "true" or "false", not as a primitive.
		dest.writeString(String.valueOf(this.mSystem));				
	}

    private void readFromParcel(Parcel in) {
    	setmId(in.readString());
    	setmName(in.readString());
    	setmDescription(in.readString());
    	setCatalog(in.readString());
    	setDuration(in.readString());
    	setDate(in.readString());
    	setDateModified(in.readString());
    	// Boolean.valueOf gives true only for "true", ignoring case; null or any other text gives
    	// false.
    	setIsSystem(Boolean.valueOf(in.readString()));
    }	
	
}
