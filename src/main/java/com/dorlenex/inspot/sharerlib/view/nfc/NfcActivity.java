/*
 * Shares WiFi credentials over Android Beam and also applies credentials received that way. On the
 * sending side, a hosted fragment supplies the credentials through CredentialsConstructor and
 * turns pushing on or off through NfcController. createNdefMessage packs the credentials into an
 * NDEF message only while pushing is enabled. On the receiving side, onNewIntent and onResume hand
 * a beamed intent to processIntent, which parses, validates and saves the credentials and then
 * opens the success or error screen. Those screens are started for a result, and their return
 * closes this activity.
 */
package com.dorlenex.inspot.sharerlib.view.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.exception.WifiCredentialsParsingException;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.WifiCredentialsUtil;
import com.dorlenex.inspot.sharerlib.control.BaseWifiConfigManager;
import com.dorlenex.inspot.sharerlib.view.conclusions.ErrorActivity;
import com.dorlenex.inspot.sharerlib.view.conclusions.ResultNotifier;
import com.dorlenex.inspot.sharerlib.view.conclusions.SuccessActivity;

/**
 * Nfc activity with Android beam support
 *
 */
public class NfcActivity extends AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback, NfcController, ResultNotifier {

    /**
     * When the request with either code returns, onActivityResult closes this activity.
     */
    private static final int SUCCESS_REQUEST_CODE = 11114;
    private static final int ERROR_REQUEST_CODE = 11115;
    private static final String LOG_CLASS = "inspot[" + NfcActivity.class.getSimpleName() + "] ";
    private CredentialsConstructor credentialsConstructor;
    private boolean nfcEnabled;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfc);

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // The device has no NFC adapter, so there is nothing to beam and the activity closes at
        // once.
        if (nfcAdapter == null) {
            finish();
        } else {
            final Intent intent = NfcActivity.this.getIntent();
            // A fragment is shown only when in_app is true. Otherwise credentialsConstructor stays
            // null, and createNdefMessage never reaches it because nfcEnabled also stays false.
            final boolean inApp = intent.getBooleanExtra("in_app", false);

            if (inApp) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final Bundle wifiCredentialsBundle = intent.getExtras();

                // Credentials in the extras select the read-only NfcFragment. Without them the
                // editable NfcHostFragment is shown, and it enables pushing itself once its inputs
                // validate.
                if (wifiCredentialsBundle != null && WifiCredentialsUtil.bundleContainsWifiCredentials(
                        wifiCredentialsBundle)) {
                    final Fragment fragment = NfcFragment.newInstance();
                    // The fragment is also the credentials source that createNdefMessage queries
                    // on each beam.
                    credentialsConstructor = (CredentialsConstructor) fragment;
                    fragment.setArguments(wifiCredentialsBundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.nfc_activity_fragment_holder, fragment)
                            .commit();
                    // NfcFragment has no inputs to validate, so pushing is on from the start.
                    enablePushMessage();
                } else {
                    final Fragment fragment = NfcHostFragment.newInstance();
                    credentialsConstructor = (CredentialsConstructor) fragment;
                    fragmentManager.beginTransaction()
                            .replace(R.id.nfc_activity_fragment_holder, fragment)
                            .commit();
                }
            }

            // Register callback to set NDEF message
            nfcAdapter.setNdefPushMessageCallback(this, this);
            // Register callback to listen for message-sent success
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check to see that the Activity started due to an Android Beam
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Logger.i(LOG_CLASS, "Activity started by Android Beam");
            processIntent(getIntent());
            // Handled once: a later resume must not save or report the same message again.
            setIntent(new Intent());
        } else {
            Logger.i(LOG_CLASS, "Activity not started by Android Beam");
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // Without this, onResume would not see the newly delivered message.
        setIntent(intent);
    }

    @Override
    public NdefMessage createNdefMessage(final NfcEvent event) {
        NdefMessage msg = null;
        // Returning null offers no message to the other device, so input the host fragment found
        // invalid is never beamed.
        if (!nfcEnabled) {
            return msg;
        }

        final WifiCredentials credentials = credentialsConstructor.constructCredentials();

        // A null credential, SSID or password is raised as an exception rather than skipped
        // silently.
        if (credentials == null || credentials.getSsid() == null || credentials.getPassword() == null) {
            throw new IllegalArgumentException("WifiCredentials cannot be null or has null fields !! ");
        }

        // getBytes() here and new String(payload) on the receiving side both use the platform
        // default charset, so the text round-trips only when both ends share it.
        final String requestText = credentials.asString();

        Logger.i(LOG_CLASS, NfcActivity.class.getSimpleName() + " Create NDEF message");

        try {
            // The MIME record comes first because the receiving processIntent reads only record 0
            // of message 0; the two application records follow it.
            msg = new NdefMessage(new NdefRecord[]{
                    NdefRecord.createMime("application/vnd.com.dorlenex.inspot", requestText.getBytes()),
                    // Android Application Record, app to be used on receiving device
                    NdefRecord.createApplicationRecord("com.dorlenex.inspot.main"),
                    NdefRecord.createApplicationRecord("com.dorlenex.inspot.sharer")});
        } catch (final IllegalArgumentException e) {
            Log.e(LOG_CLASS, "Create NDEF Message failed !", e);
        }
        return msg;
    }

    @Override
    public void onNdefPushComplete(final NfcEvent event) {

        // Posts to the UI thread before starting the screen. success_type 1 marks the sending
        // side, while showSuccess uses 0. This screen is not started for a result, so its return
        // does not close this activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(NfcActivity.this, SuccessActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putInt("success_type", 1);
                intent.putExtras(bundle);
                NfcActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Reads the text payload of the first record of the first beamed message and turns it into
     * WifiCredentials. Invalid credentials go straight to the error screen. Otherwise a
     * synchronous save is tried first, and only if it returns false does the asynchronous save
     * start, whose callback picks the success or error screen. Parsing failures and
     * IllegalArgumentException also end on the error screen.
     */
    void processIntent(final Intent intent) {

        final Parcelable[] rawMsgs =
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only one message sent during the beam
        final NdefMessage msg = (NdefMessage) rawMsgs[0];
        final String response = new String(msg.getRecords()[0].getPayload());

        try {

            final BaseWifiConfigManager wifiConfigManager = new BaseWifiConfigManager(getApplicationContext());
            final WifiCredentials credentials = WifiCredentials.getWifiCredential(response);

            if (!validateWifiCredentials(credentials)) {
                showError("Received wifi credentials are invalid");
            } else if (!wifiConfigManager.saveConfiguration(credentials, true)) {
                wifiConfigManager.saveConfigurationAsync(credentials, true, new BaseWifiConfigManager.ConfigurationCallback() {
                    @Override
                    public void onSuccess() {
                        showSuccess();
                    }

                    @Override
                    public void onError() {
                        showError("Unable to save wifi credentials");
                    }
                });
            } else {
                showSuccess();
            }

        } catch (WifiCredentialsParsingException | IllegalArgumentException exc) {
            Log.e(LOG_CLASS, exc.getMessage());
            showError("Invalid wifi credentials format");
        }
    }

    @Override
    public void onBackPressed() {
        // More than one back stack entry means a pushed fragment is on top, so only that fragment
        // is popped; otherwise the default back handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // prevent opening default menu on keypress
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both the SSID and the password must pass the WifiCredentialsUtil rules that the host
     * fragment also applies. The password is judged against the received security type.
     */
    private boolean validateWifiCredentials(WifiCredentials wifiCredentials) {
        return WifiCredentialsUtil.isSsidValid(wifiCredentials.getSsid()) &&
                WifiCredentialsUtil.isPasswordValid(wifiCredentials.getPassword(), wifiCredentials.getSecurity());
    }

    @Override
    public void enablePushMessage() {
        // Read by createNdefMessage on every beam attempt. NfcHostFragment calls this method and
        // disablePushMessageNfc as its inputs change validity.
        nfcEnabled = true;
    }

    @Override
    public void disablePushMessageNfc() {
        nfcEnabled = false;
    }

    @Override
    public void showSuccess() {
        // success_type 0 marks a received configuration. Only the request code matters when the
        // screen returns; its result code is ignored.
        Intent intent = new Intent(getApplicationContext(), SuccessActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("success_type", 0);
        intent.putExtras(bundle);
        startActivityForResult(intent, SUCCESS_REQUEST_CODE);
    }

    @Override
    public void showError(String message) {
        Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
        intent.putExtra(ErrorActivity.ERROR_MESSAGE, message);
        // Like the success screen, so that this activity closes instead of processing the same
        // intent again when it resumes.
        startActivityForResult(intent, ERROR_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SUCCESS_REQUEST_CODE || requestCode == ERROR_REQUEST_CODE) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
