/*
 * Static helpers that convert between dp and pixels using the app's display density, and that turn
 * errors into text. The error overloads pick a localized string resource, and a server
 * ErrorMessage is preferred over a VolleyError. volleyErrorToString builds a log-style message
 * instead.
 */
package com.dorlenex.inspot.main.control;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.volley.VolleyError;
import com.dorlenex.inspot.main.R;
import com.dorlenex.veles.ErrorMessage;

public class Util {
    /**
     * Private, so the class is never instantiated.
     */
    private Util() {
    }

    public static int recalculateDpToPx( int dp ) {
        // applyDimension returns a float that the cast truncates: at density 1.5, 3 dp is 4.5 px,
        // which becomes 4.
        return ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, AppController
                .getInstance().getResources().getDisplayMetrics() );
    }

    public static int recalculatePxToDp( int px ) {
        DisplayMetrics metrics = AppController.getInstance().getResources().getDisplayMetrics();
        // Rounds to the nearest whole number: 5 px at density 1.5 is 3.33 dp, which gives 3.
        return Math.round( px / metrics.density );
    }

    public static String getError( Context ctx, VolleyError volleyError,
                                   ErrorMessage errorMessage ) {
        String errorMsg = null;
        // The ErrorMessage wins whenever both are given, and volleyError is then ignored.
        if ( null != errorMessage ) {
            errorMsg = getError( ctx, errorMessage );
        }
        else {
            errorMsg = getError( ctx, volleyError );
        }
        return errorMsg;
    }

    public static String getError( Context ctx, ErrorMessage errorMessage ) {
        String errorMsg = null;
        // errorMessage must not be null, since a switch on a null enum throws
        // NullPointerException.
        switch ( errorMessage ) {
            case SUN_ERR_SERVER:
            case SUN_ERR_COMMAND_SYNTAX:
            case SUN_ERR_DB:
                errorMsg = ctx.getString( R.string.status_error_server );
                break;
            case SUN_ERR_TOKEN:
                errorMsg = ctx.getString( R.string.status_error_token );
                break;
            case SUN_ERR_ALREADY_IN_USE:
                errorMsg = ctx.getString( R.string.status_device_in_use );
                break;
            case SUN_ERR_DUPLICATE_NAME:
                errorMsg = ctx.getString( R.string.status_duplicate_name );
                break;
            case SUN_ERR_INVALID_SERIAL:
                errorMsg = ctx.getString( R.string.status_invalid_serial_number );
                break;
            case SUN_ERR_ENTITY_VALIDATION:
                errorMsg = ctx.getString( R.string.status_entity_validation );
                break;
            case SUN_ERR_NO_ENTITIES:
                errorMsg = ctx.getString( R.string.status_no_entities );
                break;
            // Every code not listed above maps to the unknown-error text.
            default:
                errorMsg = ctx.getString( R.string.status_unknown );
                break;
        }
        return errorMsg;
    }

    public static String getError( Context ctx, VolleyError error ) {
        // The error's details are not used; every network error gives the same text.
        return ctx.getString( R.string.status_general_network_error );
    }

    public static String volleyErrorToString( VolleyError error ) {
        // A null error yields the literal text null rather than a null reference.
        String message = "null";
        if ( error != null ) {
            if ( error.networkResponse == null ) {
                message = error.getMessage() + " [time=" + error
                        .getNetworkTimeMs() + "]";
            }
            else {
                // Example: a 404 response after 120 ms gives the message followed by [code= 404,
                // time=120].
                message = error.getMessage() + " [code= " + error
                        .networkResponse.statusCode +
                          ", time=" + error.getNetworkTimeMs() + "]";
            }
        }
        return message;
    }
}
