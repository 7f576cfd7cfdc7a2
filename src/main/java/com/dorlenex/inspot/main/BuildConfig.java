package com.dorlenex.inspot.main;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.dorlenex.inspot.main";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.2.3";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    public static final String VELES_URL = "https://inspot.example/server";
}
