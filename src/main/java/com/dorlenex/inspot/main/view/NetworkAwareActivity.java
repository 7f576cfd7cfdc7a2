package com.dorlenex.inspot.main.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.ErrorHandler;
import com.dorlenex.inspot.main.control.network.IsNetworkListener;

/**
 * A base class for activity which are aware of the status of network access
 * Activities extending this class will always be activated within
 * certain scope of this class
 *
 */
public abstract class NetworkAwareActivity extends AppCompatActivity implements IsNetworkListener, SupportNetworkStatus, ErrorHandler.ErrorHandlerListener {

    private PopupWindow popupWindow;
    private View networkErrorView;

    // Network status is monitored by this class and send to its subclasses via internal listener.
    // Subclasses have control of the way this information should be used.
    private IsNetworkListener networkListener;
    private boolean networkStatus;
    private boolean ignoreNetworkErrors;
    private boolean listenWhenIgnored = true;

    // This flag will define whether the network status should be listened.
    protected boolean ignoreNetworkStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds the status before any listener is registered, so the first resume only reacts to a
        // real difference.
        networkStatus = AppController.getInstance().getNetworkChecker().isConnected();
        networkListener = new IsNetworkListener() {
            @Override
            public void onNetworkAvailable() {

                // If the status is ignored and listenWhenIgnored is false, networkStatus stays
                // frozen. Every resume may then call this listener again, and it again does
                // nothing.
                if (!ignoreNetworkStatus) {
                    networkStatus = true;

                    // Forward notification to inheritors
                    NetworkAwareActivity.this.onNetworkAvailable();

                } else if (listenWhenIgnored) {
                    // This flag will allow this class to listen but the subclasses
                    // can determine how to behave with it
                    networkStatus = true;
                }
            }

            @Override
            public void onNetworkUnavailable() {

                if (!ignoreNetworkStatus) {
                    networkStatus = false;

                    // Forward notification to inheritors
                    NetworkAwareActivity.this.onNetworkUnavailable();

                } else if (listenWhenIgnored) {
                    // This flag will allow this class to listen but the subclasses
                    // can determine how to behave with it
                    networkStatus = false;
                }
            }
        };
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Validate if the activity is aware of the current status
        boolean isNetwork = AppController.getInstance().getNetworkChecker().isConnected();
        // The listener is registered only between onStart and onStop, so changes made while
        // stopped are caught here. The call goes through networkListener so the ignore flags still
        // apply.
        if (isNetwork != networkStatus) {
            if (isNetwork) {
                networkListener.onNetworkAvailable();
            } else {
                networkListener.onNetworkUnavailable();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the removals in onStop. Registering the error handler also replays any
        // current error state.
        AppController.getInstance().getNetworkChecker().listenForNetworkAvailability(networkListener);
        registerNetworkErrorHandler();
    }

    @Override
    public void onStop() {
        super.onStop();

        AppController.getInstance().getNetworkChecker().stopListening(networkListener);
        AppController.getInstance().getErrorHandler().stopListeningForNetworkErrors(this);
    }

    /**
     * This method will give insight only about the current status, as reported by the network checker
     * @return true/false
     *         Use info about network presence to decide what to do (ping/no ping)
     */
    protected boolean isNetwork() {
        return AppController.getInstance().getNetworkChecker().isNetworkAvailable();
    }

    /**
     * Will register internal network error handlers to listen for the error and act upon them
     */
    private void registerNetworkErrorHandler() {

        ErrorHandler errorHandler = AppController.getInstance().getErrorHandler();
        // Only the first matching error is replayed, in this order: timeout, then service
        // unavailable, then internal server error.
        errorHandler.listenForNetworkErrors(this);

        // Upon re-registration we will notify inheritors about potential error state
        if (errorHandler.isTimeoutNetworkError()) {
            onNetworkTimeout();
        } else if (errorHandler.isServiceUnavailable()) {
            onServiceUnavailable();
        } else if (errorHandler.isInternalServerError()) {
            onInternalServerError();
        }
    }

    /**
     * Errors will be silent
     * @param ignoreNetworkErrors Sets the flag for ignoring network error handling
     */
    public void setIgnoreNetworkErrors(boolean ignoreNetworkErrors) {
        // While true, no error popup is shown, and an existing one is also not dismissed by
        // onNetworkSuccess.
        this.ignoreNetworkErrors = ignoreNetworkErrors;
    }

    /**
     * Triggered when network is available
     */
    @Override
    public void onNetworkAvailable() {
        // Extensions to implement
    }

    /**
     * Triggered when network is unavailable
     */
    @Override
    public void onNetworkUnavailable() {
        // Extensions to implement
    }

    /**
     * Flag to set the network status listening as not important. When set no flags will be
     * changed to indicate the network status
     * @param ignoreNetworkStatus Set to enable/disable the network status listener
     */
    @Override
    public void setIgnoreNetworkStatus(boolean ignoreNetworkStatus) {
        this.ignoreNetworkStatus = ignoreNetworkStatus;
    }

    /**
     * Flag to set the network status listening as in when ignored. If this is set to true
     * network status flag will be kept.
     * This will provide insight of current status.
     * @param listenWhenNetworkStatusIsIgnored Set to enable/disable the network status listener keeping
     */
    @Override
    public void setListenWhenNetworkStatusIsIgnored(boolean listenWhenNetworkStatusIsIgnored) {
        listenWhenIgnored = listenWhenNetworkStatusIsIgnored;
    }

    @Override
    public void onNetworkTimeout() {
        if (!ignoreNetworkErrors) {
            showNetworkErrorPopup(getString(R.string.status_network_timeout));
        }
    }

    @Override
    public void onServiceUnavailable() {
        if (!ignoreNetworkErrors) {
            showNetworkErrorPopup(getString(R.string.status_service_unavailable));
        }
    }

    @Override
    public void onInternalServerError() {
        if (!ignoreNetworkErrors) {
            showNetworkErrorPopup(getString(R.string.status_internal_server_error));
        }
    }

    /**
     * Dismisses the network error popup, unless network errors are ignored
     */
    @Override
    public void onNetworkSuccess() {
        if (!ignoreNetworkErrors) {
            try {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    // Both fields must be cleared together, because a null networkErrorView is
                    // what makes the next error create a new popup.
                    popupWindow = null;
                    networkErrorView = null;
                }
            } catch (Exception e) {
                Logger.e("inspot", "Unable to hide network error popup window. Reason: " + e.getMessage());
            }
        }
    }

    /**
     * Shows the error message in a popup
     * @param errorMessage The message representing the error
     */
    protected void showNetworkErrorPopup(String errorMessage) {

        try {
            // The popup is built only once. Later errors just replace its text, so only the latest
            // message is shown.
            if (networkErrorView == null) {
                networkErrorView = getLayoutInflater().inflate(R.layout.network_error_popup, null);
                TextView tv = networkErrorView.findViewById(R.id.network_error_text_placeholder);
                tv.setText(errorMessage);

                // A full-screen, non-focusable popup, anchored at the bottom. Any failure to show
                // it is logged, not thrown.
                popupWindow = new PopupWindow(networkErrorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                popupWindow.showAtLocation(networkErrorView, Gravity.BOTTOM, 0, 0);

            } else {

                TextView tv = networkErrorView.findViewById(R.id.network_error_text_placeholder);
                tv.setText(errorMessage);
            }

        } catch (Exception e) {

            Logger.e("inspot", "Unable to show network error popup window. Reason: " + e.getMessage());
            // Nothing is shown, so the next error builds and shows the popup again.
            popupWindow = null;
            networkErrorView = null;
        }
    }
}
