/*
 * Holds a network's SSID, optional MAC, security kind and password, and converts them to and from
 * two forms. asString writes the WIFI:S:ssid;T:type;P:password;; text, and getWifiCredential
 * parses that text back, using determineType to turn the type string into a WifiSecurity; the MAC
 * is not part of the text. writeToParcel and the Parcel constructor carry all four fields, storing
 * the security as its string value and mapping it back through determineType.
 */
package com.dorlenex.inspot.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.exception.WifiCredentialsParsingException;

import java.io.Serializable;

public class WifiCredentials implements Parcelable, Serializable {

    /**
     * Section markers of the text form; getWifiCredential compares them exactly, so case matters.
     */
    private static final String WIFI = "WIFI";
    private static final String SSID = "S";
    private static final String TYPE = "T";
    private static final String PASSWORD = "P";

    private String ssid;
    private String mac;
    private WifiSecurity security;
    private String password;

    public WifiCredentials(String ssid) {
        this.ssid = ssid;
    }

    public WifiCredentials(String ssid, WifiSecurity security, String password) {
        this.ssid = ssid;
        this.security = security;
        this.password = password;
    }

    public WifiCredentials(String ssid, String mac, WifiSecurity security, String password) {
        this.ssid = ssid;
        this.mac = mac;
        this.security = security;
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMac() {
        return mac;
    }

    public WifiSecurity getSecurity() {
        return security;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Null fields are appended as the text "null". A null security therefore becomes "T:null",
     * which determineType rejects when parsed back.
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();
        sb.append(WIFI).append(":").append(SSID).append(":").append(ssid)
                .append(";").append(TYPE).append(":").append(security != null ? security.getValue() : null)
                .append(";").append(PASSWORD).append(":").append(password).append(";;");
        return sb.toString();
    }

    public static WifiCredentials getWifiCredential(String data) throws WifiCredentialsParsingException {

        // Checked first, so text without the closing ";;" fails before any splitting.
        if (!data.endsWith(";;")) {
            throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                    "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");
        }

        // String.split drops trailing empty strings, so "WIFI:S:home;T:WPA;P:secret;;" yields
        // exactly three parts; a ';' inside the SSID or password adds parts and is rejected.
        String[] tempSplit = data.split(";");
        if(tempSplit.length != 3){
            throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                    "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");
        }

        // Expects exactly WIFI, S and the SSID; a ':' inside the SSID gives more than three pieces
        // and fails.
        String[] temp = tempSplit[0].split(":");
        if(temp.length != 3) {
            throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                    "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");

        }else{
            if (!temp[0].equals(WIFI) || !temp[1].equals(SSID) || temp[2].isEmpty()) {
                throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                        "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");

            }
        }

        String ssid = temp[2];

        // The type segment must be "T:" plus one value; the value is only checked against known
        // kinds later, in determineType.
        temp = tempSplit[1].split(":");
        if(temp.length != 2) {
            throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                    "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");

        }else{
            if (!temp[0].equals(TYPE) || temp[1].isEmpty()) {
                throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                        "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");

            }
        }

        String type = temp[1];

        // An empty password such as "P:" splits to the single piece "P" because the trailing empty
        // string is dropped, so it fails the length check.
        temp = tempSplit[2].split(":");
        if(temp.length != 2) {
            throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                    "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");

        }else{
            if (!temp[0].equals(PASSWORD)) {
                throw new WifiCredentialsParsingException("Invalid string format of wifi credentials data. " +
                        "Supported format : WIFI:S:somessid;T:WEP;P:somepassword;;");

            }
        }

        String password = temp[1];

        // For an unknown type such as "T:WPA2", determineType throws an unchecked
        // IllegalArgumentException, which is not wrapped in WifiCredentialsParsingException.
        return new WifiCredentials(ssid, determineType(type), password);
    }

    /**
     * Maps the exact, case-sensitive strings written by WifiSecurity.getValue back to constants;
     * null gives null, and any other text throws IllegalArgumentException.
     */
    public static WifiSecurity determineType(String type) {
        WifiSecurity result = null;
        if(type == null) {
            result = null;
        }else {
            switch (type) {
                case "WPA":
                    result = WifiSecurity.WPA;
                    break;
                case "WEP":
                    result = WifiSecurity.WEP;
                    break;
                case "NONE":
                    result = WifiSecurity.NONE;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected argument : " + type);
            }
        }
        return result;
    }

    // Parcelling
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public WifiCredentials createFromParcel(Parcel p) {
            return new WifiCredentials(p);
        }

        @Override
        public WifiCredentials[] newArray(int size) {
            return new WifiCredentials[size];
        }
    };

    /**
     * Reads the four strings in the same order writeToParcel writes them; changing either order
     * mixes the fields up. A null security string becomes a null security.
     */
    public WifiCredentials(Parcel p) {
        ssid = p.readString();
        mac = p.readString();
        security = determineType(p.readString());
        password = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(mac);
        // Security travels as its string value so the Parcel constructor can pass it through
        // determineType; null is written as a null string.
        dest.writeString(security != null ? security.getValue() : null);
        dest.writeString(password);
    }
}
