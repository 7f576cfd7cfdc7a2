package com.dorlenex.inspot.main.view.users;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.view.NetworkAwareActivity;
import com.dorlenex.inspot.main.view.NoInternetFragment;

/**
 * Shows the user devices with the filter spinner and the search field above them, or the
 * no-internet screen, and swaps between them as connectivity changes.
 */
public class UserDevicesActivity extends NetworkAwareActivity {

    private Fragment selectedFragment;
    private Spinner spinner;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_devices);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.user_devices_title);

        // The fragment compares the selected String with these three labels.
        spinner = (Spinner) findViewById(R.id.user_devices_spinner);
        ArrayAdapter<String> filters = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.user_device_filter_all),
                getString(R.string.user_device_filter_blocked_devices),
                getString(R.string.user_device_filter_vips)});
        filters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(filters);

        searchView = (SearchView) findViewById(R.id.user_devices_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (selectedFragment instanceof HasSearch) {
                    ((HasSearch) selectedFragment).search(newText);
                }
                return true;
            }
        });

        if (isNetwork())
            replaceFragment(UserDevicesFragment.newInstance());
        else
            replaceFragment(NoInternetFragment.newInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNetworkAvailable() {
        if (!(selectedFragment instanceof UserDevicesFragment)) {
            UserDevicesFragment fragment = UserDevicesFragment.newInstance();
            replaceFragment(fragment);
            getSupportFragmentManager().executePendingTransactions();
            // A new fragment starts with filter ALL and no search: give it what the views show.
            fragment.onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
            fragment.search(searchView.getQuery().toString());
        }
    }

    @Override
    public void onNetworkUnavailable() {
        if (!(selectedFragment instanceof NoInternetFragment))
            replaceFragment(NoInternetFragment.newInstance());
    }

    private void replaceFragment(Fragment fragment) {
        selectedFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.user_devices_fragment_holder, fragment).commit();
    }
}
