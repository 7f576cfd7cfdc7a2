package com.dorlenex.inspot.main.view.passcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;

/**
 * Lock screen started by PasscodeManager when the app comes back to the foreground. The hosted
 * PasscodeCheckFragment finishes this activity once the right passcode is entered.
 */
public class PasscodeCheckActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.passcode_check_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PasscodeCheckFragment.newInstance()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // In a security check ("SCRCHCK"), Back must not uncover the app: it sends the whole task
        // to the background and the lock stays on top.
        if (getIntent().getBooleanExtra(AppConst.SECURE_CHECK, false)) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
