/*
 * Host calls the dashboard uses to switch screens and set the bar colors.
 */
package com.dorlenex.inspot.main.view.dashboard;

public interface DashboardScreenManager {

    void showDashboard();
    void showDashboardAdd();
    void setToolbarColor(int color);
    void setStatusBarColor(int color);
}
