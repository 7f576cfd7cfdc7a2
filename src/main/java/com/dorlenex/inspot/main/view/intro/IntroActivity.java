package com.dorlenex.inspot.main.view.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.dorlenex.inspot.main.AppConst;

/**
 * Launcher. Hosts IntroFragment, which finds the country, signs the user in and opens the next
 * screen. It stays under the dashboard, so an intent with "EXIT" (sent with CLEAR_TOP when the
 * dashboard is left) closes the app through it.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(AppConst.EXIT, false)) {
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment; a second one would run a
        // second sign-in flow.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, IntroFragment.newInstance()).commit();
        }
    }

    /**
     * Results of requests made on the activity itself (the Play services error dialogs) carry no
     * fragment index, so FragmentActivity does not route them: they are handed to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if ((requestCode >> 16) == 0 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * IntroFragment asks for the location permission through the activity, so the answer lands
     * here and is handed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if ((requestCode >> 16) == 0 && fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
