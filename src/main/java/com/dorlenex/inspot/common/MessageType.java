/*
 * Three fixed integer codes, 0 to 2, named for registration and for a Wi-Fi password request and
 * its response.
 */
package com.dorlenex.inspot.common;

public class MessageType {
    public static final int MSG_REGISTER            = 0;
    public static final int WIFI_PASSWORD_REQUEST   = 1;
    public static final int WIFI_PASSWORD_RESPONSE  = 2;
}
