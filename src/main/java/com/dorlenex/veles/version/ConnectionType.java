package com.dorlenex.veles.version;

/**
 * How a user device is connected to its inSpot.
 */
public enum ConnectionType
{
    WIFI,
    CABLE
}
