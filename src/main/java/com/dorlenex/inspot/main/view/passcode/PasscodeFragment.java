/*
 * Settings screen that turns the passcode lock on or off and shows its state. A user tap on the
 * switch either clears the passcode in Settings or asks the host Activity, through
 * PasscodeCallback, to open the change screen; the change link also opens it. The switch, its
 * label, the link's visibility and the banner all follow whether the stored passcode is non-empty,
 * which is re-read on each resume. Settings are loaded in onStart, which comes before onResume
 * where they are first read, and saved in onPause.
 */
package com.dorlenex.inspot.main.view.passcode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.model.Settings;

public class PasscodeFragment extends Fragment{

    private DataStore dataStore;
    private Settings settings;
    private ImageView passcodeBanner;
    private TextView changePasscode;
    private SwitchCompat switchCompat;
    /**
     * Host Activity, cast in onAttach; a host that does not implement the interface fails there
     * with ClassCastException.
     */
    private PasscodeCallback mCallback;

    public static PasscodeFragment newInstance() {
        return new PasscodeFragment();
    }

    /**
     * Must be implemented by container activities
     */
    public interface PasscodeCallback {

        /**
         * Method used to call passcode change fragment
         */
        void startChangePasswordFragment();
    }

    public PasscodeFragment() {
    }

    /*------------------
    Android callbacks
    ------------------*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (PasscodeCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement PasscodeCallback.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        dataStore = AppController.getInstance().getDataStore();
        settings = dataStore.getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_passcode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passcodeBanner = (ImageView) view.findViewById(R.id.passcode_banner_img);
        switchCompat = (SwitchCompat) view.findViewById(R.id.passcode_switch);
        changePasscode = (TextView) view.findViewById(R.id.passcode_change_passcode);

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isSwitchChecked) {
                // isPressed is true only for a touch, so the setChecked call inside updateUi does
                // not re-enter this branch.
                if (compoundButton.isPressed()) {

                    // The UI follows the new state 200 ms later. Turning the switch on only opens
                    // the change screen, so if no passcode is saved, the next onResume finds none
                    // and sets the switch back off.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateUi(isSwitchChecked);
                        }
                    }, 200);

                    if (!isSwitchChecked) {
                        // Cleared in memory only; the DataStore write happens in onPause.
                        settings.setPasscode(null);
                    }
                    if (isSwitchChecked) {
                        mCallback.startChangePasswordFragment();
                    }
                }
            }
        });

        changePasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.isPressed()) {
                    mCallback.startChangePasswordFragment();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lock counts as on only for a non-null, non-empty passcode; null or "" shows the off
        // text, hides the change link and shows the unlocked banner.
        updateUi(settings.getPasscode() != null && !settings.getPasscode().isEmpty());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists any change made while the screen was shown, including a passcode cleared by the
        // switch.
        dataStore.saveSettings(settings);
    }

    /*------------------
    UI helpers
    ------------------*/

    private void updateUi(boolean isSecureApp) {
        switchCompat.setChecked(isSecureApp);
        switchCompat.setText(isSecureApp ? R.string.passcode_on_txt : R.string.passcode_off_txt);
        changePasscode.setVisibility(isSecureApp ? View.VISIBLE : View.GONE);
        passcodeBanner.setImageResource(isSecureApp ? R.drawable.banner_passcode_locked : R.drawable.banner_passcode_unlocked);
    }
}
