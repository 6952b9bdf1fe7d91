package com.quadania.app;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quadania.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 81;
    public static final String VERSION_NAME = "1.4";
    public static final String API_BASE_URL = "https://booking.example/";
}
