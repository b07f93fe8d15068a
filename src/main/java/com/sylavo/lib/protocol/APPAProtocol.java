/*
 * Builds request frames for an APPA meter and decodes its replies. Serial bytes are appended with
 * pushDataToReceivingBuffer, then analyzeReceivingBuffer finds each frame and checks it. If
 * setWaitingForResponse(true) was called, it stores the frame's contents as model information,
 * main and sub readings, harmonic amplitudes or EEPROM bytes. EEPROM bytes go into a ring buffer
 * that createEEPROMBuffer must allocate first, and the pop methods drain it as raw bytes, integers
 * or five-byte readings. getTHD and getHarmonics derive ratios from the last harmonics reply.
 */
package com.sylavo.lib.protocol;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * APPA protocol definition<br>
 * analyst the response data<br>
 *
 */
public class APPAProtocol {
	
    /**
     * Status codes; analyzeReceivingBuffer returns one of them and keeps it in
     * mCommunicationStatus, and reset puts it back to STATUS_IDEAL.
     */
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_RECEIVING = 2;
    public static final int STATUS_WRONG_START_CODE = 3;
    public static final int STATUS_WRONG_DATA_LENGTH = 4;
    public static final int STATUS_WRONG_CONTROL_CODE = 5;
    public static final int STATUS_GET_EXTRA_DATA = 6;
    public static final int STATUS_IDEAL = -1;
    
    private static final String TAG = APPAProtocol.class.getSimpleName();

    /**
     * These two objects are updated in place by every reading reply, so a caller holding one sees
     * later values without asking again.
     */
    private ReadingInfo mMainReading;
    private ReadingInfo mSubReading;

    /**
     * A frame is two start codes, the control code at index 2, a parameter-length byte at index 3,
     * that many parameter bytes from index 4, a checksum over every earlier byte, then two more
     * bytes counted by APPACMD_0D0A_LENGTH. Its full length is therefore
     * APPACMD_MIN_COMMAND_LENGTH plus the parameter count. Requests built here end at the
     * checksum.
     */
    private static final byte APPACMD_START_CODE = 0x55;
    /**
     * Size of one stored reading record as decoded by popEEPROMBuffer().
     */
    private static final int APPACMD_READING_FORMAT_LENGTH = 5;
    private static final int APPACMD_MIN_COMMAND_LENGTH = 7;
    private static final int APPACMD_CONTROL_CODE_INDEX = 2;
    private static final int APPACMD_PARAMETER_LENGTH_INDEX = 3;
    private static final int APPACMD_PARAMETER_INDEX = 4;
    private static final int APPACMD_0D0A_LENGTH = 2;
    private static final int RECEIVING_BUFFER_LENGTH = 512; //Larger than any protocol response

    public static final int APPACMD_CONTROL_CODE_INFORMATION = 0x00;
    public static final int APPACMD_CONTROL_CODE_READING = 0x01;
    public static final int APPACMD_CONTROL_CODE_CALIBRATION = 0x10;
    public static final int APPACMD_CONTROL_CODE_READ_EEPROM = 0x1A;
    public static final int APPACMD_CONTROL_CODE_HARMONICS = 0x1B;
    public static final int APPACMD_CONTROL_CODE_HARMONICS_ERROR = 0x70;

    /**
     * Number of 16-bit amplitudes in a harmonics reply; getTHD and getHarmonics treat index 0 as
     * the fundamental.
     */
    public static final int MAX_HORMANICS_ORDER = 25;
    
    public static final int MODELID_APPA_150 = 1;
    public static final int MODELID_APPA_150B = 2;
    public static final int MODELID_APPA_208 = 3;
    public static final int MODELID_APPA_208B = 4;
    public static final int MODELID_APPA_506 = 5;
    public static final int MODELID_APPA_506B = 6;
    public static final int MODELID_APPA_506B_WRONG_CODE = 0x600;

    private static final byte[] APPACMD_READ_INFORMATION = {APPACMD_START_CODE, APPACMD_START_CODE, (byte)APPACMD_CONTROL_CODE_INFORMATION, 0x00, (byte)0xAA};
    private static final byte[] APPACMD_READ_READING = {APPACMD_START_CODE, APPACMD_START_CODE, (byte)APPACMD_CONTROL_CODE_READING, 0x00, (byte)0xAB};
    /**
     * Template only: index, address, length and checksum are zero until createEEPROMCMD fills a
     * copy.
     */
    private static final byte[] APPACMD_READ_EEPROM = {APPACMD_START_CODE, APPACMD_START_CODE, (byte)APPACMD_CONTROL_CODE_READ_EEPROM, 0x04, 0x00,0x00,0x00,0x00, 0x00};
    private static final byte[] APPACMD_READ_HARMONICS = {APPACMD_START_CODE, APPACMD_START_CODE, (byte)APPACMD_CONTROL_CODE_HARMONICS, 0x00, (byte)0xC5};

    private int mFunctionIndex;
    /**
     * Control code of the last frame decoded while a response was awaited, as a signed byte value;
     * -1 after reset means none yet.
     */
    private int mLastControlCode;
    private String mStrModelName;
    private int mModelID;
    private String mStrSerialNumber;
    private String mStrFirmwareRevision;
    /**
     * Raw range byte from the last reading reply, sign-extended from a byte.
     */
    private int mRangeIndex;

    private int mCommunicationStatus = STATUS_IDEAL;

    private byte[] mReceivingBuffer; //receiving buffer, size is 512
    private byte[] mEEPROMBuffer; // EEPROM data buffer
    private int mEEPROMPtr; //EEPROM data buffer ptr
    private int mEEPROMEnd; //EEPROM data buffer end position

    /**
     * Amplitudes from the last harmonics reply; null before any such reply and after a harmonics
     * error reply, which getTHD and getHarmonics report as -1 and null.
     */
    private int[] mHarmonis;
    private int mBufferPtr; //receiving buffer ptr
    
    /**
     * Frames are decoded only while this is true; analyzeReceivingBuffer clears it after the first
     * decoded frame, so later frames count as extra data until it is set again.
     */
    private boolean mWaitingForResponse; //flag to check the response or extra data
    /**
     * APPA protocol Construction,<br>
     * init all the class variables
     */
    public APPAProtocol() {
        mReceivingBuffer = new byte[RECEIVING_BUFFER_LENGTH];
        mMainReading = new ReadingInfo();
        mSubReading = new ReadingInfo();
        // The EEPROM buffer and harmonics stay null until createEEPROMBuffer or a harmonics reply;
        // reset sets the remaining fields.
        mEEPROMBuffer = null;
        mEEPROMPtr = 0;
        mEEPROMEnd = 0;
        mHarmonis = null;
        reset();
    }

    /**
     *
     * Get Read Information Command <br>
     */
    public static final byte[] getReadInformationCMD() {
        // Every call returns the same static array instance rather than a copy, as do the two
        // getters below.
        return APPACMD_READ_INFORMATION;
    }

    /**
     *
     * Get Read Reading Command <br>
     */
    public static final byte[] getReadReadingCMD() {
        return APPACMD_READ_READING;
    }

    /**
     *
     * Get Read Harmonics Command
     */
    public static final byte[] getReadHarmonicsCMD() {
        return APPACMD_READ_HARMONICS;
    }

    /**
     *
     * Get Read EEPROM Command
     */
    static final byte[] createEEPROMCMD(byte index, int address, byte length) {
        // A copy, so an earlier command keeps its own address and checksum.
        byte[] cmd = APPACMD_READ_EEPROM.clone();
        cmd[4] = index;
        // Only the low 16 bits of address are sent, low byte first.
        cmd[5] = (byte)(address & 0xFF);
        cmd[6] = (byte)((address >> 8) & 0xFF);
        cmd[7] = length;
        // Example: createEEPROMCMD((byte)0, 1280, (byte)64) gives 55 55 1A 04 00 00 05 40 0D,
        // where 0x0D is the low byte of 85+85+26+4+0+0+5+64 = 269.
        cmd[8] = calculateChecksum(cmd, 8);

        return cmd;
    }

    /**
     * Calculate the check cum<br>
     *
     *
     * @param buf the command data
     * @param length the checksum data length
     * @return  check sum value
     *
     */
    public static byte calculateChecksum(byte[] buf, int length) {
        // Bytes are summed as signed values, but the low 8 bits still equal the unsigned sum
        // modulo 256; e.g. 0x55 + 0x55 + 0x01 gives 0xAB.
        int checkSum = 0;
        for (int i = 0; i < length; i++) {
            checkSum += buf[i];
        }
        return (byte)(checkSum & 0xFF);
    }

    /**
     *
     * Reset all the local variable
     *
     */
    public void reset() {
        // Clears framing state, identification and the EEPROM ring positions, which discards
        // unread EEPROM bytes; the readings, the harmonics and the EEPROM array itself are kept.
        mBufferPtr = 0;
        mCommunicationStatus = STATUS_IDEAL;
        mLastControlCode = -1;
        mStrModelName  = "";
        mModelID = 0;
        mStrSerialNumber  = "";
        mStrFirmwareRevision  = "";
        mFunctionIndex = 0;
        mRangeIndex = 0;
        mEEPROMPtr = 0;
        mEEPROMEnd = 0;
        mWaitingForResponse = false;
    }

    /**
     *
     * Get last control code<br>
     *
     *
     * @return int
     *
     */
    public int getLastControlCode() {
        return mLastControlCode;
    }


    /**
     * get the meter model name from the device response
     * @return meter model name
     */
    public final String getModelName() {
        return mStrModelName;
    }

    /**
     * get the meter serial number from the device response
     * @return String the meter serial number
     */
    public final String getSerialNumber() {
        return mStrSerialNumber;
    }

    /**
     * get the Firmware Revision from the device response
     * @return String the Firmware Version
     */
    public final String getFirmwareRevision() {
        return mStrFirmwareRevision;
    }

    /**
     * get the Model Id from the device response
     * @return int the Model Id
     */
    public final int getModelID() {
        return mModelID;
    }

    /**
     * Set the device working function <br>
     *
     * @param function the device function   <br>
     *  
     *
     */
    public void setFunctionIndex(byte function) {
        // Only the low 7 bits select the function, so bytebuf is never negative; an index past
        // ReadingInfo.APPACMD_FUNCTION_RESOURCE falls back to 0. For example, 0x85 becomes 5 when
        // that table has more than five entries.
        byte bytebuf = (byte)(function & 0x7F);
        if (bytebuf >= ReadingInfo.APPACMD_FUNCTION_RESOURCE.length)
            bytebuf = 0;
        mFunctionIndex = bytebuf;
        // Both displays always share one function index.
        mMainReading.setFunctionIndex(mFunctionIndex);
        mSubReading.setFunctionIndex(mFunctionIndex);
    }

    /**
     * Get the device range <br>
     *
     * @return int
     *
     */
    public int getRange() {
        return mRangeIndex;
    }

    /**
     * Get the main display data <br>
     *
     * @return  ReadingInfo
     *
     */
    public ReadingInfo getMainReadingInfo() {
        return mMainReading;
    }

    /**
     * Get the sub display data<br>
     *
     * @return  ReadingInfo
     *
     */
    public ReadingInfo getSubReadingInfo() {
        return mSubReading;
    }

    public boolean isWaitingForResponse() {
        return mWaitingForResponse;
    }

    public void setWaitingForResponse(boolean value) {
        mWaitingForResponse = value;
    }

    /**
     * Push data into the analysis buffer<br>
     *
     * @param  data the serial port receive data
     *
     */
    public void pushDataToReceivingBuffer(byte[] data) {
        // On overflow both the buffered bytes and this chunk are dropped, so parsing restarts with
        // the next chunk.
        if (data.length + mBufferPtr > RECEIVING_BUFFER_LENGTH) { //should NOT happen
            Log.e(TAG, "Receiving Buffer overflow."); 
            mBufferPtr = 0; //clear buffer!!!
        } else {
            System.arraycopy(data, 0, mReceivingBuffer, mBufferPtr, data.length);
            mBufferPtr += data.length;
        }
    }

    /**
     * resolve analyze the buffer data,<br>
     * get the measuring date
     *
     * @see  setFunctionIndex(byte function)
     *
     * @return int
     *
     */
    public int analyzeReceivingBuffer() {

        // A reply decoded in this call is reported even when part of a frame or noise follows it.
        boolean bReplyReceived = false;
        // Each pass decodes at most one frame and removes it, looping until the buffer is empty or
        // holds only part of a frame.
        while (true) {
            // Seven bytes is the smallest complete frame (no parameters), so fewer cannot be
            // parsed yet.
            if (mBufferPtr < APPACMD_MIN_COMMAND_LENGTH) {
            	mCommunicationStatus = bReplyReceived ? STATUS_RECEIVED : STATUS_RECEIVING;
                return mCommunicationStatus;
            }

            boolean isStartCodeFound = false;
            int i = 0;
            // Scans for two consecutive start codes; the shift below discards whatever precedes
            // them. E.g. a buffer starting 00 55 55 gives i = 1, and the frame moves to index 0.
            while (i < mBufferPtr-1) {
                if ((mReceivingBuffer[i] == APPACMD_START_CODE) && (mReceivingBuffer[i+1] == APPACMD_START_CODE)) {
                    isStartCodeFound = true;
                    break;
                }
                i++;
            }

            if (!isStartCodeFound) {
                // With no start pair anywhere, the whole buffer is thrown away.
                mBufferPtr = 0;
                Log.e(TAG, "Wrong Start Code.");
                mCommunicationStatus = bReplyReceived ? STATUS_RECEIVED : STATUS_WRONG_START_CODE;
                return mCommunicationStatus;
            } else if (i != 0) {
                System.arraycopy(mReceivingBuffer, i, mReceivingBuffer, 0, mBufferPtr - i);
                mBufferPtr = mBufferPtr - i;
            }

            // The length byte is unsigned.
            int iCommandLength = APPACMD_MIN_COMMAND_LENGTH + (mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX] & 0xFF);
            // Example: a parameter length of 12 gives a 19-byte frame whose checksum sits at index
            // 16 and covers bytes 0 to 15; until 19 bytes are buffered the call returns and waits
            // for more.
            if (mBufferPtr < iCommandLength) {
            	mCommunicationStatus = bReplyReceived ? STATUS_RECEIVED : STATUS_RECEIVING;
                return mCommunicationStatus; //Continue Receiving
            } else {
                //check sum verification, a mismatch is only logged
                if (calculateChecksum(mReceivingBuffer, iCommandLength - 1 - APPACMD_0D0A_LENGTH) !=
                        mReceivingBuffer[iCommandLength - 1 - APPACMD_0D0A_LENGTH]) {
                    Log.e(TAG, "Wrong Checksum: " + Integer.toHexString(calculateChecksum(mReceivingBuffer, iCommandLength - 1 - APPACMD_0D0A_LENGTH)) + Integer.toHexString(mReceivingBuffer[iCommandLength - 1 - APPACMD_0D0A_LENGTH]));
                }
                // Only the first frame after setWaitingForResponse(true) is decoded; any other
                // frame is removed unread and reported as STATUS_GET_EXTRA_DATA.
                if (mWaitingForResponse) {
	                // The switch is on the signed control byte; every listed code is below 0x80,
	                // so each matches directly.
	                switch(mReceivingBuffer[APPACMD_CONTROL_CODE_INDEX]) {
		                case APPACMD_CONTROL_CODE_INFORMATION:
		                	{
		                		// Information reply: the model name comes from parameter bytes
		                		// 0-31 and the serial number from bytes 32-47, both decoded with
		                		// the platform default charset and trimmed. Model ID and firmware
		                		// revision are unsigned 16-bit little-endian values at buffer
		                		// indexes 52-53 and 54-55.
		                		mStrModelName = (new String(mReceivingBuffer, 4, 32)).trim();
		                		mStrSerialNumber = (new String(mReceivingBuffer, 36, 16)).trim();
		                		byte [] bData = {mReceivingBuffer[52], mReceivingBuffer[53], 0x00, 0x00};
		                		mModelID = byteArrayToInt(bData);
		                		bData[0] = mReceivingBuffer[54]; bData[1] = mReceivingBuffer[55];
		                		bData[2] = 0x00; bData[3] = 0x00;
		                		mStrFirmwareRevision = Integer.toString(byteArrayToInt(bData));
		                		mCommunicationStatus = STATUS_RECEIVED;
		                	}
		                    break;
		                case APPACMD_CONTROL_CODE_READING:
		                	{
		                		byte [] bData = new byte[4];
		                		// The function index from parameter byte 0 goes to both displays;
		                		// the range from byte 1 is kept signed.
		                		setFunctionIndex(mReceivingBuffer[APPACMD_PARAMETER_INDEX]);
		                		mRangeIndex = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 1];
	                            // Main value: parameter bytes 2-4 form a 24-bit little-endian
	                            // signed number, with the fourth byte copying bit 7 of the top
	                            // byte. E.g. 10 27 00 gives 10000 and FF FF FF gives -1.
	                            bData[0] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 2]; bData[1] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 3];
	                            bData[2] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 4]; bData[3] = ((bData[2] & 0x80) == 0) ? 0x00 : (byte)0xFF;
	                            mMainReading.setReading( byteArrayToInt(bData));
	                            // Bit 7 of parameter byte 6 marks overload only while the decoded
	                            // value is below 0x700000; the byte's low 7 bits give the reading
	                            // type.
	                            if (((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x80) != 0) && (mMainReading.getReading() < 0x700000)) {
	                                mMainReading.setReadingOL();
	                            }
	                            // Parameter byte 5 packs the unit index in bits 3-7 and the scale
	                            // in bits 0-2; e.g. 0x2B gives unit 5 and scale 3.
	                            mMainReading.setUnitIndex((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 5] >> 3) & 0x1F);
	                            mMainReading.setScale(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 5] & 0x07);
	                            mMainReading.setReadingType(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x7F);
	
	                            // The sub display uses the same layout at parameter bytes 7-11.
	                            bData[0] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 7]; bData[1] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 8];
	                            bData[2] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 9]; bData[3] = ((bData[2] & 0x80) == 0) ? 0x00 : (byte)0xFF;
	                            mSubReading.setReading(byteArrayToInt(bData));
	
	                            if (((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 11] & 0x80) != 0) && (mSubReading.getReading() < 0x700000)) {
	                                mSubReading.setReadingOL();
	                            }
	                            mSubReading.setUnitIndex((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 10] >> 3) & 0x1F);
	                            mSubReading.setScale(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 10] & 0x07);
	                            mSubReading.setReadingType(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 11] & 0x7F);
		                		mCommunicationStatus = STATUS_RECEIVED;
		                	}
	                        break;
		                case APPACMD_CONTROL_CODE_READ_EEPROM:
	                        // EEPROM reply: every parameter byte is appended to the EEPROM ring
	                        // buffer, which must already exist because it starts null.
	                        pushEEPROMBuffer(mReceivingBuffer, APPACMD_PARAMETER_INDEX, mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX] & 0xFF);
		                	mCommunicationStatus = STATUS_RECEIVED;
	                        break;
		                case APPACMD_CONTROL_CODE_HARMONICS:
		                	{
		                		// The array is allocated once and then reused for later replies.
		                		if ((mHarmonis == null) || (mHarmonis.length != MAX_HORMANICS_ORDER)) {
		                			mHarmonis = new int[MAX_HORMANICS_ORDER];
		                		}
		                		i = 0;
		                		int j = 0;
		                		// Reads 25 unsigned 16-bit little-endian amplitudes from parameter
		                		// bytes 0-49, reusing i as the element index.
		                		while(i < mHarmonis.length) {
		                			byte [] bData = {mReceivingBuffer[j + APPACMD_PARAMETER_INDEX], mReceivingBuffer[j + APPACMD_PARAMETER_INDEX + 1], 0x00, 0x00};
		                			mHarmonis[i] = byteArrayToInt(bData);
		                			i++;
		                			j += 2;
		                		}
		                		mCommunicationStatus = STATUS_RECEIVED;		                	    
		                	}
		                	break;
		                case APPACMD_CONTROL_CODE_HARMONICS_ERROR:
		                	if (mHarmonis != null) {
		                		mHarmonis = null;
		                	}
		                	mCommunicationStatus = STATUS_RECEIVED;
		                	break;
		                // Unknown codes still clear the waiting flag and update mLastControlCode
		                // below.
		                default:
		                	Log.e(TAG, "Wrong Control Code.");
		                	mCommunicationStatus = STATUS_WRONG_CONTROL_CODE;
		                	break;
	                }
		            mLastControlCode = mReceivingBuffer[APPACMD_CONTROL_CODE_INDEX];
		            mWaitingForResponse = false;
                }
                else {
                	Log.e(TAG, "Get extra data!!!!");
                	mCommunicationStatus = STATUS_GET_EXTRA_DATA;
                }
                //Remove all the process data from input buffer
                if (mBufferPtr > iCommandLength) {
                    System.arraycopy(mReceivingBuffer, iCommandLength, mReceivingBuffer, 0, mBufferPtr - iCommandLength);
                }
                mBufferPtr = mBufferPtr - iCommandLength;
                bReplyReceived = bReplyReceived || (mCommunicationStatus == STATUS_RECEIVED);
                // When bytes remain, the loop runs again, so a second frame in the same chunk is
                // handled in this call.
                if (mBufferPtr == 0) {
                	return mCommunicationStatus; //No more data, return!!!
                }
            } //else 
        } //while(1)
    }

    

    /**
     *
     * calculate the THD from the received harmonics   <br>
     *
     *
     * @return float THD
     *
     */
    public float getTHD() {
    	// THD is the square root of the summed squares of orders 2 to 25, divided by the
    	// fundamental; e.g. a fundamental of 1000 with one harmonic of 100 gives 0.1. Results
    	// above 1 are reported as 0.99, and -1 means no harmonics are stored.
    	float thd = -1.0f;
    	if (mHarmonis == null) 
    		return thd;
    	
    	long sum = 0; // squares of 16-bit amplitudes overflow an int
    	for(int i = 1; i < mHarmonis.length; i++) {
    		sum += (long)mHarmonis[i] * mHarmonis[i];
    	}
    	thd = (float)(Math.sqrt(sum)/(float)mHarmonis[0]);
    	if (thd > 1.0f) {
    		thd = 0.99f;
    	}
    	
    	return thd;
    }

    /**
     *
     * calculate the harmonics relative to the fundamental   <br>
     *
     *
     * @return float[] Harmonic ratios, the first data is the fundamental.
     *
     */
    public float [] getHarmonics() {
    	// Divides each amplitude by index 0, so 1000, 100, 50 become 1.0, 0.1, 0.05; returns null
    	// when no harmonics are stored.
    	float [] harmonics = null;
    	
    	if (mHarmonis == null) 
    		return harmonics;
    	
    	if (mHarmonis != null) {
    		harmonics = new float[mHarmonis.length];
    		for (int i = 0; i < mHarmonis.length; i++) {
    			harmonics[i] = mHarmonis[i] / (float)mHarmonis[0];
    		}
    	}
    	return harmonics;
    }
    
    /**
     *
     * create EEPROM reading buffer <br>
     *
     *
     * @param bufferSize - the buffer size want to be created.
     *
     */
    public void createEEPROMBuffer(int bufferSize) {
    	// Allocates one slot more than asked (128 becomes 129) and keeps an existing array of that
    	// size. Both positions restart at 0, which discards unread bytes.
    	++bufferSize;
        if (mEEPROMBuffer == null || (mEEPROMBuffer != null && mEEPROMBuffer.length != bufferSize)) {
            mEEPROMBuffer = new byte[bufferSize];
        }
        mEEPROMPtr = 0;
        mEEPROMEnd = 0;
    }

    
	/**
     *
     * get the EEPROM buffer length <br>
     *
     * @return buffer length
     *
     */
    private int getEEPROMBufferLength() {
    	// Counts unread bytes from the read position mEEPROMPtr to the write position mEEPROMEnd,
    	// wrapping at the array end. E.g. length 129, read 120, write 10 gives 19; equal positions
    	// mean empty.
    	if (mEEPROMEnd < mEEPROMPtr) {
    		return mEEPROMBuffer.length - mEEPROMPtr + mEEPROMEnd;
    	}
    	return (mEEPROMEnd - mEEPROMPtr);
    }
    
    /**
     *
     * push the reading data into EEPROM bufferby serial port, the buffer must has enough length to push  <br>
     *
     * @param buf - data buffer.
     * @param dataIndex - the index of buf array.
     * @param length - the length should be pushed into buffer.
     *
     * @return true-push successful, false-push failed
     *
     */
    private boolean pushEEPROMBuffer(byte[] buf, int dataIndex, int length) {
        // Rejects a slice that would run past the source array.
        if ((dataIndex + length) > buf.length) {
            Log.e(TAG, "length is more than the total length of Buffer:" + Integer.toString(length));
            return false;
        }
        
        // Refuses the block when the free slots (array length minus unread bytes) cannot hold it;
        // e.g. a 129-slot ring with 70 unread bytes has 59 free and refuses a 64-byte block.
        if ((mEEPROMBuffer.length - getEEPROMBufferLength()) < length) {
        	Log.e(TAG, "There is no enough room of EEPROM buffer, buffer size:" + Integer.toString(mEEPROMBuffer.length - getEEPROMBufferLength()) + "Data length: " + Integer.toString(length));
        	return false;
        }
        
        for (int i = dataIndex; i < dataIndex + length; i++) {
        	if (mEEPROMPtr == mEEPROMEnd + 1) {
        		Log.e(TAG, "Buffer is full, mEEPROMPtr:" + Integer.toString(mEEPROMPtr) + ", mEEPROMEnd: " + Integer.toString(mEEPROMEnd));
        		return false;
        	}
            // Writes at mEEPROMEnd and wraps that position to 0 at the array end.
            mEEPROMBuffer[mEEPROMEnd++] = buf[i];
            if (mEEPROMEnd == mEEPROMBuffer.length) {
                mEEPROMEnd = 0;
            }
            // An unread count above 70 is only logged; copying goes on.
            if (getEEPROMBufferLength() > 70) {
            	Log.e(TAG, "data is too long: " + Integer.toString(getEEPROMBufferLength()));
            }
        }
        Log.d(TAG, "Buffer Length: " + Integer.toString(getEEPROMBufferLength()));
        return true;
    }

    /**
     *
     * get the EEPROM buffer data   <br>
     *
     * @param length - the length to get from EEPROM buffer
     *
     * @return byte array.
     *
     */
    public byte [] popEEPROMBuffer(int length) {
    	byte [] buf = null;
    	// Returns null without consuming anything when fewer than length bytes are unread;
    	// otherwise copies from the read position, wrapping at the end. A length of 0 gives an
    	// empty array.
    	if ((getEEPROMBufferLength() < length)) {
    		return buf;
    	}
    	buf = new byte[length];
    	for (int i = 0; i < length; i++) {
    		buf[i] = this.mEEPROMBuffer[this.mEEPROMPtr++];
    		if (mEEPROMPtr == mEEPROMBuffer.length) {
    			mEEPROMPtr =0;
    		}
    	}
    	return buf;
    }

    /**
     * Pops 1 to 4 bytes as a little-endian signed integer, filling missing high bytes from bit 7
     * of the highest popped byte; e.g. 34 12 gives 4660 and a lone FF gives -1. Other lengths
     * return null without consuming anything.
     */
    public Integer popEEPROMBuffer_Integer(int length) {
        if ((length > 4) || (length < 1)) {
        	return null;
        }
        
        byte [] bytebuf = this.popEEPROMBuffer(length);
        if (bytebuf == null) {
        	return null;
        }
        
        byte [] buf = new byte[4];
        buf[0] = bytebuf[0];
        if (length < 2) {
        	buf[1] = ((buf[0] & 0x80) == 0) ? 0x00 : (byte)0xFF;
        }
        else {
        	buf[1] = bytebuf[1];
        }
        
        if (length < 3) {
        	buf[2] = ((buf[1] & 0x80) == 0) ? 0x00 : (byte)0xFF;
        }
        else {
        	buf[2] = bytebuf[2];
        }
        
        if (length < 4) {
        	buf[3] = ((buf[2] & 0x80) == 0) ? 0x00 : (byte)0xFF;
        }
        else {
        	buf[3] = bytebuf[3];
        }
        
        return byteArrayToInt(buf);
    }
    
    /**
     *
     * get two bytes from the EEPROM buffer in reversed byte order   <br>
     *
     * @return uint16
     *
     */
    public Integer popEEPROMBuffer_uint16_Reverse() {
        // Pops two bytes as an unsigned big-endian value, e.g. 01 02 gives 258; returns null when
        // fewer than two bytes are unread.
        byte [] bytebuf = popEEPROMBuffer(2);
        if (bytebuf == null)
        	return null;
    	
        byte [] buf = new byte[4];
        buf[0] = bytebuf[1];
        buf[1] = bytebuf[0];
        buf[2] = 0x00;
        buf[3] = 0x00;        
        
        return byteArrayToInt(buf);
    }
    
    /**
     *
     * get a reading from the EEPROM buffer data   <br>
     *
     * @return ReadingInfo
     *
     */
    public ReadingInfo popEEPROMBuffer() {
    	// Decodes one five-byte record: bytes 0-2 are the signed 24-bit value and byte 3 packs
    	// unit and scale as in a live reading. Byte 4 holds the overload bit and, in its low 7
    	// bits, the function index rather than a reading type. Returns null without consuming
    	// anything when fewer than five bytes are unread.
    	byte [] buf = popEEPROMBuffer(APPACMD_READING_FORMAT_LENGTH);
    	if (buf == null)
    		return null;
    	
    	ReadingInfo r = new ReadingInfo();
    	
    	byte [] bData = new byte[4];
        bData[0] = buf[0]; bData[1] = buf[1];
        bData[2] = buf[2]; bData[3] = ((bData[2] & 0x80) == 0) ? 0x00 : (byte)0xFF;
        r.setReading( byteArrayToInt(bData));
        if (((buf[4] & 0x80) != 0) && (r.getReading() < 0x700000)) {
        	r.setReadingOL();
        }
        r.setUnitIndex((buf[3] >> 3) & 0x1F);
        r.setScale(buf[3] & 0x07);
        r.setFunctionIndex(buf[4] & 0x7F);
    	
    	return r;
    }

    /**
     *
     * change the byte array to integer   <br>
     *
     * @param bData - 4 byte array, little endian
     *
     * @return int
     *
     */
    private int byteArrayToInt(byte bData[]) {
        // Reads the first four bytes as a little-endian int; every caller here passes a four-byte
        // array.
        return ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
}
