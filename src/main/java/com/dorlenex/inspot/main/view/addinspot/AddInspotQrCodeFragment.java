/*
 * Scans QR codes for a serial number and passes a valid one to the host through
 * onValidSerialNumber. Decoded text goes from the scanner callback to handleScannedData. That
 * method trims the text, checks it with the app's input validator, and then either reports it or
 * shows an error dialog whose dismissal restarts scanning. A local broadcast can inject a serial
 * number through the same callback. While the fragment is resumed, a timer offers a snackbar for
 * manual entry through AddInspotDialogFragment, and the camera is kept paused while that dialog
 * shows.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;

import java.util.List;

public class AddInspotQrCodeFragment extends Fragment {

    private static final String LOG_CLASS = "inspot [" + AddInspotQrCodeFragment.class.getSimpleName() + "] ";

    private QrCodeFragmentListener listener;

    // Barcode scanner
    private CompoundBarcodeView barcodeView;

    /**
     * The snackbar stays up for 20000 ms (20 s), passed to Snackbar.make as a custom duration.
     */
    private static final int MANUAL_INPUT_CODE_DISMISS_TIME = 20000; // in msec
    /**
     * The manual-entry prompt appears 20000 ms (20 s) after the scanner resumes, unless the
     * fragment pauses first.
     */
    private static final long MANUAL_INPUT_CODE_DELAY = 20000; // in msec
    private Snackbar manualInputSnackbar;
    private View fragmentView;

    // Local broadcast that delivers a serial number to this fragment
    public static final String SERIAL_NUMBER_ACTION = "com.dorlenex.inspot.main.ACTION_SERIAL_NUMBER";
    /**
     * Extra key in the SERIAL_NUMBER_ACTION intent that carries the serial number as a String.
     */
    public static final String SERIAL_NUMBER_FIELD = "com.dorlenex.inspot.main.SERIAL_NUMBER";

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String serialNumber = intent.getStringExtra(SERIAL_NUMBER_FIELD);

            // If the intent contains a serial number, simulate a barcode scan.
            if( serialNumber != null  ) {

                // Wraps the string in a Result with no raw bytes, points or format and a timestamp
                // of 0. It then takes the same path as a camera scan, including the scanner pause
                // and validation. callback is read only when a broadcast arrives, after all field
                // initializers have run.
                callback.barcodeResult(new BarcodeResult(new Result(serialNumber, null, null, null, 0), null));
            }
        }
    };

    public static AddInspotQrCodeFragment newInstance() {

        return new AddInspotQrCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_add_inspot_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Save a reference to this
        fragmentView = view;

        // Instantiate the barcode view
        barcodeView = (CompoundBarcodeView)view.findViewById(R.id.barcode_scanner);

        barcodeView.setStatusText("");
        // Keeps decoding frames and calling callback for each result until barcodeView.pause() is
        // called.
        barcodeView.decodeContinuous(callback);

        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.add_inspot_toolbar);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        try {
            listener = (QrCodeFragmentListener)activity;
        }
        catch(ClassCastException castException) {

            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement SecondFragmentListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Callback for decoding data from barcode scanner
    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {

            // Pausing before handling stops further results while the error dialog or the next
            // screen is up; scanning restarts from the dialog's dismiss listener or from onResume.
            if( result.getText() != null ) {

                barcodeView.pause();
                handleScannedData(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    private void handleScannedData( String data ) {

        // Surrounding whitespace is dropped before validation, so " ABC " reaches the validator
        // and the listener as "ABC"; a null value goes to the validator unchanged.
        if( data != null ) {
            data = data.trim();
        }

        if (AppController.getInstance().getInputValidator().validateSerialNumber(data)) {

            Logger.i(LOG_CLASS, "[handleScannedData] Valid QR code: " + data);
            listener.onValidSerialNumber(data);
        }
        else {

            Logger.e(LOG_CLASS, "[handleScannedData] Invalid QR Code: " + data);
            showDialog();
        }
    }

    private void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.add_inspot_invalid_qr_dialog_title)
                .setTitle(R.string.error)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        // Any way of closing the dialog, including its cancel button, restarts
                        // scanning.
                        barcodeView.resume();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from onStart until onStop, so serial numbers broadcast while the fragment is
        // stopped are not received.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(broadcastReceiver, new IntentFilter(SERIAL_NUMBER_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop listening while the fragment is stopped.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.broadcastReceiver);

        // Clearing the reference lets the next resume schedule a fresh manual-input prompt.
        if( manualInputSnackbar != null ) {

            manualInputSnackbar.dismiss();
            manualInputSnackbar = null;
        }
    }

    @Override
    public void onResume(){

        super.onResume();

        // Don't resume camera if the dialog for manual entry of serial number is displayed.
        if( manualAddDialogFragment == null ||
                manualAddDialogFragment.getDialog() == null ||
                !manualAddDialogFragment.getDialog().isShowing()) {

            resumeBarcodeWithAccessibilityTimer();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        barcodeView.pause();
        // Cancels a pending prompt, so each resume starts the 20 s wait from zero; for example,
        // pausing after 15 s and then resuming shows the prompt 20 s after the resume.
        ThreadManager.removeCallbacksFromUiThread(manualInputRunnable);
    }

    // Let the barcode scanner handle key presses.
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns whether the barcode view consumed the key.
        return barcodeView.onKeyDown(keyCode, event);
    }

    /**
     * The latest manual-entry dialog, kept so onResume can tell whether its dialog is still
     * showing.
     */
    private AddInspotDialogFragment manualAddDialogFragment;

    /**
     * Restarts the camera. Unless a manual-input snackbar already exists, it also posts
     * manualInputRunnable to the UI thread to run after MANUAL_INPUT_CODE_DELAY.
     */
    private void resumeBarcodeWithAccessibilityTimer() {

        barcodeView.resume();

        // Don't schedule another snackbar while one is still active.
        if(  manualInputSnackbar == null ) {

            ThreadManager.delayOnUiThread(manualInputRunnable, MANUAL_INPUT_CODE_DELAY );
        }
    }

    private Runnable manualInputRunnable = new Runnable() {

        @Override
        public void run() {

            // Built from fragmentView, so it depends on onViewCreated having run. The reference
            // stays set until onStop or a positive manual result clears it.
            manualInputSnackbar = Snackbar.make(fragmentView, R.string.add_inspot_scan_qr_code_slow_enter_manual_title, MANUAL_INPUT_CODE_DISMISS_TIME)
                    .setAction(R.string.add_inspot_scan_qr_code_slow_enter_manual_action, new View.OnClickListener() {

                        // One flag per snackbar action: set on the first tap and cleared only when
                        // the dialog is dismissed, so taps in between do nothing.
                        private boolean preventNextClick = false;

                        @Override
                        public void onClick(View view) {

                            // Prevent rapid clicking from stacking multiple dialogs
                            if (!preventNextClick) {

                                preventNextClick = true;

                                barcodeView.pause();

                                manualAddDialogFragment = AddInspotDialogFragment.newInstance(new AddInspotDialogFragment.OnResultListener() {

                                    @Override
                                    void onDismiss() {

                                        // Closing the dialog restarts scanning and enables the
                                        // snackbar action again.
                                        barcodeView.resume();
                                        preventNextClick = false;
                                    }

                                    @Override
                                    public void onPositiveResult(String serialNumber) {

                                        // Clearing the reference lets a later resume schedule the
                                        // prompt again.
                                        manualInputSnackbar = null;
                                        listener.onValidSerialNumber(serialNumber);
                                    }
                                });
                                manualAddDialogFragment.show(getFragmentManager(), "dialog");
                            }
                        }
                    });

            manualInputSnackbar.show();
        }
    };

    public interface QrCodeFragmentListener {

        void onValidSerialNumber(String serialNumber);
    }
}
