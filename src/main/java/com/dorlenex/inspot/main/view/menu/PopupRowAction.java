/*
 * Fixed set of actions a PopupMenuRow can carry, with SEPARATOR as one of the values.
 */
package com.dorlenex.inspot.main.view.menu;

public enum PopupRowAction {
    DEVICE_STATISTICS, RENAME_NETWORK_DEVICE, RESTART, MAKE_OFFLINE_OR_ONLINE,
    REMOVE, SEPARATOR, USERS_STATISTICS, RENAME_USER, DISABLE_VIP, ENABLE_VIP,
    BLOCK_USER, UNBLOCK_USER, RENAME_WIFI, RENAME_HOTSPOT, CHANGE_PASSWORD, REMOVE_ACCOUNT,
}
