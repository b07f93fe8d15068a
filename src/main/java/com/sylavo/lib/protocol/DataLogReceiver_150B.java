/*
 * Reads a meter's data log from EEPROM in two phases, with getProtocolCMD building each request
 * and processEEPROMBuffer consuming its reply, so the two must alternate. Step -1 fetches a 4-byte
 * header; later steps fetch blocks starting at 0x1400 until the transmission completes or every
 * step of the single EEPROM has been read.
 */
package com.sylavo.lib.protocol;

public class DataLogReceiver_150B extends DataLogReceiver {
	
	private static final int START_ADDRESS_EEPROM = 0x1400;
	private static final byte EEPROM_AMOUNT = 0x01;
	
	private static final byte MAX_LENGTH_ONE_COMMAND = 0x40;
	private static final byte LAST_LENGTH_LAST_COMMAND = 0x0b;
	private static final int MAX_STEPS_ONE_EEPROM = 0x030E;
	private int mEEPROMStep;

	private static final int EEPROM_BUFFER_LENGTH = 0xC0;

	public DataLogReceiver_150B(APPAProtocol protocol) {
		super(protocol);
	}

	@Override
	public void prepareReceiveEEPROM() {
		super.prepareReceiveEEPROM();
		
		mEEPROMIndex = 0;
		// Minus one marks the header phase, which lasts until a header parses.
		mEEPROMStep  = -1;

		mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
	}

	@Override
	public byte[] getProtocolCMD() {

		byte[] cmd = null;

		if (mEEPROMStep == -1) {

			mEEPROMIndex   = 0;
			mEEPROMAddress = 0x33;
			mReceivingLength = 4;
			
			cmd = APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
		} else {
			if (isTransmissionCompleted() == false) {
				if ((mEEPROMIndex < EEPROM_AMOUNT) && (mEEPROMStep < MAX_STEPS_ONE_EEPROM)) {

					// Each step moves one block forward, e.g. step 2 gives 0x1400 + 2 * 0x40 =
					// 0x1480.
					mEEPROMAddress = START_ADDRESS_EEPROM + (mEEPROMStep * MAX_LENGTH_ONE_COMMAND);

					// Only the final step, 0x30D, asks for the shorter tail length.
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
			// The header holds the reading amount first, then the logging rate
			Integer amount = mProtocol.popEEPROMBuffer_Integer(2);
			Integer rate = mProtocol.popEEPROMBuffer_Integer(2);

			// If either value is missing the step stays -1, so the next command asks for the
			// header again.
			if ((rate != null) && (amount != null)) {
				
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

				// Reaching 0x30E steps ends the only EEPROM, so reading stops.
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
