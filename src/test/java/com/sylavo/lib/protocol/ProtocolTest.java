/*
 * Drives APPAProtocol with hand-built meter answers and checks what comes out of its frame parser,
 * EEPROM ring buffer, THD math, data-log and auto-save receivers, ReadingInfo and the Parcelable
 * types. frame and readingFrame build answers in the meter's layout. answer feeds one or more
 * pushes into the protocol and returns the last status. meter primes a protocol with an
 * information answer so a receiver's newInstance can choose a memory layout by model id. run plays
 * the meter's side of an EEPROM transfer: it answers the header read, then answers each later
 * command with as many zero bytes as that command asks, and counts the steps.
 */
package com.sylavo.lib.protocol;

import android.os.Parcel;

import com.sylavo.app.appaconnect.DataLogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

/** Rules of APPAProtocol, its receivers, ReadingInfo, DMMParcelable (JOBS 27) and DataLogRecord (JOBS 29). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Layout: 55 55, control code, parameter count in one byte, parameters, checksum of the first
     * count + 4 bytes, then 0D 0A. A frame is always count + 7 bytes, e.g. 19 for a reading and 59
     * for an information answer.
     */
    static byte[] frame(int code, byte... params) {
        byte[] frame = new byte[params.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) code;
        frame[3] = (byte) params.length;
        System.arraycopy(params, 0, frame, 4, params.length);
        frame[params.length + 4] = APPAProtocol.calculateChecksum(frame, params.length + 4);
        frame[params.length + 5] = 0x0D;
        frame[params.length + 6] = 0x0A;
        return frame;
    }

    static byte[] readingFrame(int function, int value, int unit, int scale, int typeAndOverload) {
        // Twelve parameters: function, range 0, and the value as a 24-bit little-endian number.
        // Next comes one byte with the unit in its upper five bits and the scale in its lower
        // three, then the type byte with overload in bit 7, then five zero bytes. For example,
        // -1234 goes out as 2E FB FF.
        return frame(0x01, (byte) function, (byte) 0, (byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) ((unit << 3) | scale), (byte) typeAndOverload, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    static int answer(APPAProtocol protocol, byte[]... parts) {
        // The flag is set again on every call, because the first test expects a complete frame to
        // clear it.
        protocol.setWaitingForResponse(true);
        // With no parts the loop is skipped and STATUS_IDEAL comes back; otherwise only the last
        // part's status is returned.
        int status = APPAProtocol.STATUS_IDEAL;
        for (byte[] part : parts) {
            protocol.pushDataToReceivingBuffer(part);
            status = protocol.analyzeReceivingBuffer();
        }
        return status;
    }

    static APPAProtocol meter(int modelId) {
        APPAProtocol protocol = new APPAProtocol();
        // 52 zero parameters except the model id, which sits little-endian at 48 and 49;
        // meter(0x600) puts 00 at 48 and 06 at 49.
        byte[] params = new byte[52];
        params[48] = (byte) modelId;
        params[49] = (byte) (modelId >> 8);
        answer(protocol, frame(0x00, params));
        return protocol;
    }

    @Test
    public void framesSplitJoinedOrAfterNoiseAreParsedAndStrayDataIsExtra() {
        APPAProtocol protocol = new APPAProtocol();
        byte[] reading = readingFrame(2, -1234, 1, 3, 0);
        // The 19-byte frame is cut after 10 bytes, so the first push leaves the parser in
        // STATUS_RECEIVING.
        assertEquals(APPAProtocol.STATUS_RECEIVING, answer(protocol, Arrays.copyOfRange(reading, 0, 10)));
        // The rest goes in without answer, so the waiting flag is still the one set by the first
        // push.
        protocol.pushDataToReceivingBuffer(Arrays.copyOfRange(reading, 10, reading.length));
        assertEquals(APPAProtocol.STATUS_RECEIVED, protocol.analyzeReceivingBuffer());
        // -1234 comes back from its 24-bit form, so the parser is expected to extend bit 23 as the
        // sign.
        assertEquals(-1234, protocol.getMainReadingInfo().getReading());
        assertEquals(1, protocol.getLastControlCode());
        assertFalse(protocol.isWaitingForResponse());

        byte[] info = frame(0x00, new byte[52]);
        // Two noise bytes (0x13, 0), then a 59-byte information frame and a 19-byte reading frame,
        // 80 bytes in one push.
        byte[] noiseAndTwo = new byte[2 + info.length + reading.length];
        noiseAndTwo[0] = 0x13;
        System.arraycopy(info, 0, noiseAndTwo, 2, info.length);
        System.arraycopy(readingFrame(2, 5, 1, 3, 0), 0, noiseAndTwo, 2 + info.length, reading.length);
        // Only the first frame is taken. The status reports data left over, the control code is
        // the information answer's, and the trailing reading 5 is not applied yet.
        assertEquals(APPAProtocol.STATUS_GET_EXTRA_DATA, answer(protocol, noiseAndTwo));
        assertEquals(0, protocol.getLastControlCode());
        assertEquals(-1234, protocol.getMainReadingInfo().getReading());

        // Eight zero bytes carry no 55 55 start.
        assertEquals(APPAProtocol.STATUS_WRONG_START_CODE, answer(protocol, new byte[8]));
        // Bit 7 of the type byte marks overload, so the value 7 is replaced by the
        // Integer.MAX_VALUE sentinel.
        assertEquals(APPAProtocol.STATUS_RECEIVED, answer(protocol, readingFrame(2, 7, 1, 3, 0x80)));
        assertEquals(Integer.MAX_VALUE, protocol.getMainReadingInfo().getReading());

        // The count byte 0x90 must be read unsigned, as 144 parameters, so these 8 bytes are only
        // the start of a frame and the parser keeps waiting.
        byte[] longLength = {0x55, 0x55, 0x01, (byte) 0x90, 0, 0, 0, 0};
        assertEquals(APPAProtocol.STATUS_RECEIVING, answer(new APPAProtocol(), longLength));
    }

    @Test
    public void eepromRingBufferWrapsAndRefusesToPopPastItsData() {
        APPAProtocol protocol = new APPAProtocol();
        // Capacity 8 bytes.
        protocol.createEEPROMBuffer(8);
        answer(protocol, frame(0x1A, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 0x86));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, protocol.popEEPROMBuffer(4));
        // Only 5 and 0x86 are left, so a pop of 3 gives null and, as the next pop shows, consumes
        // nothing.
        assertNull(protocol.popEEPROMBuffer(3));
        // These six bytes land behind the two unread ones and wrap past the end, filling the
        // 8-byte buffer exactly.
        answer(protocol, frame(0x1A, (byte) 0xFE, (byte) 0xFF, (byte) 0x12, (byte) 0x34, (byte) 9, (byte) 9));
        // 05 86 is read little-endian as signed 16 bits: 0x8605 has its top bit set, so it becomes
        // 0xFFFF8605.
        assertEquals(Integer.valueOf(0xFFFF8605), protocol.popEEPROMBuffer_Integer(2));
        // FE FF gives 0xFFFE, which is -2.
        assertEquals(Integer.valueOf(-2), protocol.popEEPROMBuffer_Integer(2));
        // The Reverse form reads big-endian and unsigned: 12 34 gives 0x1234.
        assertEquals(Integer.valueOf(0x1234), protocol.popEEPROMBuffer_uint16_Reverse());
        // Two bytes are left, so a pop of 5 gives null, and the no-argument pop also needs more
        // than 2; neither takes the remaining 9 9.
        assertNull(protocol.popEEPROMBuffer_Integer(5));
        assertNull(protocol.popEEPROMBuffer());
        assertArrayEquals(new byte[]{9, 9}, protocol.popEEPROMBuffer(2));
    }

    @Test
    public void thdAndHarmonicsComeFromTheAmplitudesAndTheErrorClearsThem() {
        APPAProtocol protocol = new APPAProtocol();
        // -1 means no harmonics answer has arrived yet.
        assertEquals(-1f, protocol.getTHD(), 0f);
        // 25 little-endian 16-bit amplitudes: fundamental 100, second 30, third 40.
        byte[] amplitudes = new byte[50];
        amplitudes[0] = 100;
        amplitudes[2] = 30;
        amplitudes[4] = 40;
        answer(protocol, frame(0x1B, amplitudes));
        // THD is the root of the summed squares of the higher amplitudes over the fundamental:
        // sqrt(30² + 40²) / 100 = 50 / 100.
        assertEquals(0.5f, protocol.getTHD(), 0.0001f);
        // Each harmonic is scaled to the fundamental, so [0] is 1 and the third is 40 / 100.
        float[] harmonics = protocol.getHarmonics();
        assertEquals(25, harmonics.length);
        assertEquals(1f, harmonics[0], 0f);
        assertEquals(0.4f, harmonics[2], 0.0001f);

        amplitudes[2] = 120;
        answer(protocol, frame(0x1B, amplitudes));
        // sqrt(120² + 40²) / 100 is about 1.26, but the result is expected to be held at exactly
        // 0.99.
        assertEquals(0.99f, protocol.getTHD(), 0f);

        // An empty 0x70 answer, which StandInMeter sends for a harmonics request outside functions
        // 57, 59 and 61, clears the harmonics.
        answer(protocol, frame(0x70));
        assertEquals(0x70, protocol.getLastControlCode());
        assertNull(protocol.getHarmonics());
        // A command is 9 bytes with no 0D 0A: 55 55 1A, count 4, bank, address low and high,
        // length, checksum. 0x55+0x55+0x1A+4+1+0x40+0x14+0x0B = 0x128, kept to the low byte 0x28.
        // run and address read bank, address and length from bytes 4, 5–6 and 7.
        assertArrayEquals(new byte[]{0x55, 0x55, 0x1A, 4, 1, 0x40, 0x14, 0x0B, 0x28},
                APPAProtocol.createEEPROMCMD((byte) 1, 0x1440, (byte) 0x0B));
    }

    /** Steps a receiver through a memory whose header says amount, until it asks no more. */
    private static byte[] lastCommand;
    /**
     * Commands answered after the header, counted by run.
     */
    private static int steps;

    private static void run(APPAProtocol protocol, ReadingReceiver receiver, byte[] header) {
        // The tests call prepareReceiveEEPROM once before run to check the header address, so a
        // second call here is expected to start the transfer over.
        receiver.prepareReceiveEEPROM();
        byte[] command = receiver.getProtocolCMD();
        // The header command gets the given header, whatever length it asked for.
        answer(protocol, frame(0x1A, header));
        receiver.processEEPROMBuffer();
        steps = 0;
        // Null ends the transfer. Every other command gets command[7] zero bytes, so all decoded
        // readings are zeros.
        while ((command = receiver.getProtocolCMD()) != null) {
            lastCommand = command.clone();
            steps++;
            answer(protocol, frame(0x1A, new byte[command[7]]));
            receiver.processEEPROMBuffer();
        }
    }

    /**
     * Reads the little-endian address from bytes 5 and 6 of a command laid out like
     * createEEPROMCMD's.
     */
    private static int address(byte[] command) {
        return (command[5] & 0xFF) | ((command[6] & 0xFF) << 8);
    }

    @Test
    public void dataLogHeadersStepsAndCompletionPerLayout() {
        APPAProtocol small = meter(2);
        DataLogReceiver log150 = DataLogReceiver.newInstance(small);
        log150.prepareReceiveEEPROM();
        assertEquals(0x33, address(log150.getProtocolCMD()));
        // Header: amount 25 and rate 1, each 16-bit little-endian.
        run(small, log150, new byte[]{25, 0, 0, 0});
        assertEquals(25, log150.getReadingAmount());
        assertEquals(1, log150.getDataLogRate());
        // 12 readings an answer, and the 4 bytes left over start the next one.
        assertEquals(2, steps);
        assertEquals(0x1440, address(lastCommand));
        assertTrue(log150.isTransmissionCompleted());
        // getReadings is expected to hold only the last answer's 13 readings, 25 less the 12 of
        // the first.
        assertEquals(13, log150.getReadings().size());

        // 0x270F is 9999 readings, at rate 5.
        run(small, log150, new byte[]{(byte) 0x0F, (byte) 0x27, 5, 0});
        assertEquals(9999, log150.getReadingCount());
        assertEquals(5, log150.getDataLogRate());
        // 9999 × 5 = 49995 bytes from 0x1400 end at 0xD74B. 781 reads of 64 bytes reach 0xD740,
        // and the last read takes the 11 bytes left.
        assertArrayEquals(new int[]{0xD740, 0x0B}, new int[]{address(lastCommand), lastCommand[7]});

        APPAProtocol big = meter(0x600);
        DataLogReceiver log506 = DataLogReceiver.newInstance(big);
        log506.prepareReceiveEEPROM();
        assertEquals(0x0A, address(log506.getProtocolCMD()));
        // The 506 header is big-endian with the rate first: 00 02 is rate 2 and 27 11 is 10001
        // readings.
        run(big, log506, new byte[]{0, 2, (byte) 0x27, (byte) 0x11});
        assertEquals(2, log506.getDataLogRate());
        assertEquals(10001, log506.getReadingAmount());
        assertTrue(log506.isTransmissionCompleted());
        assertArrayEquals(new int[]{1, 0x1000, 0x40}, new int[]{lastCommand[4], address(lastCommand), lastCommand[7]});
        // 10001 × 5 = 50005 bytes. Bank 0 holds 50000 of them from 0x1000, as StandInMeter stores
        // them, which takes ceil(50000 / 64) = 782 = 0x30E reads. One more read at 0x1000 in bank
        // 1 covers the last 5 bytes and still asks a full 0x40.
        assertEquals(0x30E + 1, steps);

        // Model 5 gets no data-log receiver and model 1 no auto-save receiver, while 2, 6 and
        // 0x600 get one.
        assertNull(DataLogReceiver.newInstance(meter(5)));
        assertNull(AutoSaveReceiver.newInstance(meter(1)));
    }

    @Test
    public void autoSaveHeadersStepsAndBanksPerLayout() {
        APPAProtocol small = meter(2);
        AutoSaveReceiver save150 = AutoSaveReceiver.newInstance(small);
        save150.prepareReceiveEEPROM();
        assertEquals(0x31, address(save150.getProtocolCMD()));
        // 1000 readings, little-endian 03E8.
        run(small, save150, new byte[]{(byte) 0xE8, 3});
        assertEquals(1000, save150.getReadingCount());
        // 5000 bytes from 0x40: 78 full 64-byte reads cover 4992, and the 79th reads the last 8.
        assertArrayEquals(new int[]{0x40 + 78 * 64, 8}, new int[]{address(lastCommand), lastCommand[7]});

        APPAProtocol big = meter(6);
        AutoSaveReceiver save506 = AutoSaveReceiver.newInstance(big);
        save506.prepareReceiveEEPROM();
        assertEquals(14, address(save506.getProtocolCMD()));
        // Big-endian 03 E8, again 1000.
        run(big, save506, new byte[]{3, (byte) 0xE8});
        assertEquals(1000, save506.getReadingCount());
        // The 506 auto-save area is 2500 bytes per bank from 1280. 39 × 64 = 2496, so each bank
        // ends with a 4-byte read, and the 5000 bytes finish in bank 1.
        assertArrayEquals(new int[]{1, 1280 + 39 * 64, 4}, new int[]{lastCommand[4], address(lastCommand), lastCommand[7]});
        assertTrue(save506.isTransmissionCompleted());
    }

    @Test
    public void readingInfoSentinelsWordsSetupAndRefusedIndexes() {
        // Arguments go in the order function, reading, unit, scale, type, as the Parcel check
        // reads them back.
        ReadingInfo info = new ReadingInfo(2, -5, 1, 3, 0);
        // The negative reading is expected to turn into "-OL", and an OL reading counts as
        // unavailable with a float of 0.
        info.setReadingOL();
        assertEquals("-OL", info.getReadingString(null));
        assertTrue(info.isReadingOL());
        assertFalse(info.isReadingAvailable());
        assertEquals(0f, info.getFloatReading(), 0f);

        // Word codes start at 0x700000. One past the word table gives an empty string rather than
        // an exception, and it no longer counts as OL.
        info.setReading(0x700000 + ReadingInfo.APPACMD_READING_WORD_RESOURCE.length);
        assertEquals("", info.getReadingString(org.robolectric.RuntimeEnvironment.getApplication()));
        assertFalse(info.isReadingOL());

        info.setReading(12345);
        // An index one past each table is refused with false; the refused setScale keeps scale 3,
        // so 12345 still reads as 12.345.
        assertFalse(info.setUnitIndex(ReadingInfo.APPACMD_UNIT_RESOURCE.length));
        assertFalse(info.setScale(ReadingInfo.APPACMD_SCALE.length));
        assertFalse(info.setReadingType(ReadingInfo.APPACMD_READING_TYPE.length));
        // setFunctionIndex returns nothing; an index outside the table is expected to reset the
        // function to 0 rather than keep 2.
        info.setFunctionIndex(ReadingInfo.APPACMD_FUNCTION_RESOURCE.length);
        assertEquals(0, info.getFunctionIndex());
        assertEquals(12.345f, info.getFloatReading(), 0.0001f);
        // The Setup type is accepted and blanks both the string and the float.
        assertTrue(info.setReadingType(ReadingInfo.TYPE_SETUP));
        assertEquals("", info.getReadingString(null));
        assertEquals(0f, info.getFloatReading(), 0f);
        assertEquals("Setup", info.getTypeString());

        Parcel parcel = Parcel.obtain();
        new ReadingInfo(57, 4321, 3, 2, 9).writeToParcel(parcel, 0);
        // After writing, a Parcel's position is at its end, so it must be rewound before reading
        // back.
        parcel.setDataPosition(0);
        ReadingInfo back = ReadingInfo.CREATOR.createFromParcel(parcel);
        assertArrayEquals(new int[]{57, 4321, 3, 2, 9}, new int[]{back.getFunctionIndex(), back.getReading(),
                back.getUnitIndex(), back.getScaleIndex(), back.getReadingType()});
        // 57 is one of the functions StandInMeter answers with harmonics.
        assertTrue(back.isHarmonicsFunc());
    }

    @Test
    public void dmmParcelableCarriesNameAddressReadingAndUnit() {
        // The constructor takes the address first, then the name.
        DMMParcelable dmm = new DMMParcelable("00:11:22:33:44:55", "Bench");
        dmm.setReading("12.345");
        dmm.setUnit("V");
        Parcel parcel = Parcel.obtain();
        dmm.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DMMParcelable back = DMMParcelable.CREATOR.createFromParcel(parcel);
        assertEquals("Bench", back.getDMMName());
        assertEquals("00:11:22:33:44:55", back.getBLEAddress());
        assertEquals("12.345", back.getReading());
        assertEquals("V", back.getUnit());
    }

    @Test
    public void dataLogRecordCarriesAmountRateAndReadings() {
        Parcel parcel = Parcel.obtain();
        new DataLogRecord(30, 5, new ReadingInfo[]{new ReadingInfo(2, 1000, 1, 3, 0),
                new ReadingInfo(13, 100, 1, 1, 0)}).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Parcel again = Parcel.obtain();
        // Reading the record back and writing it again must give the same bytes, which shows every
        // field survives the round trip.
        DataLogRecord.CREATOR.createFromParcel(parcel).writeToParcel(again, 0);
        assertArrayEquals(parcel.marshall(), again.marshall());
    }
}
