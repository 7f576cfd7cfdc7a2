/*
 * Byte codes 1 to 11 for network device fields, read through EntityFlag.getValue.
 */
package com.dorlenex.veles.legacy.websocket;

public enum NetworkDeviceFlags implements EntityFlag {
    NAME((byte) 1),
    /**
     * The order differs from the other enums: STARRED is 2 and STATUS comes last at 11, so codes
     * cannot be copied across enums by name.
     */
    STARRED((byte) 2),
    BLOCK_INTERNET((byte) 3),
    MAC((byte) 4),
    IP((byte) 5),
    TRAFFIC_IN((byte) 6),
    TRAFFIC_OUT((byte) 7),
    CPU_LOAD((byte) 8),
    OUTPUT_POWER((byte) 9),
    CLOUD_REFERENCE((byte) 10),
    STATUS((byte) 11);

    private final byte value;

    NetworkDeviceFlags(final byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
