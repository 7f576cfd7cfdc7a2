/*
 * Byte codes 1 to 9 for cloud fields, read through EntityFlag.getValue; NAME through TRAFFIC_OUT
 * use the same codes as in GroupFlags and VapFlags.
 */
package com.dorlenex.veles.legacy.websocket;

public enum CloudFlags implements EntityFlag {
    NAME((byte) 1),
    STATUS((byte) 2),
    BLOCK_INTERNET((byte) 3),
    STARRED((byte) 4),
    TRAFFIC_IN((byte) 5),
    TRAFFIC_OUT((byte) 6),
    U_PNP((byte) 7),
    WIFI_PASSWORD((byte) 8),
    COUNTRY((byte) 9);

    private final byte value;

    CloudFlags(final byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
