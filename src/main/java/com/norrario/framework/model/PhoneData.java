/*
 * Carries one phone entry, a type label, a number and an int platform marker, between Android
 * components as a Parcel. writeToParcel writes the int first, then type, then number, and
 * readFromParcel must read them back in that exact order.
 */
package com.norrario.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneData implements Parcelable {
    
    private String mType;
    private String mNumber;
    private int mPlatform;

    public PhoneData() {

    }

    public PhoneData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns the raw int set through setPlatform, with no range check.
     */
    public int getIsPlatform() {
        return mPlatform;
    }

    public void setPlatform(int isPlatform) {
        this.mPlatform = isPlatform;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    /**
     * Order must mirror writeToParcel; swapping the two strings would silently exchange type and
     * number.
     */
    private void readFromParcel(Parcel in) {
       setPlatform(in.readInt());
       setType(in.readString());
       setNumber(in.readString());

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeInt(getIsPlatform());
        dest.writeString(getType());
        dest.writeString(getNumber());        
    }
        
	/**
	 * Android uses this factory to rebuild PhoneData objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PhoneData> CREATOR = new Parcelable.Creator<PhoneData>() {
		public PhoneData createFromParcel(Parcel in) {
			return new PhoneData(in);
		}

		public PhoneData[] newArray(int size) {
			return new PhoneData[size];
		}
	};
}
