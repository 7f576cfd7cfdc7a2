/*
 * Drives sign-in with a Google account for one fragment and reports the outcome to an
 * AuthenticationFlowAware listener. authenticate starts a single flow: an account without an email
 * opens the account picker, and the chosen email leads to a token request handed to TokenTask and
 * then to the server call in loginOrRegister. Results of activities started here come back only
 * through onActivityResult, which the host must call. The passcode check is disabled while the
 * flow runs; the server and Play services paths restore it and call resetAuthFlow so authenticate
 * can run again.
 */
package com.dorlenex.inspot.main.control;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.control.network.rest.AccountRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.home.CreateAccountDto;

public class AuthenticationManager {
    private static final String LOG_CLASS = AppConst.TAG + " [" + AuthenticationManager.class.getSimpleName() + "] ";

    /**
     * Scope string passed to TokenTask: a server-side code for AppConst.CLIENT_ID with the
     * userinfo.profile API scope.
     */
    private static final String SCOPE = "oauth2:server:client_id:" + AppConst.CLIENT_ID + ":api_scope:https://www.googleapis.com/auth/userinfo.profile";

    /**
     * Request codes for the activities and dialogs started here; onActivityResult tells the
     * results apart by them.
     */
    public static final int PICK_ACCOUNT_REQUEST = 11121;
    public static final int REQUEST_AUTHORIZATION = 11122;
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 11123;
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_CHECK_ERROR = 11124;

    /**
     * Set after the first SUN_ERR_TOKEN retry so that a second token error ends the flow; cleared
     * by resetAuthFlow.
     */
    private boolean tokenValidatedTwice;
    private AuthenticationFlowAware flowAware;
    /**
     * Keeps authenticate from starting a second flow while one runs; only resetAuthFlow clears it.
     */
    private boolean performingRegistration;

    /**
     * Account of the running flow; onActivityResult and the token retry set its email or token and
     * reuse it.
     */
    private CreateAccountDto account;
    private Fragment fragment;

    public AuthenticationManager(AuthenticationFlowAware aware, Fragment fragment){
        this.fragment = fragment;
        this.flowAware = aware;
    }

    /**
     * A call made while a flow is running is ignored, together with its account.
     */
    public void authenticate(CreateAccountDto account){
        if(!performingRegistration){
            performingRegistration = true;
            this.account = account;
            startAuthFlow();
        }
    }


    private void startAuthFlow(){
        // The check is off because the flow opens other activities, such as the account picker and
        // the permission screen. enableCheck is called on cancellations, on server responses and
        // failures, and on Play services errors.
        AppController.getInstance().getPasscodeManager().disableCheck();
        // A known email skips the picker and goes straight to the server.
        if(account.getEmail() != null){
            loginOrRegister(account);
        }else{
            chooseAccount();
        }
    }


    /**
     * Clears both flags and cancels requests queued under this fragment, which include the one
     * from loginOrRegister.
     */
    public void resetAuthFlow(){
        performingRegistration = false;
        tokenValidatedTwice = false;
        AppController.getInstance().getRestController().cancelPendingRequests(fragment);
    }

    /**
     * Maps each pair of request code and result to the next step; any other pair, including
     * results for REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_CHECK_ERROR, is ignored. The picker's OK
     * result sets the chosen email on the account before the token request.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            account.setEmail(accountName);
            retrieveGoogleAuthCode(account);
        }else if(requestCode == PICK_ACCOUNT_REQUEST && resultCode == Activity.RESULT_CANCELED){
            AppController.getInstance().getPasscodeManager().enableCheck();
            flowAware.onAccountPickerCanceled();
        }else if(requestCode == REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_CANCELED){
            AppController.getInstance().getPasscodeManager().enableCheck();
            // Cancelling the permission screen finishes the hosting activity.
            fragment.getActivity().finish();
        }else if(requestCode == REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_OK){
            retrieveGoogleAuthCode(account);
        }else if(requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR && resultCode == Activity.RESULT_CANCELED){
            AppController.getInstance().getPasscodeManager().enableCheck();
            fragment.getActivity().finish();
        }else if(requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR && resultCode == Activity.RESULT_OK){
            retrieveGoogleAuthCode(account);
        }
    }

    /**
     * Runs TokenTask with the activity, this manager and SCOPE for the given account.
     */
    protected void retrieveGoogleAuthCode(CreateAccountDto accountDto) {
        Logger.i(LOG_CLASS, "[retrieveGoogleAuthCode] Requesting authorization token");
        new TokenTask(fragment.getActivity(), this, SCOPE, accountDto).execute();
    }

    /**
     * Continues to the same server call used when the email is known at the start.
     */
    protected void onAuthCodeRetrieved(final CreateAccountDto accountDto) {
        Logger.i(LOG_CLASS, "[onAuthCodeRetrieved] Retrieved auth code");
        loginOrRegister(accountDto);
    }

    /**
     * Posts to the UI thread because it shows a dialog and starts an activity. A Play services
     * error shows the Google error dialog, whose result returns under
     * REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR; a recoverable auth error opens the permission
     * screen under REQUEST_AUTHORIZATION; any other exception is ignored.
     */
    public void handleAuthenticationException(final Exception e){
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
                    int statusCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
                    Dialog dialog = googleApi.getErrorDialog(fragment.getActivity(), statusCode, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    dialog.show();
                    flowAware.onGooglePlayServicesUnavailabilityException();
                } else if (e instanceof UserRecoverableAuthException) {
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    Logger.i(LOG_CLASS, "[handleAuthenticationException] Requesting user for permission");
                    fragment.startActivityForResult(intent, REQUEST_AUTHORIZATION);
                }
            }
        });
    }

    private void chooseAccount() {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(fragment.getActivity());
        // If Play services are missing or outdated, a resolvable error shows a dialog whose cancel
        // finishes the activity. In every case the passcode check is restored and the flow is reset
        // so authenticate can run again.
        if (result != ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(result)) {
                Logger.w(LOG_CLASS, "[chooseAccount] User resolvable error with google play services: " + googleApi.getErrorString(result));
                googleApi.getErrorDialog(fragment.getActivity(), result, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_CHECK_ERROR, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        fragment.getActivity().finish();
                    }
                }).show();
            } else {
                Logger.e(LOG_CLASS, "[chooseAccount] Unresolvable error with google play services: " + googleApi.getErrorString(result));
                flowAware.onGooglePlayServicesUnavailabilityException();
            }
            AppController.getInstance().getPasscodeManager().enableCheck();
            resetAuthFlow();
        } else {
            Logger.i(LOG_CLASS, "[chooseAccount] Starting account picker activity");
            // The picker lists only accounts of type com.google, with no preselected account and
            // no forced prompt.
            Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            fragment.startActivityForResult(googlePicker, PICK_ACCOUNT_REQUEST);
        }
    }


    /**
     * Sends the account to the server through AccountRest and sorts the answer into success, one
     * token retry or failure; in each case except the retry, the passcode check is restored and
     * the flow is reset.
     */
    private void loginOrRegister(CreateAccountDto account){
        AccountRest rest = AppController.getInstance().getAccountRest();
        Request<DataJson<CreateAccountDto>> request = rest.googleAuthentication(account, new VelesCallback<DataJson<CreateAccountDto>>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Logs only the cause; the listener always sees SUN_ERR_SERVER for transport
                // failures.
                Logger.e(LOG_CLASS, "[loginOrRegister] Android account registration request failed, cause : ", volleyError != null ? volleyError.getCause() : null);
                flowAware.onAuthenticationFailed(ErrorMessage.SUN_ERR_SERVER);
                AppController.getInstance().getPasscodeManager().enableCheck();
                resetAuthFlow();
            }

            @Override
            public void onResponse(DataJson<CreateAccountDto> response) {
                if (response.hasError()) {
                    ErrorMessage error = response.getError();
                    switch (error) {
                        case SUN_ERR_TOKEN:
                            // Retry once with a freshly retrieved Google token
                            if (tokenValidatedTwice) {
                                // On a second token error, break leads to the shared enableCheck
                                // and reset below.
                                flowAware.onAuthenticationFailed(ErrorMessage.SUN_ERR_TOKEN);
                                break;
                            }
                            // The token is cleared before the new request, and the method returns
                            // without resetting, so the flow flag and the disabled check stay in
                            // place for the retry.
                            tokenValidatedTwice = true;
                            account.setToken(null);
                            retrieveGoogleAuthCode(account);
                            return;
                        default:
                            Logger.e(LOG_CLASS, "[loginOrRegister] Response error : " + error.toString());
                            flowAware.onAuthenticationFailed(error);
                            break;
                    }

                    AppController.getInstance().getPasscodeManager().enableCheck();
                    resetAuthFlow();
                } else {
                    AppController.getInstance().getPasscodeManager().enableCheck();
                    CreateAccountDto dto = response.getData();
                    // A response with neither data nor error is treated as a server error.
                    if (dto == null) {
                        Logger.e(LOG_CLASS, "[loginOrRegister] Response field data and error are null ! Possible Perun or Veles error!");
                        resetAuthFlow();
                        flowAware.onAuthenticationFailed(ErrorMessage.SUN_ERR_SERVER);
                    } else {
                        Logger.i(LOG_CLASS, "[loginOrRegister] Success ...");
                        resetAuthFlow();
                        flowAware.onAuthenticationSuccess(dto);
                    }
                }
            }
        });
        // Queued with the fragment, the same object resetAuthFlow passes to cancelPendingRequests.
        AppController.getInstance().getRestController().addToRequestQueue(request, fragment);
    }


    /**
     * Callbacks the hosting screen implements to learn how the flow ended; onActivityResult is
     * only declared here and is not called by this class.
     */
    public interface AuthenticationFlowAware{

        void onAuthenticationSuccess(CreateAccountDto accountDto);

        void onAuthenticationFailed(ErrorMessage error);

        void onGooglePlayServicesUnavailabilityException();

        void onAccountPickerCanceled();

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

}
