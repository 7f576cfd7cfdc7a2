package com.dorlenex.inspot.sharerlib.view.conclusions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlenex.inspot.sharerlib.R;

/**
 * Confirms a finished share: success_type 0 when this device saved the received network, 1 when
 * it sent the credentials.
 */
public class SuccessActivity extends AppCompatActivity {

    private static final String SUCCESS_TYPE = "success_type";
    private static final int TYPE_SENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        boolean sent = getIntent().getIntExtra(SUCCESS_TYPE, 0) == TYPE_SENT;
        ((TextView) findViewById(R.id.success_message)).setText(sent
                ? R.string.sharer_success_sent : R.string.sharer_success_saved);

        Button ok = (Button) findViewById(R.id.success_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reader and NFC screens started this for a result and close on its return.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
