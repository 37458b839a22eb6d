/*
 * Holds one voicemail entry built from a server JSON object and passes it between Android
 * components as a Parcelable. parse reads one object and fills optional keys with defaults. It
 * returns null if a required key is missing or has the wrong type. parseList runs parse on each
 * element of a JSON array and keeps only the entries that parsed. writeToParcel and readFromParcel
 * must keep the same field order, and the display name is built lazily into mFullname.
 */
package com.norrario.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrario.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMail implements Parcelable{

	private String mNew;
	private String mContactnumber;
	private String mContactNumberLabel;
	private String mNameDesc;
	private String mMiddlenameDesc;
	private String mLastname;
	/**
	 * Cache filled by getFullName on first use. It is not written to the parcel, so an unparceled
	 * copy rebuilds it from the name parts.
	 */
	private String mFullname;
	private String mId;
	private String mType;
	private String mDatetime;
	/**
	 * Milliseconds when set by parse, which scales the JSON seconds value by 1000.
	 */
	private long mDuration;
	private String mIdContact;
	//boolean for platform voicemail
	private int mPlatform;
	//boolean for urgent voicemail
	private String mUrgent;
	/**
	 * parse sets this to -1 when the JSON has no number_type key.
	 */
	private int mNumberType;
	
	public VoiceMail()
	{
		
	}

	public String getmNew() {
		return mNew;
	}

	public void setNew(String mNew) {
		this.mNew = mNew;
	}

	public String getContactnumber() {
		return mContactnumber;
	}

	public void setContactnumber(String mContactnumber) {
		this.mContactnumber = mContactnumber;
	}
	
	public void setNumberType(int type){
		this.mNumberType = type;
	}
	
	public int getNumberType(){
		return this.mNumberType;
	}

	public String getContactNumberLabel() {
		return mContactNumberLabel;
	}

	public void setContactNumberLabel(String mContactNumberLabel) {
		this.mContactNumberLabel = mContactNumberLabel;
	}

	/**
	 * Builds the name once and reuses it while mFullname is non-empty, so later changes to the
	 * name parts do not show here. Example: first "Ana", middle "", last "Ruiz" gives "Ana Ruiz",
	 * because an empty part is skipped along with its space.
	 */
	public String getFullName() 
	{
		if (StringUtils.isNullOrEmpty(mFullname))
		{
			mFullname = getNameDesc();
			
			if (!StringUtils.isNullOrEmpty(getMiddlenameDesc()))
			{
				mFullname += " " + getMiddlenameDesc();
			}
			
			if (!StringUtils.isNullOrEmpty(getLastname()))
			{
				mFullname += " " + getLastname();
			}
		}
		
		return mFullname;
	}

	public String getNameDesc() {
		return mNameDesc;
	}

	public void setNameDesc(String mNameDesc) {
		this.mNameDesc = mNameDesc;
	}

	public String getMiddlenameDesc() {
		return mMiddlenameDesc;
	}

	public void setMiddlenameDesc(String mMiddlenameDesc) {
		this.mMiddlenameDesc = mMiddlenameDesc;
	}

	public String getLastname() {
		return mLastname;
	}

	public void setLastname(String mLastname) {
		this.mLastname = mLastname;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public String getDatetime() {
		return mDatetime;
	}

	public void setDatetime(String mDatetime) {
		this.mDatetime = mDatetime;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}

	public String getIdContact() {
		return mIdContact;
	}

	public void setIdContact(String idContact) {
		this.mIdContact = idContact;
	}

	public int getIsPlatform() {
		return mPlatform;
	}
	
	public void setIsPlatform(int value) {
		mPlatform = value;
	}

	public String getIsUrgent() {
		return mUrgent;
	}

	public void setIsUrgent(String value) {
		mUrgent = value;
	} 

	/**
	 * Any value other than the exact string "0" counts as urgent, so "1" returns true. parse
	 * stores "0" when burgent is absent.
	 */
	public boolean IsUrgent() {
		return !"0".equals(getIsUrgent());
	} 	
	
	/**
	 * Throws JSONException when the text is not a JSON object. Once the text parses, failures
	 * inside the object give null instead.
	 */
	public static VoiceMail parse(String json) throws JSONException {
		return parse(new JSONObject(json));
	}
	
	public static VoiceMail parse(JSONObject json) {
		VoiceMail it;
		
		try {
			it = new VoiceMail();
		}
		catch (Exception e1) {
			return null;
		}
		// Keys checked with has() are optional and get defaults: empty strings for the names and
		// label, -1 for number type, 0 for duration and platform, and "0" for urgent.
		try {
			it.setNew(json.getString("bnew"));
			it.setContactnumber(json.getString("contactnumber"));

			if (json.has("contactnumberlabel")) {
				it.setContactNumberLabel(json.getString("contactnumberlabel"));
			} else {
				it.setContactNumberLabel("");
			}
			
			if (json.has("number_type")) {
				it.setNumberType(json.getInt("number_type"));
			} else {
				it.setNumberType(-1);
			}

			if (json.has("firstnamedesc")) {
				it.setNameDesc(json.getString("firstnamedesc"));
			} else {
				it.setNameDesc("");
			}

			if (json.has("middlenamedesc")) {
				it.setMiddlenameDesc(json.getString("middlenamedesc"));
			} else {
				it.setMiddlenameDesc("");
			}

			if (json.has("lastnamedesc")) {
				it.setLastname(json.getString("lastnamedesc"));
			} else {
				it.setLastname("");
			}

			// Seconds become milliseconds, e.g. 45 gives 45000.
			if (json.has("duration")) {
				int i = json.getInt("duration");
				it.setDuration(i * 1000);
			} else {
				it.setDuration(0);
			}
			
			if (json.has("bplatform")) {
				it.setIsPlatform(json.getInt("bplatform"));
			} else {
				it.setIsPlatform(0);
			}
			
			if (json.has("burgent")) {
				it.setIsUrgent(json.getString("burgent"));
			} else {
				it.setIsUrgent("0");
			}
						
			// These keys are required. A missing one makes getString throw, and the catch below
			// turns the whole entry into null.
			it.setId(json.getString("id"));
			it.setType(json.getString("type"));
			it.setDatetime(json.getString("datetime"));
			it.setIdContact(json.getString("idcontact"));
									
			return it;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns an empty list for null or empty input. If the text is not a JSON array, or an
	 * element is not an object, the JSONException is swallowed and the entries parsed before that
	 * point are returned.
	 */
	public static List<VoiceMail> parseList(String json) {
		
		List<VoiceMail> items = new ArrayList<VoiceMail>();
		boolean nullOrEmpty = StringUtils
				.isNullOrEmpty(json);
		try {
			if (!nullOrEmpty) {
				// ParseJson
				JSONArray responseJSONArray;
				responseJSONArray = new JSONArray(json);

				// read the result from the JSONArray
				int countCalls = responseJSONArray.length();
				for (int i = 0; i < countCalls; i++) {

					JSONObject inbox = responseJSONArray.getJSONObject(i);

					// Entries that fail to parse come back null and are skipped, so the list can
					// be shorter than the array.
					VoiceMail it = VoiceMail.parse(inbox);

					if (it != null) {
						items.add(it);
					}
				}
			}
		} catch (JSONException e) {

		}

		return items;
	}
	
	
	
	public VoiceMail(Parcel in)
	{
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator CREATOR =
			new Parcelable.Creator() 
			{
	
				public VoiceMail createFromParcel(Parcel in) {
					return new VoiceMail(in);
				}
	
				public VoiceMail[] newArray(int size) {
					return new VoiceMail[size];
				}
				
			};

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * This order is the parcel format. readFromParcel reads the same fields in the same sequence,
	 * so adding or moving a field means changing both methods together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
	    dest.writeString(mNew);
	    dest.writeString(mContactnumber);
	    dest.writeString(mContactNumberLabel);
	    dest.writeString(mNameDesc);
	    dest.writeString(mMiddlenameDesc);
	    dest.writeString(mLastname);
	    dest.writeString(mId);
	    dest.writeString(mType);
	    dest.writeString(mDatetime);
	    dest.writeString(mIdContact);
	    dest.writeInt(mPlatform);
	    dest.writeString(mUrgent);
	    dest.writeInt(mNumberType);
	    dest.writeLong(mDuration);
	}
	
	
	private void readFromParcel(Parcel in) 
	{
		setNew(in.readString());
		setContactnumber(in.readString());
		setContactNumberLabel(in.readString());
		setNameDesc(in.readString());
		setMiddlenameDesc(in.readString());
		setLastname(in.readString());
	    setId(in.readString());
	    setType(in.readString());
	    setDatetime(in.readString());
	    setIdContact(in.readString());
	    setIsPlatform(in.readInt());
	    setIsUrgent(in.readString());
	    setNumberType(in.readInt());
	    setDuration(in.readLong());
	}

}
