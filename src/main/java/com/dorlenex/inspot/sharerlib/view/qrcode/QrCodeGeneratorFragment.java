/*
 * Shows a QR code for the Wi-Fi credentials passed in the fragment arguments. onCreate computes
 * the target size from the display. Once the view exists, the arguments become a WPA credentials
 * object. QrCodeGenerateOperation encodes its string form into the image view.
 */
package com.dorlenex.inspot.sharerlib.view.qrcode;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.sharerlib.AppConst;
import com.dorlenex.inspot.sharerlib.R;

/**
 * Fragment showing a QR Code with the Wifi credentials passed in its arguments
 */
public class QrCodeGeneratorFragment extends Fragment {

    private ImageView qrView;
    private Point qrViewHolderSize;

    public static QrCodeGeneratorFragment newInstance() {
        return new QrCodeGeneratorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done before any view exists but after attachment, since it reads the activity's display.
        qrViewHolderSize = calculateQrCodeViewSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_code_generator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        qrView = view.findViewById(R.id.qr_code_image_view);

        Button cancel = view.findViewById(R.id.qr_code_generator_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole hosting activity, not only this fragment.
                getActivity().finish();
            }
        });

        // Arguments must be non-null here; the hosting activity creates this fragment only with
        // extras that contain credentials.
        Bundle arguments = getArguments();
        String ssid = arguments.getString(AppConst.CLOUD_SSID);
        String pass = arguments.getString(AppConst.CLOUD_PASSWORD);
        // Security is always WPA here whatever was passed, and the second constructor argument is
        // null.
        WifiCredentials credentials = new WifiCredentials(ssid, null, WifiSecurity.WPA, pass);

        updateUI(credentials);
    }

    private Point calculateQrCodeViewSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Full width minus 20 pixels by half the height minus 20; for example, a 1080x1920 display
        // gives 1060x940.
        size.x = size.x - 20;
        size.y = size.y / 2 - 20;

        return size;
    }

    private void updateUI(WifiCredentials credentials) {
        generateQrCode(credentials.asString());
    }

    private void generateQrCode(String data) {
        new QrCodeGenerateOperation(qrView, qrViewHolderSize.x, qrViewHolderSize.y).execute(data);
    }
}
