/*
 * Dashboard actions that the fragment forwards to its host activity through DashboardMenuCallback.
 */
package com.dorlenex.inspot.main.view.dashboard;

public enum DashboardMenuItem
{
    SHARE_PASSWORD,
    USER_DEVICES,
    STATS
}
