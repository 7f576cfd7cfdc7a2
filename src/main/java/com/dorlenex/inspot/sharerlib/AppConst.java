/*
 * Shared string constants: Bundle keys for the cloud Wi-Fi SSID and password, and log tags built
 * from the "inspot" base tag.
 */
package com.dorlenex.inspot.sharerlib;

public class AppConst {

    public static final String CLOUD_SSID = "CSSID";
    public static final String CLOUD_PASSWORD = "CPASS";
    public static final String TAG = "inspot";
    public static final String WCM_TAG = "wcm_" + TAG;
    public static final String WSC_TAG = "wsc_" + TAG;

}
