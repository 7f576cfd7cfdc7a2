/*
 * Stand-in for Google Play services' sign-in client (play-services-auth/base), which only talks
 * to the Play services app. Written from the app's calls; holds only what the app uses.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token can be had once the user has gone through the screen its intent opens.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
