/*
 * Byte codes 1 to 10 for VAP fields, read through EntityFlag.getValue.
 */
package com.dorlenex.veles.legacy.websocket;

public enum VapFlags implements EntityFlag {
    NAME((byte) 1),
    STATUS((byte) 2),
    BLOCK_INTERNET((byte) 3),
    STARRED((byte) 4),
    TRAFFIC_IN((byte) 5),
    TRAFFIC_OUT((byte) 6),
    /**
     * PASSWORD, IP_ADDRESS and USER_CONNECTED take codes 7 to 9, which the other enums give to
     * different fields.
     */
    PASSWORD((byte) 7),
    IP_ADDRESS((byte) 8),
    USER_CONNECTED((byte) 9),
    CLOUD_REFERENCE((byte) 10);

    private final byte value;

    VapFlags(final byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
