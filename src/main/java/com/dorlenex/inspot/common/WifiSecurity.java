package com.dorlenex.inspot.common;

public enum WifiSecurity {
    /**
     * These strings are what WifiCredentials writes, and determineType maps them back.
     */
    NONE("NONE"), WEP("WEP"), WPA("WPA");

    private String value;

    private WifiSecurity(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
