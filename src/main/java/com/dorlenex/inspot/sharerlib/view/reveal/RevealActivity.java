package com.dorlenex.inspot.sharerlib.view.reveal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlenex.inspot.sharerlib.AppConst;
import com.dorlenex.inspot.sharerlib.R;

/**
 * Shows the Wi-Fi name and password passed in the extras (CSSID, CPASS) in plain text.
 */
public class RevealActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reveal);

        ((TextView) findViewById(R.id.reveal_ssid)).setText(getIntent().getStringExtra(AppConst.CLOUD_SSID));
        ((TextView) findViewById(R.id.reveal_password)).setText(getIntent().getStringExtra(AppConst.CLOUD_PASSWORD));

        Button close = (Button) findViewById(R.id.reveal_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
