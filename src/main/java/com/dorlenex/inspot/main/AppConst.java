/*
 * Application-wide constants: log tags built from TAG (REST_TAG, for example, is "rest_inspot"),
 * server addresses and client id taken from BuildConfig, header and key names, and a popup size.
 */
package com.dorlenex.inspot.main;

public class AppConst {

    /**
     * The only non-final field here, so code can change it at runtime.
     */
    public static boolean SPAWN_WARNING = false;

    public static final String TAG = "inspot";

    public static final String REST_TAG  = "rest" + "_" + TAG;
    public static final String WSP_TAG   = "wsp" + "_" + TAG;
    public static final String WS_TAG    = "ws" + "_" + TAG;

    public static final String BASE_URL = BuildConfig.VELES_URL;

    /**
     * Built on the same base as BASE_URL, giving BASE_URL followed by /ws/android.
     */
    public static final String WEB_SOCKET_URL = BuildConfig.VELES_URL + "/ws/android";
    public static final String VERSION_CODE = String.valueOf(BuildConfig.VERSION_CODE);

    public static final String CLIENT_ID = BuildConfig.CLIENT_ID;

    public static final String WS_CUSTOMER_KEY = "CSTMRKEY";
    public static final String AUTH_TOKEN = "auth-token";
    public static final String VERSION_HEADER = "app-version";
    public static final String ACCOUNT_TRACE_TOKEN = "trace-token";
    public static final String WS_MESSENGER = "WS_MESSENGER";
    public static final String EXIT = "EXIT";

    public static final String CLOUD_SSID = "CSSID";
    public static final String CLOUD_PASSWORD = "CPASS";
    public static final String SECURE_CHECK = "SCRCHCK";

    public static final String COUNTRY_ISO = "country_iso";
    public static final int POPUP_MENU_DP = 200;
}
