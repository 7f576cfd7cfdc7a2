/*
 * Activity that scans a Wi-Fi QR code through QrCodeReaderFragment and shows the outcome. It
 * implements ResultNotifier, which the fragment casts its context to on attach. Success opens
 * SuccessActivity and finishes this screen once that returns. An error opens ErrorActivity and
 * leaves the scanner underneath.
 */
package com.dorlenex.inspot.sharerlib.view.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.view.conclusions.ErrorActivity;
import com.dorlenex.inspot.sharerlib.view.conclusions.ResultNotifier;
import com.dorlenex.inspot.sharerlib.view.conclusions.SuccessActivity;

public class QrCodeReader extends AppCompatActivity implements ResultNotifier {

    /**
     * Marks the SuccessActivity launch so onActivityResult can recognise its return.
     */
    private static final int SUCCESS_REQUEST_CODE = 11113;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reader);

        Fragment activeFragment = QrCodeReaderFragment.newInstance();

        // After a recreation the fragment manager has restored the fragment and its back stack.
        if (savedInstanceState == null) replaceFragment(activeFragment);
    }

    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(QrCodeGenerator.class.getSimpleName())
                .replace(R.id.qr_code_reader_fragment_holder, fragment)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed so it has no effect on this screen.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The only fragment is a back-stack entry, so with one entry back finishes rather than
        // leaving an empty holder.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            getSupportFragmentManager().popBackStack();
        else {
            finish();
        }
    }

    @Override
    public void showSuccess() {
        Intent intent = new Intent(this, SuccessActivity.class);
        Bundle extras = new Bundle();
        // The success screen gets type 0 under the "success_type" key.
        extras.putInt("success_type", 0);
        intent.putExtras(extras);
        this.startActivityForResult(intent, SUCCESS_REQUEST_CODE);
    }

    @Override
    public void showError(String errorMessage) {
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra(ErrorActivity.ERROR_MESSAGE, errorMessage);
        // Started without a result, so this activity stays open when the error screen closes.
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SUCCESS_REQUEST_CODE) {
            // Any result from the success screen, including cancel, closes the reader.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
