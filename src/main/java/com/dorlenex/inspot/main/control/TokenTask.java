/*
 * Fetches a Google OAuth2 token off the main thread, for the account email in the given
 * CreateAccountDto and the given scope. doInBackground calls fetchToken, and any failure gives
 * null. onPostExecute then stores a token as the dto's auth code and hands the dto to the manager.
 */
package com.dorlenex.inspot.main.control;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.veles.version.home.CreateAccountDto;

import java.io.IOException;

public class TokenTask extends AsyncTask<Void, Void, String> {
    private static final String LOG_CLASS = "inspot [" + TokenTask.class.getSimpleName() + "] ";
    private String scope;
    private CreateAccountDto dto;
    private AuthenticationManager manager;
    private Activity activity;

    public TokenTask( Activity activity, AuthenticationManager manager, String scope, CreateAccountDto dto ) {
        this.scope = scope;
        this.dto = dto;
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    protected String doInBackground( Void... params ) {
        String token = null;
        try {
            token = fetchToken();
        }
        catch ( IOException ex ) {
            // A network failure leaves the result null, so onPostExecute does nothing.
            Logger.e( LOG_CLASS, "Failed to fetch oauth2 token ! Exception : ", ex );
        }
        return token;
    }

    @Override
    protected void onPostExecute( String token ) {
        if ( token != null ) {
            dto.setAuthCode( token );
            if ( manager != null ) {
                // With a null manager the token is still written into the dto, but no callback
                // runs.
                manager.onAuthCodeRetrieved( dto );
            }
        }
    }

    protected String fetchToken() throws IOException {
        try {
            return GoogleAuthUtil
                    .getToken( activity.getBaseContext(), new Account( dto.getEmail(), "com.google" ),
                               scope );
        }
        catch ( UserRecoverableAuthException userRecoverableException ) {
            // This catch must come before the GoogleAuthException catch, because this exception is
            // a subclass of it. The manager's handler runs on the background thread, since
            // fetchToken is called from doInBackground.
            Logger.e( LOG_CLASS, "Failed to fetch oauth2 token ! Exception : ", userRecoverableException );
            if ( manager != null ) {
                manager.handleAuthenticationException( userRecoverableException );
            }
        }
        catch ( GoogleAuthException fatalException ) {
            // Any other auth failure is only logged.
            Logger.e( LOG_CLASS, "Failed to fetch oauth2 token ! Exception : ", fatalException );
        }

        return null;
    }
}
