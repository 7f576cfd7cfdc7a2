/*
 * Second step of the add flow: back and next buttons whose clicks go to the host through
 * SecondFragmentListener. Next leads to the QR scan step only when the device has a camera and,
 * from Android 6.0 on, the camera permission is granted. A denied permission leads to
 * skipQrCodeScan. So does a device without a camera, if the user accepts the dialog's offer. After
 * a permission answer the host is called 200 ms later on the UI thread.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.util.CommonUtil;
import com.dorlenex.inspot.main.R;

public class AddInspotSecondFragment extends Fragment implements View.OnClickListener {

    /**
     * Matched in onRequestPermissionsResult to pick out the camera request.
     */
    private static final int CAMERA_REQUEST_PERMISSION = 255;

    private SecondFragmentListener listener;

    public static AddInspotSecondFragment newInstance() {
        AddInspotSecondFragment fragment = new AddInspotSecondFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_inspot_second, container, false);

        // Both buttons share this fragment as their click listener, and onClick tells them apart
        // by view id.
        Button back = (Button) v.findViewById(R.id.buttonSecondBack);
        Button next = (Button) v.findViewById(R.id.buttonSecondNext);

        back.setOnClickListener(this);
        next.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) this.getActivity().findViewById(R.id.add_inspot_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        try {
            listener = (SecondFragmentListener) activity;
        } catch (ClassCastException castException) {

            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement SecondFragmentListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.buttonSecondBack) {

            listener.onSecondFragmentBack();
        }

        else if (view.getId() == R.id.buttonSecondNext) {

            // Camera presence is checked first. In the permission test, SDK_INT is checked before
            // checkSelfPermission, an API 23 method, so that method is only called on 6.0 and
            // later.
            if( CommonUtil.isCameraAvailable(getContext().getPackageManager())) {

                // Android 6.0 permissions model. If permission isn't granted we will be called back by
                // onRequestPermissionsResult().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    // Requested from the fragment, so the answer comes to this fragment's
                    // onRequestPermissionsResult with CAMERA_REQUEST_PERMISSION.
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            CAMERA_REQUEST_PERMISSION);
                } else {
                    // Reached when the permission is already granted, or on versions before 6.0,
                    // where it is granted at install time.
                    listener.onSecondFragmentNext();
                }
            }
            else {

                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(R.string.add_inspot_no_camera_dialog_title);
                alert.setMessage(R.string.add_inspot_no_camera_dialog_message);

                // Accepting switches to manual entry through the host's skipQrCodeScan; the
                // negative button has no listener and only closes the dialog.
                alert.setPositiveButton(R.string.add_inspot_no_camera_dialog_positive_button,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.skipQrCodeScan();
                            }
                        });

                alert.setNegativeButton(R.string.add_inspot_no_camera_dialog_negative_button, null);

                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch( requestCode ) {

            case CAMERA_REQUEST_PERMISSION:

                // An empty grantResults counts as a denial, so the flow falls back to manual
                // entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    onSecondFragmentNextDelayed();
                } else {
                    onCameraPermissionDenied();
                }
                // Any other request code is ignored.
                break;
        }
    }

    private void onCameraPermissionDenied() {

        // Calls skipQrCodeScan on the UI thread 200 ms after the permission answer instead of from
        // within the callback.
        ThreadManager.delayOnUiThread(new Runnable() {

            @Override
            public void run() {
                listener.skipQrCodeScan();
            }
        }, 200);
    }

    private void onSecondFragmentNextDelayed() {

        // Same 200 ms UI-thread delay before moving on to the scan step.
        ThreadManager.delayOnUiThread(new Runnable() {

            @Override
            public void run() {
               listener.onSecondFragmentNext();
            }
        }, 200);
    }

    /**
     * Implemented by the host activity; onAttach throws ClassCastException if it isn't.
     */
    public interface SecondFragmentListener {

        void onSecondFragmentNext();
        void onSecondFragmentBack();
        void skipQrCodeScan();
    }
}
