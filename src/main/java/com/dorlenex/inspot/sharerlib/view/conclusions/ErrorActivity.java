package com.dorlenex.inspot.sharerlib.view.conclusions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlenex.inspot.sharerlib.R;

/**
 * Shows the message of a failed receive (ERROR_MESSAGE) until the user dismisses it.
 */
public class ErrorActivity extends AppCompatActivity {

    /**
     * The key the QR reader and the NFC screen write; its package part says view, not
     * view.conclusions.
     */
    public static final String ERROR_MESSAGE = "com.dorlenex.inspot.sharerlib.view.ErrorActivity.ERROR_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        ((TextView) findViewById(R.id.error_message)).setText(getIntent().getStringExtra(ERROR_MESSAGE));

        Button ok = (Button) findViewById(R.id.error_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
