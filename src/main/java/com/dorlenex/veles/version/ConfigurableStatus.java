package com.dorlenex.veles.version;

/**
 * State of a device or user device that can be switched on and off. UNREACHABLE: switched but not
 * answering yet.
 */
public enum ConfigurableStatus
{
    ON,
    OFF,
    UNREACHABLE
}
