/*
 * Fragment for the receive tab: it inflates the receive layout and forwards a tap on the
 * QR-reading option to the host activity through ScreenManager.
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

public class ReceiveOptionsFragment extends Fragment {

    private ScreenManager screenManager;

    public ReceiveOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ReceiveOptionsFragment.
     */
    public static ReceiveOptionsFragment newInstance() {
        return new ReceiveOptionsFragment();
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
        return inflater.inflate(R.layout.fragment_receive, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout shareViaQrRead = (LinearLayout)view.findViewById(R.id.share_via_qr_read);

        shareViaQrRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers a click that arrives when screenManager was never set.
                if (screenManager != null)
                    screenManager.startQrCodeReader();
            }
        });
    }
}
