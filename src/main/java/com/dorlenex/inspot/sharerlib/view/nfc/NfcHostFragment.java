/*
 * Editable sharing screen where the user enters an SSID, a password and a security type of WEP or
 * WPA. The form is prefilled with the currently connected SSID when one is known. Every text
 * change and spinner selection re-runs validation, which recolors the fields, switches the top
 * banner between the required-fields notice and the NFC image, and enables or disables pushing on
 * the host activity through NfcController. constructCredentials reads the fields at beam time, so
 * the activity sends what is currently typed.
 */
package com.dorlenex.inspot.sharerlib.view.nfc;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.dorlenex.inspot.sharerlib.AppController;
import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.WifiCredentialsUtil;
import com.dorlenex.inspot.sharerlib.view.adapter.WifiSecurityAdapter;

/**
 * NfcHostFragment
 *
 */
public class NfcHostFragment extends Fragment implements AdapterView.OnItemSelectedListener, CredentialsConstructor,
        TextWatcher {

    /**
     * Order matters: getFilteredWifiSecurityPositionByType assumes WEP at index 0 and maps
     * everything else to index 1.
     */
    private WifiSecurity[] filteredWifiSecurityValues = {
            WifiSecurity.WEP,
            WifiSecurity.WPA
    };
    private NfcController nfcController;
    private Spinner spinner;
    private WifiSecurityAdapter adapter;
    private TextView ssidText;
    private TextView passText;
    private TextView requiredBanner;
    private ImageView nfcBanner;
    /**
     * Index into filteredWifiSecurityValues. It starts at 0, meaning WEP, until init or the
     * spinner changes it.
     */
    private int selectedSecurityIndex;
    private LinearLayout topBannerHolder;

    public NfcHostFragment() {
        // required empty public constructor
    }

    public static Fragment newInstance() {
        return new NfcHostFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The hosting activity receives the push enable and disable calls. Attaching to an
            // activity that does not implement NfcController fails at once with a clearer message.
            nfcController = (NfcController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NfcController.");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfc_host, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topBannerHolder = (LinearLayout) view.findViewById(R.id.top_banner_holder);
        nfcBanner = (ImageView) view.findViewById(R.id.nfc_upload_img);
        requiredBanner = (TextView) view.findViewById(R.id.nfc_fill_required_fields);
        ssidText = (TextView) view.findViewById(R.id.nfc_host_ssid);
        passText = (TextView) view.findViewById(R.id.nfc_host_password);
        spinner = (Spinner) view.findViewById(R.id.nfc_host_spinner);
        final Button cancel = (Button) view.findViewById(R.id.nfc_host_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the hosting activity
                getActivity().finish();
            }
        });

        adapter = new WifiSecurityAdapter(getActivity(), R.layout.spinner_wifi_security_item,
                R.id.spinner_wifi_security_item_text, filteredWifiSecurityValues);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // When an SSID is known, the form starts with it, an empty password and WPA; otherwise the
        // fields stay empty.
        final String actualWifiSsid = AppController.getInstance(getContext()).getWifiConfigManager().getCurrentSsid();
        if (actualWifiSsid != null) {
            init(new WifiCredentials(actualWifiSsid, WifiSecurity.WPA, ""));
        }

        // The listeners are added after init, so prefilling the text does not itself trigger
        // validation.
        ssidText.addTextChangedListener(this);
        passText.addTextChangedListener(this);
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Stored before validating so the password is checked against the newly chosen security
        // type.
        selectedSecurityIndex = position;
        boolean valid = validateInputs();
        updateBanner(valid);
        updateNfcAdapterState(valid);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // not used;
    }

    private void init(final WifiCredentials wifiCredentials) {

        if (wifiCredentials.getSsid() != null) {
            ssidText.setText(wifiCredentials.getSsid());
        }
        if (wifiCredentials.getPassword() != null) {
            passText.setText(wifiCredentials.getPassword());
        }
        if (wifiCredentials.getSecurity() != null) {
            selectedSecurityIndex = getFilteredWifiSecurityPositionByType(
                    wifiCredentials.getSecurity());
            spinner.setSelection(getFilteredWifiSecurityPositionByType(
                    wifiCredentials.getSecurity()));
        }
    }

    /**
     * Maps a security type to its spinner position: WEP gives 0, and WPA or any other value gives
     * 1.
     */
    private int getFilteredWifiSecurityPositionByType(final WifiSecurity wifiSecurity) {

        return (wifiSecurity != filteredWifiSecurityValues[0]) ? 1 : 0;
    }

    private boolean validateInputs() {

        final String ssid = ssidText.getText().toString().trim();
        final String pass = passText.getText().toString().trim();
        // Both fields are checked in full even after one fails, so each field gets its own valid
        // or error styling.
        boolean result = true;

        // The password rule depends on the selected security, so switching between WEP and WPA can
        // change whether the password is valid without any text change.
        if (WifiCredentialsUtil.isPasswordValid(pass, filteredWifiSecurityValues[selectedSecurityIndex])) {
            passText.setTextColor(ContextCompat.getColor(getContext(), R.color.c_sharer_font_5));
            updateBackgroundResourceWithRetainedPadding(passText, R.drawable.custom_edit_text);
        } else {
            passText.setTextColor(ContextCompat.getColor(getContext(), R.color.c_sharer_bg_error));
            updateBackgroundResourceWithRetainedPadding(passText, R.drawable.custom_edit_text_error);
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

    /**
     * Setting a background resource can replace the view's padding with the drawable's own. The
     * four paddings are saved first and restored afterwards, so the text stays in place when
     * switching between the normal and error styles.
     */
    private void updateBackgroundResourceWithRetainedPadding(View view, int resourceID) {
        int bottom = view.getPaddingBottom();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int left = view.getPaddingLeft();
        view.setBackgroundResource(resourceID);
        view.setPadding(left, top, right, bottom);
    }

    @Override
    public WifiCredentials constructCredentials() {
        // The values are trimmed the same way validateInputs trims them, so what is beamed matches
        // what was validated.
        return new WifiCredentials(ssidText.getText().toString().trim(), null, filteredWifiSecurityValues[selectedSecurityIndex], passText.getText().toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires for both the SSID and password fields, because the same watcher is registered on
        // each.
        boolean valid = validateInputs();
        updateBanner(valid);
        updateNfcAdapterState(valid);
    }

    /**
     * Valid input shows the primary color and the NFC image. Invalid input shows the secondary
     * color and the required-fields text.
     */
    private void updateBanner(final boolean inputsValid) {
        this.topBannerHolder.setBackgroundColor((inputsValid) ? ContextCompat.getColor(getContext(), R.color.c_sharer_bg_primary) :
                ContextCompat.getColor(getContext(), R.color.c_sharer_bg_secondary));
        this.requiredBanner.setVisibility((inputsValid) ? View.GONE : View.VISIBLE);
        this.nfcBanner.setVisibility((!inputsValid) ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps the activity's push flag in step with the form, so createNdefMessage returns null
     * while any field is invalid.
     */
    private void updateNfcAdapterState(final boolean inputsValid) {
        if (inputsValid) {
            nfcController.enablePushMessage();
        } else {
            nfcController.disablePushMessageNfc();
        }
    }
}
