/*
 * Declares the one callback a host uses to reload statistics on demand.
 */
package com.dorlenex.inspot.main.view.statistics;

public interface StatisticsAction {

    void onRefresh();

}
