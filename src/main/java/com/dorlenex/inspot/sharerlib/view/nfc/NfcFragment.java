/*
 * Read-only sharing screen that turns the SSID and password passed as fragment arguments into WPA
 * credentials. It hands them to NfcActivity on each beam through constructCredentials. Its cancel
 * button goes through the activity's back handling.
 */
package com.dorlenex.inspot.sharerlib.view.nfc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.sharerlib.AppConst;
import com.dorlenex.inspot.sharerlib.R;

/**
 * NfcFragment
 *
 */
public class NfcFragment extends Fragment implements CredentialsConstructor {

    private WifiCredentials wifiCredentials;

    public NfcFragment() {
        // required empty constructor
    }

    public static NfcFragment newInstance() {
        return new NfcFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments are required: NfcActivity sets them from its intent extras before committing,
        // and a null bundle would throw on the next line.
        final Bundle bundle = getArguments();

        final String cssid = bundle.getString(AppConst.CLOUD_SSID);
        final String cpass = bundle.getString(AppConst.CLOUD_PASSWORD);

        // Security is fixed to WPA. The object is built once here, and constructCredentials
        // returns that same instance on every beam.
        wifiCredentials = new WifiCredentials(cssid, WifiSecurity.WPA, cpass);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nfc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button cancel = (Button) view.findViewById(R.id.nfc_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pop back to previous fragment
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public WifiCredentials constructCredentials() {

        return wifiCredentials;
    }
}
