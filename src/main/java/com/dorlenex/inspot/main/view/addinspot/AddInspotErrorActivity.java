/*
 * Shows an error screen. The message from the ERROR_MESSAGE extra goes to AddInspotErrorFragment,
 * and when that fragment reports a tap the activity runs its normal back handling. Up is hidden
 * and the menu key is consumed.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.dorlenex.inspot.main.R;

public class AddInspotErrorActivity extends AppCompatActivity implements AddInspotErrorFragment.ErrorFragmentListener {

    public static final String ERROR_MESSAGE = "com.dorlenex.inspot.main.AddInspotErrorActivity.ERROR_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_inspot_error);

        //Setup app bar
        Toolbar toolbar = (Toolbar)findViewById(R.id.add_inspot_error_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Null when the extra is absent, and then the fragment receives a null message.
        String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE);

        AddInspotErrorFragment addInspotError = AddInspotErrorFragment.newInstance(errorMessage);
        // After recreation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            // No back stack entry is added, so the onBackPressed call from onErrorFragmentClick
            // finishes this activity.
            this.getSupportFragmentManager().beginTransaction().add(R.id.add_inspot_error_fragment_holder, addInspotError).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_MENU) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onErrorFragmentClick() {
        onBackPressed();
    }
}
