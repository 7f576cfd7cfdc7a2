/*
 * Common view of the flag enums, each of which supplies its field's one-byte code.
 */
package com.dorlenex.veles.legacy.websocket;

public interface EntityFlag {
    byte getValue();
}
