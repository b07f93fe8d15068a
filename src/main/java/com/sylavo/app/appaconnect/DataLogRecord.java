/*
 * Holds a count, a recording rate and an array of readings, and carries them between Android
 * components as a Parcelable. The fields are written and read back in one fixed order: amount,
 * rate, then the typed reading array.
 */
package com.sylavo.app.appaconnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylavo.lib.protocol.ReadingInfo;

public class DataLogRecord implements Parcelable {

    private int mAmount;
    private int mRecordingRate;
    private ReadingInfo[] mReading;

    public DataLogRecord() {
    }

    /**
     * The array holds new ReadingInfo objects built from the caller's, not the caller's own
     * objects. A null array throws at readings.length.
     */
    public DataLogRecord(int amount, int rate, ReadingInfo[] readings) {
        mAmount = amount;
        mRecordingRate = rate;
        mReading = new ReadingInfo[readings.length];
        for (int i = 0; i < mReading.length; i++) {
            mReading[i] = new ReadingInfo(readings[i]);
        }
    }

    /**
     * This must read in exactly the order writeToParcel writes, or the values land in the wrong
     * fields.
     */
    public DataLogRecord(Parcel source) {
        mAmount = source.readInt();
        mRecordingRate = source.readInt();
        mReading = source.createTypedArray(ReadingInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mAmount);
        parcel.writeInt(mRecordingRate);
        parcel.writeTypedArray(mReading, 0);
    }

    public static final Parcelable.Creator<DataLogRecord> CREATOR = new Parcelable.Creator<DataLogRecord>() {
        @Override
        public DataLogRecord createFromParcel(Parcel in) {
            return new DataLogRecord(in);
        }

        @Override
        public DataLogRecord[] newArray(int size) {
            return new DataLogRecord[size];
        }
    };
}
