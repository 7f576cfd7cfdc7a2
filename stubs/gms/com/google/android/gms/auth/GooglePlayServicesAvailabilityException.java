/*
 * Stand-in for Google Play services' sign-in client (play-services-auth/base), which only talks
 * to the Play services app. Written from the app's calls; holds only what the app uses.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Play services must be installed or updated first; the status code says why.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
