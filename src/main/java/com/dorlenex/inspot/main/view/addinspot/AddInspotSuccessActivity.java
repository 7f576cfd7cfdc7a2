/*
 * Hosts the success screen of the add flow. On first creation it reads the message extra and puts
 * a fragment carrying that message into the holder. When the fragment's button is pressed, it
 * leaves through the normal back path. The toolbar shows neither a title nor an up button, and the
 * menu key is swallowed.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.dorlenex.inspot.main.R;

public class AddInspotSuccessActivity extends AppCompatActivity implements AddInspotSuccessFragment.SuccessFragmentListener {

    /**
     * Intent extra key for the message text; the wait screen puts one of two string resources
     * here.
     */
    public static final String SUCCESS_MESSAGE = "com.dorlenex.inspot.main.AddInspotSuccessActivity.SUCCESS_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_inspot_success);

        // Add Toolbar to the activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.add_inspot_success_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Hide title in the toolbar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Hide Home as up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // After recreation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            String message = getIntent().getStringExtra(SUCCESS_MESSAGE);
            AddInspotSuccessFragment addInspotSuccess = AddInspotSuccessFragment.newInstance(message);
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.add_inspot_success_fragment_holder, addInspotSuccess)
                .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the menu key marks it handled, so no menu opens; every other key goes
        // to the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccessFragmentClick() {
        // Back finishes this screen, and the wait screen ignores the result code of this return,
        // so the flow still ends as a success.
        onBackPressed();
    }
}
