package com.dorlenex.inspot.main.view.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.view.NetworkAwareActivity;
import com.dorlenex.inspot.main.view.chart.ChartActivity;
import com.dorlenex.inspot.main.view.statistics.edge.EdgeRouterTrafficFragment;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

/**
 * Shows the cloud's statistics; a tap on the total traffic shows the traffic per edge router in
 * their place (Back returns); the toolbar item opens the cloud's traffic chart. The screen shown is
 * refreshed when the network comes back.
 */
public class StatisticsActivity extends NetworkAwareActivity
        implements StatisticsFragment.OnFragmentInteractionListener, EdgeRouterTrafficFragment.OnEdgeRouterTrafficFragmentInteraction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_standard);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // After recreation the fragment manager has restored the fragment shown.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.statistics_fragment_holder, StatisticsFragment.newInstance()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else if (item.getItemId() == R.id.action_cloud_chart) {
            showCloudChart();
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onTotalTrafficClick() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.statistics_fragment_holder, EdgeRouterTrafficFragment.newInstance())
                .addToBackStack(null).commit();
    }

    /**
     * Opens the cloud's traffic chart; with no device id the chart shows the cloud's edge router.
     */
    private void showCloudChart() {
        CloudDto cloud = AppController.getInstance().getCacheService().getCloud();
        Intent intent = new Intent(this, ChartActivity.class);
        intent.putExtra(ChartActivity.CHART_NAME, cloud != null ? cloud.getName() : getString(R.string.statistics_toolbar));
        intent.putExtra(ChartActivity.CHART_TYPE, ChartActivity.CLOUD_CHART);
        intent.putExtra(ChartActivity.CHART_DATA,
                new int[]{StatisticsDataType.TRAFFIC_IN.ordinal(), StatisticsDataType.TRAFFIC_OUT.ordinal()});
        startActivity(intent);
    }

    @Override
    public void onNetworkAvailable() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.statistics_fragment_holder);
        if (shown instanceof StatisticsAction)
            ((StatisticsAction) shown).onRefresh();
    }
}
