/*
 * Callbacks that NetworkAvailabilityChecker invokes when connectivity flips.
 */
package com.dorlenex.inspot.main.control.network;

public interface IsNetworkListener {

    void onNetworkAvailable();
    void onNetworkUnavailable();

}
