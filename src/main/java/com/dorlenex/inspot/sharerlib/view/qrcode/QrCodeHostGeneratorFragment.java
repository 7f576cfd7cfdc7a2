/*
 * Lets the user build a Wi-Fi QR code from a typed SSID and password and a WEP or WPA choice. The
 * form is prefilled with the currently connected SSID. Each text edit recolors the fields at once,
 * but the code is regenerated only after a one-second typing pause, while a spinner change
 * regenerates immediately. Valid input is encoded by QrCodeGenerateOperation into the image view;
 * invalid input hides the image and shows the empty-state text. A keyboard listener shrinks the QR
 * area and hides Cancel while the keyboard is open.
 */
package com.dorlenex.inspot.sharerlib.view.qrcode;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.common.util.CommonUtil;
import com.dorlenex.inspot.sharerlib.AppController;
import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.WifiCredentialsUtil;
import com.dorlenex.inspot.sharerlib.view.adapter.WifiSecurityAdapter;

import java.util.Date;

public class QrCodeHostGeneratorFragment extends Fragment
                                         implements AdapterView.OnItemSelectedListener,
                                                    TextWatcher {

    private ImageView qrView;
    private Point qrViewHolderSize;
    private Spinner spinner;
    private TextView ssidText;
    private TextView qrCodeEmpty;
    private TextView passwordText;
    /**
     * Spinner choices in display order; selectedSecurityIndex indexes this array, so it stays 0 or
     * 1.
     */
    private WifiSecurity[] filteredWifiSecurityValues = {WifiSecurity.WEP, WifiSecurity.WPA};
    private int selectedSecurityIndex;

    /**
     * Created with the fragment on the main thread, so the posted runnables run there and may
     * touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Time of the latest text edit in milliseconds, or -1 once a regeneration has run.
     */
    private long typeTime = -1;

    public static Fragment newInstance() {
        return new QrCodeHostGeneratorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_code_host_generator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button cancel = view.findViewById(R.id.qr_code_generator_host_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        qrView = view.findViewById(R.id.qr_code_image_host_view);
        // The size is taken here, after attachment: full display width minus 20 by half the height
        // minus 20.
        qrViewHolderSize = calculateQrCodeViewSize();

        spinner = view.findViewById(R.id.qr_code_generator_host_spinner);
        ssidText = view.findViewById(R.id.qr_code_generator_host_ssid);
        qrCodeEmpty = view.findViewById(R.id.qr_code_empty);
        final LinearLayout qrCodeContainer = view.findViewById(R.id.qr_code_container);
        passwordText = view.findViewById(R.id.qr_code_generator_host_password);

        WifiSecurityAdapter adapter = new WifiSecurityAdapter(getActivity(),
                                                              R.layout.spinner_wifi_security_item,
                                                              R.id.spinner_wifi_security_item_text,
                                                              filteredWifiSecurityValues);
        spinner.setAdapter(adapter);

        // With a connected network, the form starts with its SSID, WPA and an empty password;
        // otherwise the fields stay as inflated.
        String actualWifiSsid = AppController.getInstance(getContext())
                .getWifiConfigManager().getCurrentSsid();
        if (actualWifiSsid != null) {
            init(new WifiCredentials(actualWifiSsid, WifiSecurity.WPA, ""));
        }

        // Listeners are added only after the prefill, so the setText calls in init do not start a
        // delayed regeneration.
        ssidText.addTextChangedListener(this);
        passwordText.addTextChangedListener(this);
        spinner.setOnItemSelectedListener(this);

        CommonUtil.setKeyboardVisibilityListener(getActivity(), new CommonUtil.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                // With the keyboard open, the QR container's weight drops from 1 to 0.6 and Cancel
                // is hidden to make room for the fields.
                if (keyboardVisible) {
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.6f);
                    qrCodeContainer.setLayoutParams(param);
                    cancel.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
                    qrCodeContainer.setLayoutParams(param);
                    cancel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A regeneration still waiting for a typing pause would run without a context.
        mHandler.removeCallbacksAndMessages(null);
    }

    private Point calculateQrCodeViewSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        size.x = size.x - 20;
        size.y = size.y / 2 - 20;

        return size;
    }

    private void init(WifiCredentials wifiCredentials) {
        ssidText.setText(wifiCredentials.getSsid());
        passwordText.setText(wifiCredentials.getPassword());
        // Stored before the validation below, which reads this index to choose the password rule.
        selectedSecurityIndex = getFilteredWifiSecurityPositionByType(wifiCredentials.getSecurity());
        spinner.setSelection(getFilteredWifiSecurityPositionByType(wifiCredentials.getSecurity()));
        validateInputsAndGenerateQrCode();
    }

    private int getFilteredWifiSecurityPositionByType(WifiSecurity wifiSecurity) {
        // WEP maps to 0 and every other security, not only WPA, maps to 1; for example, WPA
        // returns 1.
        return wifiSecurity != filteredWifiSecurityValues[0] ? 1 : 0;
    }

    private void generateQrCode(String data) {
        // The empty-state text is swapped for the image before the bitmap exists; the task fills
        // the view later on the main thread.
        qrCodeEmpty.setVisibility(View.GONE);
        qrView.setVisibility(View.VISIBLE);
        new QrCodeGenerateOperation(qrView, qrViewHolderSize.x, qrViewHolderSize.y).execute(data);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Recolors the fields on every edit, while the QR code itself waits for the pause below.
        validateInputs();
        typeTime = new Date().getTime();
        // Regenerate the QR code only once typing has paused for a second
        Runnable regenerateAfterPause = new Runnable() {
            @Override
            public void run() {
                // Each edit posts its own runnable, which rechecks once a second. For example,
                // with edits at 0 ms and 400 ms, the runnable from the second edit first sees 0 ms
                // and reposts. At 1400 ms it sees 1000 ms and regenerates.
                if (new Date().getTime() - typeTime >= 1000) {
                    mHandler.removeCallbacks(this);
                    validateInputsAndGenerateQrCode();
                    // -1 records that the latest edit has been handled.
                    typeTime = -1;
                } else {
                    // A later edit refreshed typeTime, so the pause is checked again a second
                    // later.
                    mHandler.postDelayed(this, 1000);
                }
            }
        };
        mHandler.post(regenerateAfterPause);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The index is stored before validation because the password rule depends on the security
        // type.
        selectedSecurityIndex = position;
        validateInputsAndGenerateQrCode();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void validateInputsAndGenerateQrCode() {
        // Trimmed credentials are encoded only when both fields pass; otherwise the previous code
        // is removed.
        if (validateInputs()) {
            WifiCredentials credentials = new WifiCredentials(
                    ssidText.getText().toString().trim(),
                    filteredWifiSecurityValues[selectedSecurityIndex],
                    passwordText.getText().toString().trim());
            generateQrCode(credentials.asString());
        } else {
            clearQrCode();
        }
    }

    private boolean validateInputs() {
        String ssid = ssidText.getText().toString().trim();
        String pass = passwordText.getText().toString().trim();
        // Both checks always run, without short-circuiting, so each field gets its own normal or
        // error styling.
        boolean result = true;
        // Validity depends on the selected security, so the same password may pass for one choice
        // and fail for the other.
        if (WifiCredentialsUtil.isPasswordValid(pass, filteredWifiSecurityValues[selectedSecurityIndex])) {
            passwordText.setTextColor(ContextCompat.getColor(getContext(), R.color.c_sharer_font_5));
            updateBackgroundResourceWithRetainedPadding(passwordText, R.drawable.custom_edit_text);
        } else {
            passwordText.setTextColor(ContextCompat.getColor(getContext(), R.color.c_sharer_bg_error));
            updateBackgroundResourceWithRetainedPadding(passwordText, R.drawable.custom_edit_text_error);
            result = false;
        }

        if (WifiCredentialsUtil.isSsidValid(ssid)) {
            ssidText.setTextColor(ContextCompat.getColor(getContext(), R.color.c_sharer_font_5));
            updateBackgroundResourceWithRetainedPadding(ssidText, R.drawable.custom_edit_text);
        } else {
            ssidText.setTextColor(ContextCompat.getColor(getContext(), R.color.c_sharer_bg_error));
            updateBackgroundResourceWithRetainedPadding(ssidText, R.drawable.custom_edit_text_error);
            result = false;
        }

        return result;
    }

    private void clearQrCode() {
        // Removes the previous QR image so a stale code is not shown when the view becomes visible
        // again.
        qrView.setImageResource(0);
        qrView.setVisibility(View.GONE);
        qrCodeEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * This method sets up given view's background resource and keeps the padding.
     *
     * @param layout     layout to retain padding for
     * @param resourceID background resource to set
     */
    private void updateBackgroundResourceWithRetainedPadding(final View layout,
                                                            final int resourceID) {
        // setBackgroundResource can replace the view's padding with the new drawable's padding, so
        // all four values are read first and reapplied after.
        int paddingBottom = layout.getPaddingBottom();
        int paddingTop = layout.getPaddingTop();
        int paddingRight = layout.getPaddingRight();
        int paddingLeft = layout.getPaddingLeft();
        layout.setBackgroundResource(resourceID);
        layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
