/*
 * Joins Volley's success and error listener types in one callback that also carries a set of
 * expected HTTP status codes, by default 200, 400, 401 and 503. The varargs constructor replaces
 * that whole set, except when it is handed a null array.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.Response;

public abstract class VelesCallback<T> implements Response.Listener<T>, Response.ErrorListener {
    private int[] expectedServerCodes = {200, 400, 401, 503};

    public VelesCallback() {
    }

    public VelesCallback(int... expectedServerCodes) {
        if (expectedServerCodes != null) {
            this.expectedServerCodes = expectedServerCodes;
        }
    }

    public int[] getExpectedServerCodes() {
        return expectedServerCodes;
    }
}
