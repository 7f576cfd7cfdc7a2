package com.dorlenex.inspot.sharerlib.view.nfc;

import com.dorlenex.inspot.common.model.WifiCredentials;

/**
 * Generic API introduced for data transport from fragment to activity
 */
public interface CredentialsConstructor {

    /**
     * Contract for constructing objects from fields in class
     *
     * @return WifiCredentials object
     */
    WifiCredentials constructCredentials();
}
