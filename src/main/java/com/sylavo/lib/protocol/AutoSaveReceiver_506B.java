/*
 * Reads the auto-saved data of a 506B spread over two EEPROMs. prepareReceiveEEPROM resets the
 * state and a 129-slot ring; a first request then fetches a two-byte count, followed by 40 block
 * requests per EEPROM. The caller alternates getProtocolCMD, sending and analysing the reply, and
 * processEEPROMBuffer, which advances step and EEPROM index.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_506B extends AutoSaveReceiver {

    private static final int MAX_STEPS_ONE_EEPROM = 40;
    private static final int START_ADDRESS_EEPROM = 1280;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 4;
    private static final byte EEPROM_AMOUNT = 2;
    private static final int EEPROM_BUFFER_LENGTH = 128;

    /**
     * 0xFF marks the count phase; 0 to 39 index the next block within the current EEPROM.
     */
    private int mEEPROMStep;

    public AutoSaveReceiver_506B(APPAProtocol protocol) {
        super(protocol);
    }

    //create EEPROM buffer
    @Override
    public void prepareReceiveEEPROM() {
        super.prepareReceiveEEPROM();
        mEEPROMIndex = 0;
        mEEPROMStep = 0xFF;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    //Get Command to read EEPROM
    //If ALL the EEPROM has been read, return NULL
    @Override
    public byte[] getProtocolCMD() {
        // Count phase: two bytes at address 14 of EEPROM 0, requested again until
        // processEEPROMBuffer has popped them.
        if (mEEPROMStep == 0xFF) {
            mEEPROMIndex = 0;
            mEEPROMAddress = 14;
            mReceivingLength = 2;
            return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                // E.g. step 39 reads 4 bytes at 1280 + 39 × 64 = 3776, so each EEPROM yields 39 ×
                // 64 + 4 = 2500 bytes.
                mEEPROMAddress = START_ADDRESS_EEPROM + mEEPROMStep * MAX_LENGTH_ONE_COMMAND;
                mReceivingLength = (mEEPROMStep == MAX_STEPS_ONE_EEPROM - 1) ? LAST_LENGTH_LAST_COMMAND : MAX_LENGTH_ONE_COMMAND;
                startReceiveEEPROM();
                return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
            } else {
                stopReceiveEEPROM();
            }
        }
        return null;
    }

    //Process EEPROM Buffer data to reading
    @Override
    public void processEEPROMBuffer() {
        if (mEEPROMStep == 0xFF) {
            // Unlike the 150B, the count is read big-endian and unsigned; while the reply is
            // missing, the step stays 0xFF.
            Integer i = mProtocol.popEEPROMBuffer_uint16_Reverse();
            if (i != null) {
                setReadingAmount(i);
                mEEPROMStep = 0x00;
            }
        } else {
            popReadingFromBuffer();
            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
            } else {
                mEEPROMStep++;
                // After step 39 the reads move to the next EEPROM from step 0, and the transfer
                // ends once both are done.
                if (mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
                    mEEPROMIndex++;
                    mEEPROMStep = 0;
                    if (mEEPROMIndex == EEPROM_AMOUNT) {
                        stopReceiveEEPROM();
                    }
                }
            }
        }
    }
}
