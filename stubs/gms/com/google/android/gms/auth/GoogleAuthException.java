/*
 * Stand-in for Google Play services' sign-in client (play-services-auth/base), which only talks
 * to the Play services app. Written from the app's calls; holds only what the app uses.
 */
package com.google.android.gms.auth;

/**
 * A token could not be had.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
