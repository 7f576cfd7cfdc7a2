/*
 * Checks user-entered text before it is used. The two device-name checks test only that the string
 * is non-null and 1 to 30 characters long. The Wi-Fi name, Wi-Fi password and serial number checks
 * match the whole string against a regular expression. Every method returns false for null rather
 * than throwing.
 */
package com.dorlenex.inspot.main.control;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultInputValidator implements InputValidator {

    @Override
    public boolean validateNetworkDeviceName( String name ) {
        return isNotNullAndInLength( name, 1, 30 );
    }

    @Override
    public boolean validateUserDeviceName( String name ) {
        return isNotNullAndInLength( name, 1, 30 );
    }

    @Override
    public boolean validateWifiName( String name ) {
        boolean valid;
        if ( null == name ) {
            valid = false;
        }
        else {
            Pattern ssidPattern;
            // The anchors make the match cover the whole string: 1 to 30 characters, each a
            // letter, digit, underscore, whitespace or one of the other marks in the class.
            ssidPattern = Pattern.compile( "^[A-Za-z0-9_\\s-.]{1,30}$" );
            Matcher matcher = ssidPattern.matcher( name );
            valid = matcher.matches();
        }
        return valid;
    }

    @Override
    public boolean validateFreeWifiName( String name ) {
        boolean valid;
        if ( null == name ) {
            valid = false;
        }
        else {
            Pattern ssidPattern;
            // Same pattern as validateWifiName, so both names follow one rule.
            ssidPattern = Pattern.compile( "^[A-Za-z0-9_\\s-.]{1,30}$" );
            Matcher matcher = ssidPattern.matcher( name );
            valid = matcher.matches();
        }
        return valid;
    }

    @Override
    public boolean validateWifiPassword( String password ) {
        boolean valid;
        if ( null == password ) {
            valid = false;
        }
        else {
            Pattern passwordPattern;
            // Same character class as the Wi-Fi name, but 8 to 63 characters long, so a
            // 7-character password fails.
            passwordPattern = Pattern.compile( "^[A-Za-z0-9_\\s-.]{8,63}$" );
            Matcher matcher = passwordPattern.matcher( password );
            valid = matcher.matches();
        }
        return valid;
    }

    @Override
    public boolean validateSerialNumber( String serialNumber ) {
        boolean valid;
        if ( null == serialNumber ) {
            valid = false;
        }
        else {
            // Exactly 12 ASCII letters or digits; any space or dash fails the match.
            Pattern serialNumberPattern = Pattern.compile( "^[a-zA-Z0-9]{12}$" );
            Matcher matcher = serialNumberPattern.matcher( serialNumber );
            valid = matcher.matches();
        }
        return valid;
    }

    /**
     * Bounds are inclusive. With min 1 and max 30, an empty string and a 31-character string fail,
     * and a 30-character string passes. Length counts UTF-16 chars.
     */
    private boolean isNotNullAndInLength( final String string, final int min, final int max ) {

        boolean valid = false;

        if ( null != string ) {
            int length = string.length();

            if ( length >= min && length <= max ) {
                valid = true;
            }
        }
        return valid;
    }
}
