/*
 * Lists the error codes carried by DataJson, each constant paired with a numeric code that
 * getErrorMessage maps back to its constant.
 */
package com.dorlenex.veles;

public enum ErrorMessage {
    SUN_ERR_NONE(0),
    SUN_ERR_SERVER(1),
    SUN_ERR_DB(2),
    SUN_ERR_TOKEN(3),
    SUN_ERR_COMMAND_SYNTAX(4),
    SUN_ERR_ALREADY_IN_USE(5),
    SUN_ERR_UUID(6),
    SUN_ERR_DUPLICATE_NAME(7),
    SUN_ERR_NO_ENTITIES(8),
    SUN_ERR_INVALID_SERIAL(9),
    SUN_ERR_ENTITY_VALIDATION(300),
    SUN_ERR_BAD_REQUESTS(301),
    SUN_ERR_UNKNOWN_CLIENT(302),
    SUN_ERR_INVALID_HTTP_RESPONSE(303),
    AUTHORIZATION_CODE_ALREADY_EXCHANGED(304),
    JSON_SERIALIZATION_ERROR(305);

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static final ErrorMessage[] errorMessages = values();

    private int number;

    ErrorMessage(final int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Scans in declaration order; for example, 301 yields SUN_ERR_BAD_REQUESTS.
     */
    public static ErrorMessage getErrorMessage(final int number) {
        for (final ErrorMessage error : errorMessages) {
            if (number == error.getNumber()) {
                return error;
            }
        }

        // A code with no constant, such as 10 or 299, throws here rather than returning null.
        throw new IllegalStateException("Unsupported error message: " + number);
    }
}
