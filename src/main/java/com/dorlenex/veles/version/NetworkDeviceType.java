package com.dorlenex.veles.version;

/**
 * EDGE is the router of a cloud; ACCESS_POINT extends its Wi-Fi.
 */
public enum NetworkDeviceType
{
    EDGE,
    ACCESS_POINT
}
