/*
 * Two-round keypad flow that sets a new four-digit passcode. Each key press goes through
 * keyboardClickHandler into whichever Passcode activePassRef points at. That object redraws the
 * four circles and, on its fourth digit, posts notifyPasscodeFilled 100 ms later. The first fill
 * moves input to pass2 for the confirmation round. The second fill compares both entries and
 * either writes pass1 into Settings, saves it and pops the back stack, or restarts from the first
 * round. onCreate must run before any input, since the handler, DataStore and Settings it sets are
 * used once keys are pressed.
 */
package com.dorlenex.inspot.main.view.passcode;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.model.Settings;

import java.util.ArrayList;
import java.util.List;

public class PasscodeChangeFragment extends Fragment {

    /**
     * Created in onCreate and used by Passcode.put to post the fill notification after a delay.
     */
    private Handler handler;
    /**
     * True during the first round and false during the confirmation round; it decides what
     * prepareSecondPasscodeChangePhase does when a Passcode fills.
     */
    private boolean firstAttempt;
    private DataStore dataStore;
    private Settings settings;
    private TextView passcodeHeader;
    private View circle1;
    private View circle2;
    private View circle3;
    private View circle4;

    /**
     * pass1 holds the first entry and pass2 the confirmation; activePassRef names the one that key
     * presses currently go to.
     */
    private Passcode pass1;
    private Passcode pass2;
    private Passcode activePassRef;

    public static PasscodeChangeFragment newInstance() {
        return new PasscodeChangeFragment();
    }

    public PasscodeChangeFragment() {
    }

    /*------------------
    Android callbacks
    -------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = AppController.getInstance().getDataStore();
        settings = dataStore.getSettings();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_passcode_keyboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passcodeHeader = (TextView) view.findViewById(R.id.passcode_header);

        circle1 = view.findViewById(R.id.passcode_number_one);
        circle2 = view.findViewById(R.id.passcode_number_two);
        circle3 = view.findViewById(R.id.passcode_number_three);
        circle4 = view.findViewById(R.id.passcode_number_four);

        LinearLayout keyOne = (LinearLayout) view.findViewById(R.id.keyboard_key_one);
        LinearLayout keyTwo = (LinearLayout) view.findViewById(R.id.keyboard_key_two);
        LinearLayout keyThree = (LinearLayout) view.findViewById(R.id.keyboard_key_three);
        LinearLayout keyFour = (LinearLayout) view.findViewById(R.id.keyboard_key_four);
        LinearLayout keyFive = (LinearLayout) view.findViewById(R.id.keyboard_key_five);
        LinearLayout keySix = (LinearLayout) view.findViewById(R.id.keyboard_key_six);
        LinearLayout keySeven = (LinearLayout) view.findViewById(R.id.keyboard_key_seven);
        LinearLayout keyEight = (LinearLayout) view.findViewById(R.id.keyboard_key_eight);
        LinearLayout keyNine = (LinearLayout) view.findViewById(R.id.keyboard_key_nine);
        LinearLayout keyZero = (LinearLayout) view.findViewById(R.id.keyboard_key_zero);
        LinearLayout keyBackspace = (LinearLayout) view.findViewById(R.id.keyboard_key_backspace);

        // Attach listeners
        keyOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(1);
            }
        });

        keyTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(2);
            }
        });

        keyThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(3);
            }
        });

        keyFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(4);
            }
        });

        keyFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(5);
            }
        });

        keySix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(6);
            }
        });

        keySeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(7);
            }
        });

        keyEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(8);
            }
        });

        keyNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(9);
            }
        });

        keyZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(0);
            }
        });

        // Backspace is sent as 100, which Passcode.put treats as remove-last instead of a digit,
        // so no digit key may use that value.
        keyBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(100);
            }
        });

        // Runs last so the header view found above exists before its text is set.
        preparePasscodeChange();
    }

    /*------------------
    Passcode change handlers
    -------------------*/

    /**
     * Used to initialize passcode change operation.
     * Sets proper string resource value and creates passcode objects
     * for holding user input
     */
    private void preparePasscodeChange() {
        passcodeHeader.setText(R.string.passcode_header_change_passcode_txt);
        // New objects on every call, so a restart after a mismatch drops both earlier entries. No
        // circles are redrawn here; on the failure path, the clear() before this call is what
        // blanks them.
        pass1 = new Passcode();
        pass2 = new Passcode();
        activePassRef = pass1;
        firstAttempt = true;
    }

    /**
     * Reached from the Runnable posted by Passcode.put 100 ms after a fourth digit; it only
     * forwards to the phase logic.
     */
    private void notifyPasscodeFilled() {
        prepareSecondPasscodeChangePhase();
    }

    /**
     * General entry point for keyboard push events
     *
     * @param number number representing key
     */
    private void keyboardClickHandler(int number) {
        // activePassRef decides which round receives the key; a Passcode ignores every key,
        // backspace included, once it already holds four digits.
        activePassRef.put(number);
    }

    private void prepareSecondPasscodeChangePhase() {
        // First fill: aim input at pass2 and empty it, which also blanks the circles, then show
        // the confirmation header. Second fill: compare the two rounds.
        if (firstAttempt) {
            activePassRef = pass2;
            activePassRef.clear();
            firstAttempt = false;
            passcodeHeader.setText(R.string.passcode_header_change_passcode_second_phase_txt);
        } else {
            // Compares in order through Passcode.equals, so 1,2,3,4 against 1,2,3,4 matches while
            // 1,2,3,4 against 1,2,4,3 does not.
            if (pass1.equals(pass2)) {
                // Success
                onPasscodeChangedSuccess();
            } else {
                // Failure
                onPasscodeChangeFailed();
            }
        }
    }

    /*------------------
    Callbacks
    ------------------*/

    private void onPasscodeChangedSuccess() {
        // Stored as the colon-separated text from toString, so digits 1,2,3,4 become "1:2:3:4";
        // the settings are saved before the screen is popped.
        settings.setPasscode(pass1.toString());
        dataStore.saveSettings(settings);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onPasscodeChangeFailed() {
        // Empties pass2 and blanks the circles, then preparePasscodeChange starts a new first
        // round with new objects and the original header.
        activePassRef.clear();
        preparePasscodeChange();
    }

    /*------------------
    Visual helpers
    ------------------*/

    private void updatePasscodeCircles(int counter) {
        // counter is the number of digits entered, 0 to 4, and circle n is filled when counter is
        // at least n; for example, 2 fills the first two circles and leaves the last two default.
        circle1.setBackgroundResource(counter >= 1 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
        circle2.setBackgroundResource(counter >= 2 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
        circle3.setBackgroundResource(counter >= 3 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
        circle4.setBackgroundResource(counter == 4 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
    }

    /*------------------
    Class definitions
    ------------------*/

    private class Passcode {

        /**
         * Fixed passcode length; at this size put stops accepting keys and triggers the fill
         * notification.
         */
        final static int AMOUNT_OF_POINTS = 4;

        /**
         * Digits in entry order; the last element is the one backspace removes.
         */
        List<Integer> passcode = new ArrayList<>(AMOUNT_OF_POINTS);

        public Passcode() {
        }

        /**
         * Parses the colon-separated form that toString produces. The string needs at least four
         * numeric parts, otherwise indexing or Integer.valueOf throws; parts after the fourth are
         * ignored.
         */
        public Passcode(String passcode) {
            String[] stringArray = passcode.split(":");
            this.passcode.add(Integer.valueOf(stringArray[0]));
            this.passcode.add(Integer.valueOf(stringArray[1]));
            this.passcode.add(Integer.valueOf(stringArray[2]));
            this.passcode.add(Integer.valueOf(stringArray[3]));
        }

        @Override
        public String toString() {
            // Needs all four digits present, otherwise get throws IndexOutOfBoundsException;
            // digits 0,5,0,9 give "0:5:0:9".
            return String.valueOf(passcode.get(0)) + ":" +
                    String.valueOf(passcode.get(1)) + ":" +
                    String.valueOf(passcode.get(2)) + ":" +
                    String.valueOf(passcode.get(3));
        }

        public void put(int p) {

            // The whole body is skipped once four digits are held, so a full entry waits for
            // clear() and does not accept backspace.
            if (passcode.size() < AMOUNT_OF_POINTS) {
                // 100 marks backspace; on an empty entry nothing is removed, but the circles are
                // still redrawn.
                if (p == 100) {

                    if (passcode.size() >= 1) {
                        passcode.remove(passcode.size() - 1);
                    }
                    updatePasscodeCircles(passcode.size());

                } else {
                    passcode.add(Integer.valueOf(p));

                    updatePasscodeCircles(passcode.size());

                    // The delayed post runs after this click returns, so the fourth circle shows
                    // filled before the next round or the result replaces it.
                    if (passcode.size() == AMOUNT_OF_POINTS) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyPasscodeFilled();
                            }
                        }, 100);
                    }
                }
            }
        }

        /**
         * Resets the digits and the circles together, so callers need no separate redraw.
         */
        public void clear() {
            passcode.clear();
            updatePasscodeCircles(0);
        }

        public List<Integer> getPasscode() {
            return passcode;
        }

        @Override
        public boolean equals(Object other) {

            // instanceof is false for null, so a null argument also returns false.
            if (!(other instanceof Passcode)) {
                return false;
            }

            List<Integer> first = ((Passcode) other).getPasscode();
            List<Integer> second = this.passcode;

            // Check for nulls
            if (first == null && second == null) {
                return true;
            }

            // Check for items count eg. 4 vs. 3
            if (first == null || second == null || first.size() != second.size()) {
                return false;
            }

            // Sizes match at this point, so List.equals decides by comparing each Integer in
            // order.
            return first.equals(second);
        }
    }
}
