package com.dorlenex.inspot.sharerlib.view.nfc;

/**
 * Generic API introduced for preventing nfc fragments pushing message on a WiFi configuration error.
 */
public interface NfcController {

    /**
     * Allows to push a message on NFC
     */
    void enablePushMessage();

    /**
     * Disables pushing message on NFC
     */
    void disablePushMessageNfc();
}
