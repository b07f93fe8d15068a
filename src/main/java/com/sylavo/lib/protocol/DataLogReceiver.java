/*
 * Picks a model-specific data-log receiver and keeps the logging rate, which each new EEPROM read
 * resets to 1 until a header supplies it.
 */
package com.sylavo.lib.protocol;

public abstract class DataLogReceiver extends ReadingReceiver {

	private int mDataLogRate;

	public DataLogReceiver(APPAProtocol protocol) {
		super(protocol);

	}

	/**
	 * Returns null for any model ID other than the two 506B codes and the 150B.
	 */
	public static DataLogReceiver newInstance(APPAProtocol protocol) {
		DataLogReceiver receiver = null;

		switch (protocol.getModelID()) {
		case APPAProtocol.MODELID_APPA_506B:
		case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
			receiver = new DataLogReceiver_506B(protocol);
			break;
		case APPAProtocol.MODELID_APPA_150B:
			receiver = new DataLogReceiver_150B(protocol);
			break;
		}

		return receiver;
	}

	@Override
	public void prepareReceiveEEPROM() {
		super.prepareReceiveEEPROM();
		
		mDataLogRate = 1;
	}
	
	public int getDataLogRate() {
		return mDataLogRate;
	}
	
	/**
	 * Values below 1, such as 0 or -5, are stored as 1.
	 */
	public void setDataLogRate(int dataLogRate) {
		if (dataLogRate < 1) {
			dataLogRate = 1;
		}
		
		mDataLogRate = dataLogRate;
	}
}
