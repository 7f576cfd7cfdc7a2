/*
 * Screen that shows a Wi-Fi QR code. If the launch extras carry Wi-Fi credentials, it shows them
 * through QrCodeGeneratorFragment. Otherwise QrCodeHostGeneratorFragment lets the user enter them.
 * The one fragment is put on the back stack, and back finishes the activity rather than emptying
 * the holder.
 */
package com.dorlenex.inspot.sharerlib.view.qrcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.WifiCredentialsUtil;

public class QrCodeGenerator extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_generator);

        Bundle data = getIntent().getExtras();
        Fragment activeFragment;
        if (data != null && WifiCredentialsUtil.bundleContainsWifiCredentials(data)) {
            activeFragment = QrCodeGeneratorFragment.newInstance();
            // The launch extras become the fragment's arguments, where it reads the SSID and
            // password.
            activeFragment.setArguments(data);
        } else {
            activeFragment = QrCodeHostGeneratorFragment.newInstance();
        }

        // After a recreation the fragment manager has restored the fragment and its back stack.
        if (savedInstanceState == null) replaceFragment(activeFragment);
    }

    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(QrCodeGenerator.class.getSimpleName())
                .replace(R.id.qr_code_generator_fragment_holder, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The first fragment is itself a back-stack entry, so a count of 1 means only it is left;
        // popping it would leave an empty holder.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

}
