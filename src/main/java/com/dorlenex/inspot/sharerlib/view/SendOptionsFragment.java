/*
 * Fragment for the send tab: it offers QR generation, NFC and password reveal, and forwards each
 * tap to the host activity through ScreenManager. The reveal option is hidden unless the
 * fragment's arguments carry Wi-Fi credentials. SharerMainActivity supplies these arguments from
 * its own intent extras.
 */
package com.dorlenex.inspot.sharerlib.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.WifiCredentialsUtil;

public class SendOptionsFragment extends Fragment {

    private ScreenManager screenManager;

    public SendOptionsFragment() {
        // Required empty public constructor
    }

    public static SendOptionsFragment newInstance() {
        return new SendOptionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ScreenManager; otherwise attaching fails at once with a
            // clearer message.
            screenManager = (ScreenManager)context;
        }

        catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ScreenManager.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_send, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each option's view id must exist in fragment_send; a missing id makes findViewById
        // return null and setting the listener then throws.
        LinearLayout shareViaQrGenerate = (LinearLayout)view.findViewById(R.id.share_via_qr_write);
        shareViaQrGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenManager != null)
                    screenManager.startQrGenerator();
            }
        });

        // The NFC option is always shown; the host checks for an adapter only when it is tapped.
        LinearLayout shareViaNfc = (LinearLayout)view.findViewById(R.id.share_via_nfc);
        shareViaNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenManager != null)
                    screenManager.startNfc();
            }
        });

        LinearLayout revealPassword = (LinearLayout)view.findViewById(R.id.share_via_reveal_my_password);
        revealPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenManager != null)
                    screenManager.startRevealPassword();
            }
        });

        // Do not show 'Reveal my password' screen if
        // bundle does not contain required wifi credentials
        Bundle bundle = getArguments();
        // The listener is still attached before the check, so hiding with GONE only removes the
        // option from view and layout.
        if (bundle == null || !WifiCredentialsUtil.bundleContainsWifiCredentials(bundle))
            revealPassword.setVisibility(View.GONE);
    }
}
