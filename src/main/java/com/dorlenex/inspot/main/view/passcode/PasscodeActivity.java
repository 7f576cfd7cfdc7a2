package com.dorlenex.inspot.main.view.passcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dorlenex.inspot.main.R;

/**
 * Passcode settings, opened from the dashboard drawer. Shows PasscodeFragment and, on its request,
 * PasscodeChangeFragment on the back stack, which pops itself after a successful change.
 */
public class PasscodeActivity extends AppCompatActivity implements PasscodeFragment.PasscodeCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.passcode_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PasscodeFragment.newInstance()).commit();
        }
    }

    @Override
    public void startChangePasswordFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, PasscodeChangeFragment.newInstance())
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back: it leaves the keypad first, then the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
