/*
 * Holds one meter reading as five ints (function, raw reading, unit, scale index and reading type)
 * and turns them into display text or a number through the static lookup tables. Each index except
 * the raw reading selects a position in one of those tables; most text comes from Android string
 * resources and so needs a Context. The raw reading is an integer count divided by a power of ten.
 * The two extreme int values mark overload, and values from 7340032 upward select word messages
 * instead of numbers. The same fixed order of the five ints is used by writeToParcel and the
 * Parcel constructor, and only the setters check indexes against table lengths.
 */
package com.sylavo.lib.protocol;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information of APPA Reading
 */
public class ReadingInfo implements Parcelable {

    /**
     * Reading type codes. Each value is the position of its label in APPACMD_READING_TYPE, so 0x0
     * to 0x1A cover that array's 27 entries, and a new code needs a label at the matching
     * position.
     */
    public static final int TYPE_MEASUREING_DATA = 0x0;
    public static final int TYPE_FREQUENCY = 0x1;
    public static final int TYPE_DUTY = 0x2;
    public static final int TYPE_DUTY_FACTOR = 0x3;
    public static final int TYPE_STAMP_STORE = 0x4;
    public static final int TYPE_STORE = 0x5;
    public static final int TYPE_RECALL = 0x6;
    public static final int TYPE_LOGIN = 0x7;
    public static final int TYPE_LOGOUT = 0x8;
    public static final int TYPE_LOG_RATE = 0x9;
    public static final int TYPE_RELATIVE = 0xA;
    public static final int TYPE_PERCENTAGE = 0xB;
    public static final int TYPE_REFERENCE = 0xC;
    public static final int TYPE_MAXIMUM_VALUE = 0xD;
    public static final int TYPE_MINIMUM_VALUE = 0xE;
    public static final int TYPE_AVERAGE_VALUE = 0xF;
    public static final int TYPE_PEAK_MAX_VALUE = 0x10;
    public static final int TYPE_PEAK_MIN_VALUE = 0x11;
    public static final int TYPE_DBM = 0x12;
    public static final int TYPE_DB = 0x13;
    public static final int TYPE_AUTOHOLD = 0x14;
    /**
     * getFloatReading and getReadingString test for this type before anything else and return 0 or
     * an empty string, whatever the raw reading holds.
     */
    public static final int TYPE_SETUP = 0x15;
    public static final int TYPE_STAMP_DATALOG = 0x16;
    public static final int TYPE_LOG_MAX_VALUE = 0x17;
    public static final int TYPE_LOG_MIN_VALUE = 0x18;
    public static final int TYPE_LOG_TP = 0x19;
    public static final int TYPE_HOLD = 0x1A;

    /**
     * Maps the function index to a string resource id, and 0 at position 0 gives empty text.
     * isHarmonicsFunc hard-codes positions 57, 59 and 61, which hold the three harmonics entries,
     * so inserting or removing an entry before them breaks those checks. The 63 entries make
     * setFunctionIndex treat 63 or more as 0. Positions 13 and 14 share one string, so only the
     * unit text tells them apart.
     */
    public static final int[] APPACMD_FUNCTION_RESOURCE = {
            0,                              //APPACMD_INVALID
            R.string.acv,                    //APPACMD_ACV
            R.string.dcv,                    //APPACMD_DCV
            R.string.ac_mini_vol,            //APPACMD_ACV_MINI
            R.string.dc_mini_vol,            //APPACMD_DCV_MINI
            R.string.resistor,           //APPACMD_RESISTOR
            R.string.continuity,             //APPACMD_CONTINUITY
            R.string.diode,                    //APPACMD_DIODE
            R.string.capacitor,          //APPACMD_CAPACITANCE
            R.string.aca,                    //APPACMD_ACA
            R.string.dca,                    //APPACMD_DCA
            R.string.ac_mini_amp,            //APPACMD_ACA_MINI
            R.string.dc_mini_amp,            //APPACMD_DCA_MINI
            R.string.temperature,          //APPACMD_TEMPERATURE_C
            R.string.temperature,          //APPACMD_TEMPERATURE_F
            R.string.frequency,                //APPACMD_HZ_V
            R.string.duty,                   //APPACMD_DUTY
            R.string.frequency_vol,            //APPACMD_HZ_V_MINI
            R.string.frequency_mini_vol,            //APPACMD_HZ_V_MINI50
            R.string.frequency_amp,            //APPACMD_HZ_A
            R.string.frequency_mini_amp,            //APPACMD_HZ_A_MINI50
            R.string.ac_dc_vol,              //APPACMD_ACDCV
            R.string.ac_dc_mini_vol,              //APPACMD_ACDCV_MINI
            R.string.ac_dc_amp,              //APPACMD_ACDCA
            R.string.ac_dc_mini_amp,              //APPACMD_ACDCA_MINI
            R.string.acv_hfr,          // ACV_HFR
            R.string.ac_mini_vol_hfr,      //  ACV_MIN_HFR
            R.string.aca_hfr,          //  ACA_HFR
            R.string.ac_mini_amp_hfr ,      //  ACA_MIN_HFR
            R.string.ac_micro_amp,               //APPACMD_ACAMICRO
            R.string.dc_micro_amp,               //APPACMD_DCAMICRO
            R.string.current_output_1, //APPACMD_OUT_MA_1
            R.string.current_output_2, //APPACMD_OUT_MA_2
            R.string.current_output_3, //APPACMD_OUT_MA_3
            R.string.current_output_4, //APPACMD_OUT_MA_4
            R.string.current_output_5, //APPACMD_OUT_MA_5
            R.string.loop_power,              //APPACMD_LOOP_PWR
            R.string.heart_250ohm ,             //APPACMD_HRT_250OHM
            R.string.voltseek,                  //APPACMD_VOLTSEEK,
            R.string.acv_peak_hold ,            //APPACMD_ACV_PH,
            R.string.ac_mini_vol_peak_hold ,           //APPACMD_ACVM_PH,
            R.string.aca_peak_hold ,            //APPACMD_ACA_PH,
            R.string.ac_mini_amp_peak_hold ,           //APPACMD_ACAM_PH,
            R.string.acv_loz,//APPACMD_ACV_LOZ,
            R.string.dcv_loz,//APPACMD_DCV_LOZ,
            R.string.ac_dc_loz,  //APPACMD_ACDCV_LOZ,
            R.string.acv_loz_hfr,  //APPACMD_ACV_LOZ_HFR,
            R.string.frequency_loz,  //APPACMD_HZ_V_LOZ,
            R.string.acv_loz_peak_hold ,        //APPACMD_ACV_LOZ_PH,
            R.string.battery,                  //APPACMD_BATTERY_AH,
            R.string.ac_watt,             //APPACMD_ACV_WATTS,
            R.string.dc_watt,             //APPACMD_DCV_WATTS,
            R.string.power_factor,           //APPACMD_PF_V,
            R.string.flex_aca,               //APPACMD_FLEX_ACA
            R.string.flex_aca_hfr,           //APPACMD_FLEX_ACA_HFR
            R.string.flex_aca_peak_hold ,           //APPACMD_FLEX_ACA_PH
            R.string.frequency_flex_aca,         //APPACMD_FREQ_FLEXCA
            R.string.harmonics_of_voltage,  //APPACMD_HARMONICS_VOLTS
            R.string.inrush_currnet,
            R.string.harmonics_of_ampere,
            R.string.inrush_current_of_flex_ampere,
            R.string.harmonics_of_flex_aca,  //APPACMD_HARMONICS_FLEXCA
            R.string.ac_micro_amp_peak_hold
    };

    /**
     * Maps the unit index to a string resource id; position 0 holds 0 and yields empty text. It
     * has 27 entries, so setUnitIndex accepts 0 to 26.
     */
    public static final int[] APPACMD_UNIT_RESOURCE = {
            0,                          //APPACMD_UNIT_NULL
            R.string.vol,                    //APPACMD_UNIT_VOL
            R.string.mini_vol,               //APPACMD_UNIT_MINI_VOL
            R.string.amp,                    //APPACMD_UNIT_AMP
            R.string.mini_amp,               //APPACMD_UNIT_MINI_AMP
            R.string.db,                    //APPACMD_UNIT_DB
            R.string.dbm,                    //APPACMD_UNIT_DBM
            R.string.mini_fara,                  //APPACMD_UNIT_MINI_FARA
            R.string.micro_fara,             //APPACMD_UNIT_MICRO_FARA
            R.string.nano_fara,              //APPACMD_UNIT_NANO_FARA
            R.string.giga_ohm,             //APPACMD_UNIT_GIGA_OHM
            R.string.mega_ohm,               //APPACMD_UNIT_MEGA_OHM
            R.string.kilo_ohm,               //APPACMD_UNIT_KILO_OHM
            R.string.ohm,                    //APPACMD_UNIT_OHM
            R.string.percentage,             //APPACMD_UNIT_PERCENTAGE
            R.string.mega_hz,               //APPACMD_UNIT_MEGA_HZ
            R.string.kilo_hz,                //APPACMD_UNIT_KILO_HZ
            R.string.hz,                     //APPACMD_UNIT_HZ
            R.string.celsius,                  //APPACMD_UNIT_CELSIUS
            R.string.fahrenheit,                  //APPACMD_UNIT_FAHRENHEIT
            R.string.second,               //APPACMD_UNIT_SECOND
            R.string.mini_second,            //APPACMD_UNIT_MINI_SECOND
            R.string.micro_second,           //APPACMD_UNIT_MICRO_SECOND
            R.string.nano_second,            //APPACMD_UNIT_NANO_SECOND
            R.string.micro_amp,             //APPACMD_UNIT_MICRO_AMP
            R.string.minute,             // APPACMD_UNIT_MIN
            R.string.kilo_watt           //APPACMD_UNIT_KILO_WATT
    };

    /**
     * Word messages: a raw reading of 7340032 + n selects position n, so 7340034 selects position
     * 2, the beep string. Position 0 holds 0 and gives an empty string.
     */
    public static final int[] APPACMD_READING_WORD_RESOURCE = {
            0,                                          // APPACMD_READING_NULL
            R.string.full,                               // APPACMD_READING_FULL
            R.string.beep ,                              // APPACMD_READING_BEEP
            R.string.apo ,                               // APPACMD_READING_APO
            R.string.backlight,                         // APPACMD_READING_LIGHT
            R.string.hazardous ,                         // APPACMD_READING_HAZARDOUS
            R.string.on ,                                // APPACMD_READING_ON
            R.string.off ,                               // APPACMD_READING_OFF
            R.string.reset ,                             // APPACMD_READING_RESET
            R.string.start ,                             // APPACMD_READING_START
            R.string.view ,                              // APPACMD_READING_VIEW
            R.string.pause ,                             // APPACMD_READING_PAUSE
            R.string.fuse_is_broken,   // APPACMD_READING_FUSE
            R.string.please_fit_test_lead_at_the_correct_terminal,   // APPACMD_READING_TEST_LEAD
            R.string.default_word ,                      // APPACMD_READING_DEFAULT
            R.string.clear ,                             // APPACMD_READING_CLEAR
            R.string.error ,                             // APPACMD_READING_ERROR
            R.string.error_one ,                         // APPACMD_READING_ERROR1
            R.string.error_two ,                         // APPACMD_READING_ERROR2
            R.string.error_three ,                       // APPACMD_READING_ERROR3
            R.string.dashes ,                            // APPACMD_READING_DASH
            R.string.dashes_one ,                        // APPACMD_READING_DASH1
            R.string.test ,                              // APPACMD_READING_TEST
            R.string.dashes_two ,                        // APPACMD_READING_DASH2
            R.string.please_replace_the_batteries,            // APPACMD_READING_REPLACE_BATTERY
            R.string.dislt ,                              // APPACMD_READING_DISLT
            R.string.noise ,                             // APPACMD_READING_NOISE
            R.string.filter ,                            // APPACMD_READING_FILTER
            R.string.pass ,                              // APPACMD_READING_PASS
            R.string.null_word ,                               // APPACMD_READING_NULL_OL
            R.string.zero_twenty_mini_amp ,                  // APPACMD_READING_NULL_0_20_MA
            R.string.four_twenty_mini_amp ,                  // APPACMD_READING_NULL_4_20_MA
            R.string.rate ,                           // APPACMD_READING_RATE
            R.string.save ,                             // APPACMD_READING_SAVE
            R.string.load ,                             // APPACMD_READING_LOAD
            R.string.yes ,                              // APPACMD_READING_YES
            R.string.send ,                              // APPACMD_READING_SEND
            R.string.auto_hold ,                          // APPACMD_READING_AUTOHOLD
            R.string.auto ,                              // APPACMD_READING_AUTO
            R.string.continuity ,                        // APPACMD_READING_INRUSH_CONTINUITY_CHECK
            R.string.calibrating ,                       // APPACMD_READING_INRUSH_CJCALING
            R.string.version,             // APPACMD_READING_INRUSH_VERSION
            R.string.overload,                          // APPACMD_READING_INRUSH_OVERLOAD
            R.string.full_battery ,                       // APPACMD_READING_FULL_BATTERY
            R.string.half_battery ,                     // APPACMD_READING_HAlF_BATTERY
            R.string.low_battery ,                       // APPACMD_READING_LOW_BATTERY
            R.string.high ,                              // APPACMD_READING_HIGH
            R.string.digit ,                             // APPACMD_READING_DIGIT
            R.string.ready ,                             // APPACMD_READING_READY
            R.string.please_discharge_the_capacitor ,          // APPACMD_READING_DISCHARGE_CAPA
            R.string.out_fara ,                      // APPACMD_READING_OUT_OF_MFARA
            R.string.overload_a ,                       // APPACMD_READING_OVERLOAD_A
            R.string.overload_v ,                       // APPACMD_READING_OVERLOAD_V
            R.string.overload_va ,                      // APPACMD_READING_OVERLOAD_VA
            R.string.bad// APPACMD_READING_BAD
    };


    /**
     * Plain labels rather than resource ids, so getTypeString needs no Context. The position of
     * each label must equal its TYPE_ constant.
     */
    public static final String[] APPACMD_READING_TYPE = {
            "Measuring data",       //TYPE_MEASUREING_DATA
            "Frequency",        //TYPE_FREQUENCY
            "Duty",             //TYPE_DUTY
            "Duty Factor",      //TYPE_DUTY_FACTOR
            "Stamp (Store, Recall)",        //TYPE_STAMP_STORE
            "Store",         //TYPE_STORE
            "Recall",              //TYPE_RECALL
            "Login",                //TYPE_LOGIN
            "Logout",           //TYPE_LOGOUT
            "Log Rate",        //TYPE_LOG_RATE
            "Relative",       //TYPE_RELATIVE
            "Percentage",      //TYPE_PERCENTAGE
            "Reference",      //TYPE_REFERENCE
            "Maximum",             //TYPE_MAXIMUM_VALUE
            "Minimum",             //TYPE_MINIMUM_VALUE
            "Average",           //TYPE_AVERAGE_VALUE
            "Peak Hold Max",       //TYPE_PEAK_MAX_VALUE
            "Peak Hold Min",       //TYPE_PEAK_MIN_VALUE
            "dBm",               //TYPE_DBM
            "dB",               //TYPE_DB
            "Auto Hold",        //TYPE_AUTOHOLD
            "Setup",            //TYPE_SETUP
            "Stamp (Datalog)",            //TYPE_STAMP_DATALOG
            "Log Max",          //TYPE_LOG_MAX_VALUE
            "Log Min",          //TYPE_LOG_MIN_VALUE
            "Log TP",           //TYPE_LOG_TP
            "Hold"              //TYPE_HOLD
    };

    /**
     * Scale index k divides by 10 to the k, and k is also the number of decimals shown, so with
     * index 2 a raw 12345 shows as 123.45. With six entries, setScale accepts 0 to 5.
     */
    public static final int[] APPACMD_SCALE = {1,10,100,1000,10000,100000};


    /**
     * Position in APPACMD_FUNCTION_RESOURCE; 0 is the slot with no text.
     */
    private int mFunctionIndex = 0;
    /**
     * Signed count before scaling. Integer.MAX_VALUE and Integer.MIN_VALUE mark positive and
     * negative overload.
     */
    private int mReading = 0;
    private int mUnitIndex = 0;
    /**
     * Position in APPACMD_SCALE, also used as the count of decimal places in getReadingString.
     */
    private int mScaleIndex = 0;
    /**
     * One of the TYPE_ constants, used as a position in APPACMD_READING_TYPE.
     */
    private int mReadingType = 0;

    /**
     * Constructor
     */
    public ReadingInfo() {
    }

    /**
     * Constructor
     *
     * @param function    APPACMD_FUNCTION index value
     * @param reading     APPACMD_READING
     * @param unit        APPACMD_UNIT index value
     * @param scale       APPACMD_SCALE index value
     * @param readingType APPACMD_READING_TYPE index value
     */
    public ReadingInfo(int function, int reading, int unit, int scale, int readingType) {
        // Values are stored as given, with no bounds check unlike the setters. Every index must
        // already fit its table, or the getters' array lookups throw
        // ArrayIndexOutOfBoundsException.
        this.mFunctionIndex = function;
        this.mReading = reading;
        this.mUnitIndex = unit;
        this.mScaleIndex = scale;
        this.mReadingType = readingType;
    }

    /**
     * Constructor
     *
     * @param in Parcel (for Parcelable)
     */
    public ReadingInfo(Parcel in) {
        // Reads the five ints in the same order writeToParcel writes them. Changing only one of
        // the two orders would swap fields on the receiving side.
        mFunctionIndex = in.readInt();
        mReading = in.readInt();
        mUnitIndex = in.readInt();
        mScaleIndex = in.readInt();
        mReadingType = in.readInt();
    }

    /**
     * Copy Constructor
     *
     * @param reading the reading to copy
     */
    public ReadingInfo(ReadingInfo reading) {
        // Every field is an int, so the copy shares no state with the source, and later setter
        // calls on either object leave the other unchanged.
        this.mFunctionIndex = reading.mFunctionIndex;
        this.mReading = reading.mReading;
        this.mUnitIndex = reading.mUnitIndex;
        this.mScaleIndex = reading.mScaleIndex;
        this.mReadingType = reading.mReadingType;
    }

    // ---- Begin Parcelable -----------------------------------------------------------------

    @Override
    public int describeContents() {
        // 0 because the parcel carries only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the Parcel constructor, which reads the ints back by position.
        parcel.writeInt(mFunctionIndex);
        parcel.writeInt(mReading);
        parcel.writeInt(mUnitIndex);
        parcel.writeInt(mScaleIndex);
        parcel.writeInt(mReadingType);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild ReadingInfo objects from a
     * Parcel, for example from Bundle or Intent extras.
     */
    public static final Parcelable.Creator<ReadingInfo> CREATOR = new Parcelable.Creator<ReadingInfo>() {
        public ReadingInfo createFromParcel(Parcel in) {
            return new ReadingInfo(in);
        }

        // The array starts as nulls, and the framework fills it by calling createFromParcel for
        // each element.
        public ReadingInfo[] newArray(int size) {
            return new ReadingInfo[size];
        }
    };

    // ---- End Parcelable -----------------------------------------------------------------

    public int getFunctionIndex() {
        return mFunctionIndex;
    }

    public void setFunctionIndex(int functionIndex) {
        // Indexes at or past the table end (63 or more) fall back to 0, so getFunctionString then
        // returns an empty string.
        mFunctionIndex = functionIndex >= APPACMD_FUNCTION_RESOURCE.length ? 0 : functionIndex;
    }

    public String getFunctionString(Context c) {
        // Without a Context no resource can be resolved, so an empty string is returned instead of
        // failing.
        if(c == null) return "";
        // A 0 id marks the slot with no text and is tested before getString, because 0 is not a
        // valid resource id.
        return APPACMD_FUNCTION_RESOURCE[mFunctionIndex] == 0 ? "" : c.getString(APPACMD_FUNCTION_RESOURCE[mFunctionIndex]);
    }

    public boolean isHarmonicsFunc() {
        // These numbers are positions in APPACMD_FUNCTION_RESOURCE for harmonics_of_voltage,
        // harmonics_of_ampere and harmonics_of_flex_aca, and they must stay in step with that
        // array.
        if (mFunctionIndex == 57 ||    //APPACMD_HARMONICS_VOLTS
            mFunctionIndex == 59 ||    //harmonics of ampere
            mFunctionIndex == 61       //APPACMD_HARMONICS_FLEXCA
            ) {
            return true;
        }
        return false;
    }

    public void setReadingOL() {
        // Keeps the sign of the current reading: a negative value becomes Integer.MIN_VALUE, shown
        // as "-OL", and zero or a positive value becomes Integer.MAX_VALUE, shown as "OL". The
        // sign comes from the present mReading, so call setReading first if the sign matters.
        if (mReading < 0) {
            mReading = Integer.MIN_VALUE;
        } else {
            mReading = Integer.MAX_VALUE;
        }
    }

    public int getUnitIndex() {
        return mUnitIndex;
    }

    public boolean setUnitIndex(int unitIndex) {
        // Refuses 27 or more and returns false, leaving the previous unit in place.
        if (unitIndex >= APPACMD_UNIT_RESOURCE.length) return false;
        mUnitIndex = unitIndex;
        return true;
    }

    public String getUnitString(Context c) {
        // Handles a null Context and the 0 id in the same way as getFunctionString.
        if(c == null) return "";
        return APPACMD_UNIT_RESOURCE[mUnitIndex] == 0 ? "" : c.getString(APPACMD_UNIT_RESOURCE[mUnitIndex]);
    }

    public int getScaleIndex() {
        return mScaleIndex;
    }

    public boolean setScale(int scale) {
        // Returns false for 6 or more and keeps the old scale, so values set here never index past
        // APPACMD_SCALE in getFloatReading or getReadingString.
        if (scale >= APPACMD_SCALE.length) return false;
        this.mScaleIndex = scale;
        return true;
    }

    public int getReadingType() {
        return mReadingType;
    }

    public boolean setReadingType(int readingType) {
        // Refuses 27 or more and returns false, keeping the previous type.
        if (readingType >= APPACMD_READING_TYPE.length) return false;
        mReadingType = readingType;
        return true;
    }

    public String getTypeString() {
        // Needs no Context because the labels are plain strings. An index set through a
        // constructor or Parcel gets no bounds check here.
        return APPACMD_READING_TYPE[mReadingType];
    }

    public int getReading() {
        return mReading;
    }

    public void setReading(int reading) {
        // Any int is accepted, including the overload markers and word codes, which the readers
        // below interpret.
        mReading = reading;
    }

    public boolean isReadingAvailable() {
        // Word codes and both overload markers are not measured values, so they give false. Every
        // other value counts as available, negative ones included.
        if (mReading == Integer.MAX_VALUE ||
                mReading == Integer.MIN_VALUE ||
                mReading >= 7340032) {
            return false;
        }
        return true;
    }

    public boolean isReadingOL() {
        // Only the two markers count. A word code is not OL, so for it isReadingAvailable and
        // isReadingOL are both false.
        if (mReading == Integer.MAX_VALUE ||
            mReading == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    public float getFloatReading() {
        float value;
        // Setup records carry no measurement, so 0 is returned before the reading is looked at.
        if(mReadingType == TYPE_SETUP) return 0;
        if (mReading == Integer.MAX_VALUE ||
            mReading == Integer.MIN_VALUE ||
            mReading >= 7340032) {
            // Overload and word codes give 0, so callers need isReadingAvailable to tell a real
            // zero from these cases.
            value = 0;
        } else {
            // Divides by 10 to the scale index; raw -2500 with scale 3 gives -2.5. The float cast
            // keeps the fraction that integer division would drop.
            value = mReading / (float) APPACMD_SCALE[mScaleIndex];
        }
        return value;
    }

    public String getReadingString(Context c) {
        String value;

        // The order of checks matters: the setup type wins over any reading, then come the
        // overload markers, then word codes, and only the remaining values are formatted as
        // numbers.
        if(mReadingType == TYPE_SETUP) {
            value = "";
        }
        else if (mReading == Integer.MAX_VALUE) {
            // Positive overload, as set by setReadingOL on a reading of zero or more.
            value = "OL";
        } else if (mReading == Integer.MIN_VALUE) {
            value = "-OL";
        } else if (mReading >= 7340032){
            // Readings from this offset on are word indexes, not numbers
            int index = mReading - 7340032;
            // A word code past the table end, a missing Context and the 0 slot each give an empty
            // string instead of an exception.
            if(index >= APPACMD_READING_WORD_RESOURCE.length) {
                value = "";
            } else if (c == null) {
                value = "";
            } else if(APPACMD_READING_WORD_RESOURCE[index] == 0) {
                value = "";
            } else {
                value = c.getString(APPACMD_READING_WORD_RESOURCE[index]);
            }
        }  else {
            // A double holds every int exactly before the division; raw 12345 with scale 2 gives
            // 123.45.
            double dataValue = (double)mReading/ (double)APPACMD_SCALE[mScaleIndex];
            // The doubled percent sign gives a literal "%", so scale 2 builds "%1.2f" and scale 0
            // builds "%1.0f", which prints no decimal point.
            String format = String.format("%%1.%df",mScaleIndex);
            // String.format without a Locale uses the default locale, so the decimal separator
            // follows device settings and may be a comma.
            value = String.format(format,dataValue);
        }
        return value;
    }
}
