/*
 * Checked exception that WifiCredentials.getWifiCredential throws when text does not match the
 * WIFI:S:...;T:...;P:...;; layout; each constructor passes its message and cause straight to
 * Exception.
 */
package com.dorlenex.inspot.common.exception;

public class WifiCredentialsParsingException extends Exception {

    public WifiCredentialsParsingException() {
    }

    public WifiCredentialsParsingException(String detailMessage) {
        super(detailMessage);
    }

    public WifiCredentialsParsingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WifiCredentialsParsingException(Throwable throwable) {
        super(throwable);
    }

}
