/*
 * Byte codes 1 to 15 for user device fields, read through EntityFlag.getValue; it is the longest
 * of the flag enums.
 */
package com.dorlenex.veles.legacy.websocket;

public enum UserDevicesFlags implements EntityFlag {
    NAME((byte) 1),
    STATUS((byte) 2),
    BLOCK_INTERNET((byte) 3),
    STARRED((byte) 4),
    REGISTERED((byte) 5),
    MAC((byte) 6),
    IP((byte) 7),
    TRAFFIC_IN((byte) 8),
    TRAFFIC_OUT((byte) 9),
    LAST_SEEN((byte) 10),
    CONNECTION_TYPE((byte) 11),
    SIGNAL_STRENGTH((byte) 12),
    UP_TIME((byte) 13),
    /**
     * VAP_REFERENCE and CLOUD_REFERENCE come last, at 14 and 15, after the connection, signal and
     * uptime fields.
     */
    VAP_REFERENCE((byte) 14),
    CLOUD_REFERENCE((byte) 15);

    private final byte value;

    UserDevicesFlags(final byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
