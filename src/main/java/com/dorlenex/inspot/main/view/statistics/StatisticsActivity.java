package com.dorlenex.inspot.main.view.statistics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.view.NetworkAwareActivity;
import com.dorlenex.inspot.main.view.statistics.edge.EdgeRouterTrafficFragment;

/**
 * Shows the cloud's statistics; a tap on the total traffic shows the traffic per edge router in
 * their place (Back returns). The screen shown is refreshed when the network comes back.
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
    public void onTotalTrafficClick() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.statistics_fragment_holder, EdgeRouterTrafficFragment.newInstance())
                .addToBackStack(null).commit();
    }

    @Override
    public void onNetworkAvailable() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.statistics_fragment_holder);
        if (shown instanceof StatisticsAction)
            ((StatisticsAction) shown).onRefresh();
    }
}
