/*
 * Carries a meter's name, address, latest reading and unit between Android components as a
 * Parcelable, with a plain getter and setter for each field.
 */
package com.sylavo.lib.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class DMMParcelable implements Parcelable {

	private String mName;
	private String mAddress;
	private String mReading;
	private String mUnit;

	public static final Parcelable.Creator<DMMParcelable> CREATOR = new Parcelable.Creator<DMMParcelable>() {
		public DMMParcelable createFromParcel(Parcel in) {
			return new DMMParcelable(in);
		}

		public DMMParcelable[] newArray(int size) {
			return new DMMParcelable[size];
		}
	};

	/**
	 * Reads the four strings in the same order writeToParcel writes them (name, address, reading,
	 * unit); changing either order alone would shift values into the wrong fields.
	 */
	public DMMParcelable(Parcel source) {
		mName = source.readString();
		mAddress = source.readString();
		mReading = source.readString();
		mUnit = source.readString();
	}
	
	/**
	 * Takes the address before the name; reading and unit stay null until their setters are
	 * called.
	 */
	public DMMParcelable(String address, String name) {
		mName = name;
		mAddress = address;
	}
	
	public DMMParcelable() {
		
	}

	/**
	 * Zero means no file descriptors are flattened into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mReading);
		dest.writeString(mUnit);
	}
	
	public String getDMMName() {
		return mName;
	}
	
	public void setDMMName(String name) {
		mName = name;
	}
	
	public String getBLEAddress() {
		return mAddress;
	}
	
	public void setBLEAddress(String address) {
		mAddress = address;
	}
	
	public String getReading () {
		return mReading;
	}
	
	public void setReading (String reading) {
		mReading = reading;
	}
	
	public String getUnit () {
		return mUnit;
	}
	
	public void setUnit (String unit) {
		mUnit = unit;
	}
}
