/*
 * Static checks on Wi-Fi credentials: whether a Bundle holds both cloud keys, and whether an SSID
 * or password length fits its security type.
 */
package com.dorlenex.inspot.sharerlib;

import android.os.Bundle;

import com.dorlenex.inspot.common.WifiSecurity;

public class WifiCredentialsUtil {

    public static boolean bundleContainsWifiCredentials(Bundle bundle) {
        String ssid = bundle.getString(AppConst.CLOUD_SSID);
        String pass = bundle.getString(AppConst.CLOUD_PASSWORD);
        return ssid != null && pass != null;
    }

    public static boolean isPasswordValid(String password, WifiSecurity securityType) {
        switch (securityType) {
            case NONE: return true;
            // WEP keys must be exactly 5 or 13 characters, so "abcde" passes and "abcdef" fails;
            // WPA accepts 8 to 63.
            case WEP: return (password != null && (password.length() == 5 || password.length() == 13));
            case WPA: return (password != null && password.length() >= 8 && password.length() <= 63);
            default: return false;
        }
    }

    public static boolean isSsidValid(String ssid) {
        return (ssid != null && ssid.length() >= 1 && ssid.length() <= 32);
    }

}
