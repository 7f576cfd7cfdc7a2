/*
 * Gives each account field a byte code from 1 to 14, read through EntityFlag.getValue.
 */
package com.dorlenex.veles.legacy.websocket;

public enum AccountFlags implements EntityFlag {
    NAME((byte) 1),
    FULL_NAME((byte) 2),
    EMAIL((byte) 3),
    ORGANIZATION((byte) 4),
    LAST_LOGIN((byte) 5),
    USER_PHOTO((byte) 6),
    LANGUAGE((byte) 7),
    STREET((byte) 8),
    CITY((byte) 9),
    COUNTRY((byte) 10),
    POSTAL_CODE((byte) 11),
    RECEIVE_NEWSLETTER((byte) 12),
    EDITION((byte) 13),
    MAIL_NOTIFICATION((byte) 14);

    /**
     * Codes are unique within this enum but repeat across the other flag enums, so a code names a
     * field only together with its enum.
     */
    private final byte value;

    AccountFlags(final byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
