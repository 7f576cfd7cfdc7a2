package com.dorlenex.inspot.main.view.devices;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.view.NetworkAwareActivity;
import com.dorlenex.inspot.main.view.NoInternetFragment;
import com.dorlenex.inspot.main.view.chart.ChartActivity;
import com.dorlenex.veles.version.NetworkDeviceType;
import com.dorlenex.veles.version.home.NetworkDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

/**
 * Shows the inSpot devices of the active cloud, or the no-internet screen while the network is
 * down, and opens a device's statistics chart.
 */
public class InspotDevicesActivity extends NetworkAwareActivity implements InspotDevicesFragment.FragmentChanger {

    private Fragment selectedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspot_devices);
        Toolbar toolbar = (Toolbar) findViewById(R.id.inspot_devices_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (isNetwork())
            replaceFragment(InspotDevicesFragment.newInstance());
        else
            replaceFragment(NoInternetFragment.newInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onNetworkAvailable() {
        if (!(selectedFragment instanceof InspotDevicesFragment))
            replaceFragment(InspotDevicesFragment.newInstance());
    }

    @Override
    public void onNetworkUnavailable() {
        // The title goes with the list; the list shows it again when it comes back.
        if (!(selectedFragment instanceof NoInternetFragment)) {
            findViewById(R.id.inspot_devices_toolbar_txt).setVisibility(View.GONE);
            replaceFragment(NoInternetFragment.newInstance());
        }
    }

    /**
     * Opens the chart of one device, with its CPU load to begin with.
     */
    @Override
    public void showStatistics(NetworkDeviceDto device) {
        Intent intent = new Intent(this, ChartActivity.class);
        intent.putExtra(ChartActivity.CHART_ID, device.getId());
        intent.putExtra(ChartActivity.CHART_NAME, device.getName());
        intent.putExtra(ChartActivity.CHART_TYPE, ChartActivity.DEVICE_CHART);
        intent.putExtra(ChartActivity.IS_EDGE, NetworkDeviceType.EDGE.equals(device.getType()));
        intent.putExtra(ChartActivity.CHART_DATA, new int[]{StatisticsDataType.CPU.ordinal()});
        startActivity(intent);
    }

    private void replaceFragment(Fragment fragment) {
        selectedFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.inspot_devices_fragment_holder, fragment).commit();
    }
}
