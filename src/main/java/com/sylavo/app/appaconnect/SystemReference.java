/*
 * Holds shared constants: date patterns for stored record dates, file names and times, preference
 * keys, and a fixed provider authority string.
 */
package com.sylavo.app.appaconnect;

import java.util.Locale;

public class SystemReference {

    // Global Reference
    public static final String SQLITE_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    public static final String SQLITE_FILENAME_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    public static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * A fixed US locale makes the English day and month names in the stored date pattern parse the
     * same on every device language.
     */
    public static final Locale SQLITE_DATE_LOCALE = Locale.US;

    // Preferences Reference
    public static final String PREF_REFRESH_SPEED = "refresh_speed_listpref";
    public static final String PREF_RECONNECTION = "reconnection_preference";
    public static final String PREF_RECORD_EVERY = "record_every_listpref";

    public static String getProviderAuthority(){
        return "com.sefram.app.connect.provider";
    }
}
