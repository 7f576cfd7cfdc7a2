/*
 * Shows the wireless-network screen: a toolbar with an Up arrow and a fixed title, above a holder
 * that contains either WirelessNetworkFragment or NoInternetFragment. onCreate picks the first
 * fragment from isNetwork(), and the onNetworkAvailable and onNetworkUnavailable overrides swap it
 * later. Every swap goes through replaceFragment, which records the new fragment in
 * selectedFragment so those overrides can skip a replace when the right fragment is already shown.
 */
package com.dorlenex.inspot.main.view.wifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.view.NetworkAwareActivity;
import com.dorlenex.inspot.main.view.NoInternetFragment;

public class WirelessNetworkActivity extends NetworkAwareActivity {

    /**
     * Fragment last passed to replaceFragment; while it is null both instanceof checks fail, so a
     * replace always happens.
     */
    private Fragment selectedFragment;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless_network);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_standard);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The toolbar's own title is hidden because the title text is set in the toolbar's
            // TextView just below.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleTV = (TextView)findViewById(R.id.toolbar_standard_txt);
        titleTV.setText(R.string.wireless_network_title);

        if (isNetwork())
            replaceFragment(WirelessNetworkFragment.newInstance());
        else
            replaceFragment(NoInternetFragment.newInstance());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wireless_network, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button goes back; other items are handled by the superclass.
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
        // Repeated availability events leave the current fragment in place instead of rebuilding
        // it.
        if (!(selectedFragment instanceof WirelessNetworkFragment))
            replaceFragment(WirelessNetworkFragment.newInstance());
    }

    @Override
    public void onNetworkUnavailable() {
        if (!(selectedFragment instanceof NoInternetFragment))
            replaceFragment(NoInternetFragment.newInstance());
    }

    // REPLACE FRAGMENT
    private void replaceFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        // Set before commit, because commit only schedules the transaction; the instanceof checks
        // must see the new fragment straight away.
        selectedFragment = fragment;
        manager.beginTransaction().replace(R.id.wireless_network_fragment_holder, fragment).commit();
    }
}
