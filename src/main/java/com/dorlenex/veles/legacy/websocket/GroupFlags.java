/*
 * Byte codes 1 to 8 for group fields, read through EntityFlag.getValue; CLOUD_REFERENCE is 7 here
 * but 10 in VapFlags and NetworkDeviceFlags.
 */
package com.dorlenex.veles.legacy.websocket;

public enum GroupFlags implements EntityFlag {
    NAME((byte) 1),
    STATUS((byte) 2),
    BLOCK_INTERNET((byte) 3),
    STARRED((byte) 4),
    TRAFFIC_IN((byte) 5),
    TRAFFIC_OUT((byte) 6),
    CLOUD_REFERENCE((byte) 7),
    ENABLED((byte) 8);

    private final byte value;

    GroupFlags(final byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
