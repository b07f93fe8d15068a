/*
 * Base for receivers that read device EEPROM in chunks: subclasses set the index, address and
 * length of each request and consume each reply, while a flag records whether receiving is active.
 */
package com.sylavo.lib.protocol;

public abstract class EEPROMReceiver {
	
	protected APPAProtocol mProtocol;
	
	private boolean mReceiving;

	protected byte mEEPROMIndex;
	protected int mEEPROMAddress;
	protected byte mReceivingLength;
	
	public EEPROMReceiver(APPAProtocol protocol) {
		mProtocol = protocol;
	}
	
	public void prepareReceiveEEPROM() {
		mReceiving = false;
	}
	
	public void startReceiveEEPROM() {
		mReceiving = true;
	}
	
	public void stopReceiveEEPROM() {
		mReceiving = false;
	}
	
	public boolean isReceiving() {
		return mReceiving;
	}
	
	public abstract byte[] getProtocolCMD();
	public abstract void processEEPROMBuffer();
	
}
