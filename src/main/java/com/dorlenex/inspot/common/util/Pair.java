package com.dorlenex.inspot.common.util;

/**
 * Two values held together. Unlike android.util.Pair, both fields can be reassigned.
 */
public class Pair<F, S> {

    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
