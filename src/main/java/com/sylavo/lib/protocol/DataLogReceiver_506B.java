/*
 * Reads a meter's data log across four EEPROMs with the same alternation of request and reply. A
 * 4-byte header at address 0x0A comes first, then blocks from 0x1000 onward. getProtocolCMD
 * returns null once the transmission is complete.
 */
package com.sylavo.lib.protocol;

public class DataLogReceiver_506B extends DataLogReceiver {
	
	private static final int START_ADDRESS_EEPROM = 0x1000;
	private static final byte EEPROM_AMOUNT       = 0x04;
	
	private static final byte MAX_LENGTH_ONE_COMMAND  = 0x40;
	private static final byte LAST_LENGTH_LAST_COMMAND = 0x10;
	private static final int MAX_STEPS_ONE_EEPROM = 0x030E;
	private int mEEPROMStep;

	private static final int EEPROM_BUFFER_LENGTH = 0x80;

	public DataLogReceiver_506B(APPAProtocol protocol) {
		super(protocol);
	}

	@Override
	public void prepareReceiveEEPROM() {
		super.prepareReceiveEEPROM();
		
		mEEPROMIndex = 0;
		// Minus one marks the header phase; it repeats until both header values parse.
		mEEPROMStep  = -1;

		mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
	}

	@Override
	public byte[] getProtocolCMD() {

		byte[] cmd = null;

		if (mEEPROMStep == -1) {

			mEEPROMIndex   = 0;
			mEEPROMAddress = 0x0A;
			mReceivingLength = 4;
			
			cmd = APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
		} else {
			if (isTransmissionCompleted() == false) {
				if ((mEEPROMIndex < EEPROM_AMOUNT) && (mEEPROMStep < MAX_STEPS_ONE_EEPROM)) {

					// For example, step 3 gives 0x1000 + 3 * 0x40 = 0x10C0.
					mEEPROMAddress = START_ADDRESS_EEPROM + (mEEPROMStep * MAX_LENGTH_ONE_COMMAND);

					mReceivingLength = (mEEPROMStep == (MAX_STEPS_ONE_EEPROM - 1)) ? LAST_LENGTH_LAST_COMMAND
							: MAX_LENGTH_ONE_COMMAND;

					startReceiveEEPROM();
					cmd = APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);

				} else {
					stopReceiveEEPROM();
				}
			}
		}

		return cmd;
	}

	@Override
	public void processEEPROMBuffer() {

		if (mEEPROMStep == -1) {
			// Unlike the 150B header, rate precedes amount here, each as a byte-reversed 16-bit
			// value.
			Integer rate = mProtocol.popEEPROMBuffer_uint16_Reverse();
			Integer amount = mProtocol.popEEPROMBuffer_uint16_Reverse();
			if ((rate != null) && (amount != null)) {

				// Data logging rate and reading amount come from the first 4 bytes.
				setDataLogRate(rate);
				setReadingAmount(amount);
				mEEPROMStep = 0;
			}
		} else {
			popReadingFromBuffer();

			if (isTransmissionCompleted()) {
				stopReceiveEEPROM();
				
			} else {

				mEEPROMStep++;

				// After step 0x30D the next EEPROM index restarts at step 0, and reading stops
				// once the fourth index has finished.
				boolean isFinishedOneEEPROM = (mEEPROMStep == MAX_STEPS_ONE_EEPROM);
				if (isFinishedOneEEPROM) {
					mEEPROMIndex++;
					mEEPROMStep = 0;

					boolean isExceedMaxEEPROMIndex = (mEEPROMIndex == EEPROM_AMOUNT);
					if (isExceedMaxEEPROMIndex) {
						stopReceiveEEPROM();
					}
				}
			}
		}
	}

}
