/*
 * Counts network failures by kind, notifies registered listeners once a kind reaches its
 * threshold, and reports recovery when a success clears the counts. Callers report each failed
 * request through a handle method and each successful one through clear. The three counters and
 * the visible flag are the state shared between those calls. A timeout is announced on its first
 * occurrence and the two server errors only from their third. Listeners sit in a set, so one
 * registered twice is notified once.
 */
package com.dorlenex.inspot.main.control.network;

import android.app.Application;
import android.content.Context;

import com.dorlenex.inspot.common.Logger;

import java.util.HashSet;
import java.util.Set;

public class ErrorHandler {

    private Set<ErrorHandlerListener> listeners;

    private int timeoutCounter = 0;
    private int serviceUnavailableCounter = 0;
    private int internalServerErrorCounter = 0;

    /**
     * Set when any failure is announced and reset only by clear. It suppresses repeated timeout
     * announcements but does not gate the two server-error kinds.
     */
    private boolean visible;

    private static final int TIMEOUT_THRESHOLD                = 1;
    private static final int SERVICE_UNAVAILABLE_THRESHOLD    = 3;
    private static final int INTERNAL_SERVER_ERROR_THRESHOLD  = 3;

    private Context ctx;

    private static final String LOG_CLASS = "inspot [" + ErrorHandler.class.getSimpleName() + "] ";

    public ErrorHandler(Application application) {
        ctx = application.getApplicationContext();
        listeners = new HashSet<>(2);
    }

    public void handleTimeoutError(int method, String url) {
        timeoutCounter++;
        // With a threshold of 1, the first timeout notifies. A second timeout before clear finds
        // visible true and stays silent, as does a timeout after a server error was announced.
        if (isTimeoutNetworkError() && !visible) {
            visible = true;
            Logger.i(LOG_CLASS, "[handleTimeoutError] Number of listeners: " + listeners.size() + ". Counter: " + timeoutCounter);
            for (ErrorHandlerListener listener: listeners) {
                listener.onNetworkTimeout();
            }
        }
    }

    public void handleServiceUnavailable(int method, String url) {
        serviceUnavailableCounter++;
        // There is no visible check here, so from the third counted failure on, each call notifies
        // again: the third, fourth and later calls each fire onServiceUnavailable.
        if (isServiceUnavailable()) {
            visible = true;
            Logger.i(LOG_CLASS, "[handleServiceUnavailable] Number of listeners: " + listeners.size() + ". Counter: " + serviceUnavailableCounter);
            for (ErrorHandlerListener listener: listeners) {
                listener.onServiceUnavailable();
            }
        }
    }

    public void handleInternalServerError(int method, String url) {
        internalServerErrorCounter++;
        if (isInternalServerError()) {
            visible = true;
            Logger.i(LOG_CLASS, "[handleInternalServerError] Number of listeners: " + listeners.size() + ". Counter: " + internalServerErrorCounter);
            for (ErrorHandlerListener listener: listeners) {
                listener.onInternalServerError();
            }
        }
    }

    public void clear(int method, String url) {
        // onNetworkSuccess fires only if some failure had been counted, so a run of successes
        // notifies at most once.
        if (timeoutCounter != 0 || serviceUnavailableCounter != 0 || internalServerErrorCounter != 0) {
            timeoutCounter = 0;
            serviceUnavailableCounter = 0;
            internalServerErrorCounter = 0;
            for (ErrorHandlerListener listener: listeners) {
                listener.onNetworkSuccess();
            }
        }
        visible = false;
    }

    public boolean isTimeoutNetworkError() {
        return timeoutCounter >= TIMEOUT_THRESHOLD;
    }

    public boolean isServiceUnavailable() {
        return serviceUnavailableCounter >= SERVICE_UNAVAILABLE_THRESHOLD;
    }

    public boolean isInternalServerError() {
        return internalServerErrorCounter >= INTERNAL_SERVER_ERROR_THRESHOLD;
    }

    public void listenForNetworkErrors(ErrorHandlerListener listener) {
        listeners.add(listener);
    }

    public void stopListeningForNetworkErrors(ErrorHandlerListener listener) {
        listeners.remove(listener);
    }

    public interface ErrorHandlerListener {
        void onNetworkTimeout();
        void onServiceUnavailable();
        void onNetworkSuccess();
        void onInternalServerError();
    }
}
