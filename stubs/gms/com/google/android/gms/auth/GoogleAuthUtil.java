/*
 * Stand-in for Google Play services' sign-in client (play-services-auth/base), which only talks
 * to the Play services app. Written from the app's calls; holds only what the app uses.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Answers "gauth:" + account name + ":" + scope, so a server stand-in can tell whose code it
     * got and for what.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "gauth:" + account.name + ":" + scope;
    }
}
