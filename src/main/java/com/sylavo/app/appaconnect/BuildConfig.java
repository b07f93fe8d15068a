package com.sylavo.app.appaconnect;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sefram.app.connect";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "SEFRAM_Connect";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.5.3";
}
