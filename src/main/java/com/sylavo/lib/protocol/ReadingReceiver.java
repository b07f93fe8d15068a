package com.sylavo.lib.protocol;

import java.util.ArrayList;

/**
 * Abstract class for receiving APPA reading from device
 */
public abstract class ReadingReceiver extends EEPROMReceiver {

    private static final String TAG = ReadingReceiver.class.getSimpleName();

    /**
     * mReadingAmount is the expected total for the transfer and mReadingCount is how many have
     * been taken so far.
     */
    private int mReadingAmount;
    private int mReadingCount;
    private ArrayList<ReadingInfo> mReadingList = new ArrayList<ReadingInfo>();

    /**
     * Constructor
     *
     * @param protocol APPAProtocol the protocol includes this receiver
     */
    public ReadingReceiver(APPAProtocol protocol) {
        super(protocol);
    }

    @Override
    public void prepareReceiveEEPROM() {
        this.mReadingAmount = 0;
        this.mReadingCount = 0;
        this.mReadingList.clear();
    }

    public boolean isTransmissionCompleted() {
        // An amount of 0 means no total has been set yet, so the transfer never counts as
        // complete.
        if((mReadingAmount!=0) && (mReadingAmount == mReadingCount)) {
            return true;
        }
        return false;
    }

    /**
     * @return ArrayList of ReadingInfo
     */
    public final ArrayList<ReadingInfo> getReadings() {
        // This returns the live list, which popReadingFromBuffer clears and refills.
        return mReadingList;
    }

    public int getReadingAmount() {
        return mReadingAmount;
    }

    public void setReadingAmount(int readingAmount) {
        this.mReadingAmount = readingAmount;
    }

    public int getReadingCount() {
        return mReadingCount;
    }

    /**
     * The list holds only the latest batch, while mReadingCount accumulates across calls.
     */
    public void popReadingFromBuffer() {
        mReadingList.clear();
        ReadingInfo reading;
        // The total is checked before each pop, so no reading is taken from the buffer once it is
        // reached, or before it is set.
        while(mReadingCount < mReadingAmount && (reading = mProtocol.popEEPROMBuffer()) != null) {
            mReadingList.add(reading);
            mReadingCount ++;
        }
    }
}
