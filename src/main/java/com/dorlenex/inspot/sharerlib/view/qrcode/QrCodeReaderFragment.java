/*
 * Scans a QR code with the camera, parses it as Wi-Fi credentials, saves them and reports success
 * or an error to the hosting activity. Scanning is armed on resume and stopped on pause. Decoded
 * text goes to handleScannedData, which validates the credentials and tries a synchronous save. If
 * that returns false, it falls back to an asynchronous save. Outcomes go through the
 * ResultNotifier that the host activity must implement, captured in onAttach.
 */
package com.dorlenex.inspot.sharerlib.view.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.dorlenex.inspot.common.exception.WifiCredentialsParsingException;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.sharerlib.AppController;
import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.WifiCredentialsUtil;
import com.dorlenex.inspot.sharerlib.control.BaseWifiConfigManager;
import com.dorlenex.inspot.sharerlib.view.conclusions.ResultNotifier;

import java.util.List;

/**
 * Qr code reader screen that scans Wifi credentials, saves them and reports the result
 */
public class QrCodeReaderFragment extends Fragment {

    /**
     * Log tag prefix naming this class inside "inspot[...] ".
     */
    private static final String LOG_CLASS = "inspot["+ QrCodeReaderFragment.class.getSimpleName() + "] ";

    private ResultNotifier conclusionNotifier;

    private CompoundBarcodeView barcodeView;
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Scan results without text are ignored and nothing is reported for them.
            if (result.getText() != null)
                handleScannedData(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // Nothing to do
        }
    };

    public static QrCodeReaderFragment newInstance() {
        return new QrCodeReaderFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            conclusionNotifier = (ResultNotifier) context;
        } catch (ClassCastException e) {
            // The host must implement ResultNotifier; the failed cast is rethrown with a clearer
            // message, so attaching to any other activity fails at once.
            throw new ClassCastException("Activity must implement ResultNotifier.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied to the whole host activity, not only to this fragment.
        getActivity().setTheme(R.style.SharerPasswordTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_code_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        barcodeView = view.findViewById(R.id.receive_qr_code_scanner);
        // Clears the scanner's status text overlay.
        barcodeView.setStatusText("");

        final Button cancel = view.findViewById(R.id.qr_code_reader_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The callback is registered for a single decode on each resume, so after one result
        // scanning stops until the fragment resumes again.
        barcodeView.decodeSingle(callback);
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both decoding and the camera are stopped here; onResume arms both again.
        barcodeView.getBarcodeView().stopDecoding();
        barcodeView.pause();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Forwards the key to the scanner view, whose return value says whether it consumed it.
        return barcodeView.onKeyDown(keyCode, event);
    }

    private void handleScannedData(String data) {
        Log.i(LOG_CLASS, "[handleScannedData] Handling scanned data");

        try {
            BaseWifiConfigManager wifiConfigManager = AppController.getInstance(getContext()).getWifiConfigManager();
            // A parsing failure or illegal argument from here on ends in the catch below as an
            // invalid-format error.
            WifiCredentials credentials = WifiCredentials.getWifiCredential(data);
            // Parsed but invalid credentials, such as a password failing the rule for its security
            // type, are reported without saving.
            if (!validateWifiCredentials(credentials)) {
                Log.e(LOG_CLASS, "[handleScannedData] Invalid credentials");
                notifyInvalidQrCodeFormat(R.string.error_fragment_invalid_credentials);
            } else if (wifiConfigManager.saveConfiguration(credentials, true)) {
                // The synchronous save returned true, so success is reported at once; false falls
                // through to the asynchronous save instead of failing.
                Log.i(LOG_CLASS, "[handleScannedData] Credentials has been saved successfully!");
                notifyValidQrCodeFormat();
            } else {
                Log.i(LOG_CLASS, "[handleScannedData] Starting async saving...");
                // The outcome is reported from these callbacks, so this method returns before the
                // save finishes.
                wifiConfigManager.saveConfigurationAsync(credentials, true, new BaseWifiConfigManager.ConfigurationCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(LOG_CLASS, "[handleScannedData] [onSuccess] Configuration has been saved");
                        notifyValidQrCodeFormat();
                    }

                    @Override
                    public void onError() {
                        Log.i(LOG_CLASS, "[handleScannedData] [onError] Configuration could not have been saved");
                        notifyInvalidQrCodeFormat(R.string.error_fragment_unable_to_save_config);
                    }
                });
            }
        } catch (WifiCredentialsParsingException | IllegalArgumentException ex) {
            // Parse and argument errors are both shown as an invalid QR format.
            Log.e(LOG_CLASS, "[handleScannedData] "+ex.getMessage());
            notifyInvalidQrCodeFormat(R.string.error_fragment_invalid_format);
        }
    }

    private boolean validateWifiCredentials(WifiCredentials credentials) {
        // The SSID must pass, and the password must pass the rule for the scanned security type.
        return WifiCredentialsUtil.isSsidValid(credentials.getSsid())
                && WifiCredentialsUtil.isPasswordValid(credentials.getPassword(),
                                                       credentials.getSecurity());
    }

    private void notifyInvalidQrCodeFormat(int reasonResourceId) {
        // An async save can fail after the user has closed the screen; no error is shown then.
        if (isAdded()) conclusionNotifier.showError(getString(reasonResourceId));
    }

    private void notifyValidQrCodeFormat() {
        // The host opens the success screen and then finishes the reader when that screen returns.
        conclusionNotifier.showSuccess();
    }
}
