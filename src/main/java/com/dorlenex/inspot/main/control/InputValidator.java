/*
 * Declares one boolean check for each kind of user-entered text: device names, Wi-Fi names, the
 * Wi-Fi password and serial numbers.
 */
package com.dorlenex.inspot.main.control;

public interface InputValidator {

    boolean validateNetworkDeviceName( String name );

    boolean validateUserDeviceName( String name );

    boolean validateWifiName( String name );

    boolean validateFreeWifiName( String name );

    boolean validateWifiPassword( String password );

    boolean validateSerialNumber( String serialNumber );

}
