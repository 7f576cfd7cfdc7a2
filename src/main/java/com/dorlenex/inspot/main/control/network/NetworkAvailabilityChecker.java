/*
 * Tracks whether the device has an active, connected network and notifies registered listeners
 * when that state flips. The constructor reads the current state and then registers a broadcast
 * receiver for connectivity changes. The receiver re-queries the system and calls listeners only
 * when the result differs from the cached value. isNetworkAvailable returns that cached value,
 * while isConnected asks the system on every call.
 */
package com.dorlenex.inspot.main.control.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkAvailabilityChecker {

    private Context context;
    private boolean isInternet;
    private List<IsNetworkListener> networkListeners;

    private static final String LOG_CLASS = "inspot [" + NetworkAvailabilityChecker.class.getSimpleName() + "] ";

    public NetworkAvailabilityChecker(Context context) {
        this.context = context;
        isInternet = isConnected();
        // The list must exist before registerReceiver below, because the receiver iterates it on
        // the first change it sees.
        networkListeners = new ArrayList<>();
        BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isNetwork = isConnected();
                // Broadcasts that leave the connected state as it was notify no one, so listeners
                // see only transitions.
                if (isInternet != isNetwork) {
                    isInternet = isNetwork;
                    updateListenersInternetAvailability();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkStateReceiver, filter);
    }

    public boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as not connected.
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isInternet;
    }

    private void updateListenersInternetAvailability() {
        if (isInternet) {
            // The list allows duplicates, so a listener added twice is called twice per change.
            for (IsNetworkListener l : networkListeners) {
                l.onNetworkAvailable();
            }
        }
        else {
            for (IsNetworkListener l : networkListeners) {
                l.onNetworkUnavailable();
            }
        }
    }

    public void listenForNetworkAvailability(IsNetworkListener listener) {
        networkListeners.add(listener);
    }

    public void stopListening(IsNetworkListener listener) {
        networkListeners.remove(listener);
    }



}
