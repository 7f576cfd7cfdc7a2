/*
 * Holds the string keys start, cache, end, flag and flags as shared constants.
 */
package com.dorlenex.veles.legacy.websocket;

public class Headers {
    public static final String START = "start";
    public static final String CACHE = "cache";
    public static final String END = "end";
    public static final String FLAG = "flag";
    public static final String FLAGS = "flags";

    /**
     * Private, so the constants holder is never instantiated.
     */
    private Headers() {}
}
