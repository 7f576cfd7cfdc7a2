/*
 * Keypad screen that checks an entered four-digit passcode against the one held in Settings.
 * preparePasscodeCheck builds savedPasscode from the stored colon-separated string and starts an
 * empty enteredPasscode. Each key press goes through keyboardClickHandler into enteredPasscode,
 * which redraws the circles and, on its fourth digit, posts notifyPasscodeFilled 100 ms later. A
 * match sets RESULT_OK with a timestamp extra on the host Activity and finishes it. A mismatch
 * only empties the entry so the user can try again. onCreate must run first, since the DataStore
 * and handler it sets are used when the view is set up and on input.
 */
package com.dorlenex.inspot.main.view.passcode;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PasscodeCheckFragment extends Fragment {

    /**
     * Created in onCreate and used by Passcode.put to post the fill notification after a delay.
     */
    private Handler handler;
    private TextView passcodeHeader;
    private View circle1;
    private View circle2;
    private View circle3;
    private View circle4;
    /**
     * Read in preparePasscodeCheck for the stored passcode string.
     */
    private DataStore dataStore;
    /**
     * Rebuilt from Settings each time the check starts, and compared with enteredPasscode once
     * four digits are in.
     */
    private Passcode savedPasscode;

    // User passcode input
    private Passcode enteredPasscode;

    public static PasscodeCheckFragment newInstance() {
        return new PasscodeCheckFragment();
    }

    public PasscodeCheckFragment() {
    }

    /*------------------
    Android callbacks
    -------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = AppController.getInstance().getDataStore();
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

        // Backspace is sent as 100, the value Passcode.put reads as remove-last.
        keyBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardClickHandler(100);
            }
        });

        // Needs the header view found above and the DataStore set in onCreate.
        preparePasscodeCheck();
    }

    /*------------------
    Passcode check handlers
    -------------------*/

    /**
     * Used to initialize passcode check operation.
     * Sets proper string resource value
     */
    private void preparePasscodeCheck() {
        passcodeHeader.setText(R.string.passcode_header_security_check_txt);
        enteredPasscode = new Passcode();
        // Expects the "1:2:3:4" form that PasscodeChangeFragment writes. A null stored passcode
        // makes split throw NullPointerException, and fewer than four parts throws
        // ArrayIndexOutOfBoundsException, so this screen requires that a passcode has been set.
        savedPasscode = new Passcode(dataStore.getSettings().getPasscode());
    }

    /**
     * Called once all passcode digits have been entered.
     */
    private void notifyPasscodeFilled() {
        // Runs from the Runnable posted 100 ms after the fourth digit, once the click that
        // completed the entry has returned.
        performPasscodeCheck();
    }

    /**
     * General entry point for keyboard push events
     *
     * @param number number representing key
     */
    private void keyboardClickHandler(int number) {
        // Keys are ignored once enteredPasscode holds four digits, until a failed check clears it.
        enteredPasscode.put(number);
    }

    /**
     * Compares saved and current Passcode to check if user entered correct current passcode.
     */
    private void performPasscodeCheck() {
        // savedPasscode is the receiver, and Passcode.equals compares the two digit lists in
        // order, so 1,2,3,4 matches only 1,2,3,4.
        if (savedPasscode.equals(enteredPasscode)) {
            onPasscodeCheckSuccess();
        } else {
            onPasscodeCheckFailed();
        }
    }

    /**
     * Prepares result intent and finishes Activity
     */
    private void onPasscodeCheckSuccess() {
        Intent returnIntent = new Intent();
        // The "time" extra carries the current time as milliseconds since the epoch, as a long;
        // the result is set before finish so it is delivered with the Activity's result.
        returnIntent.putExtra("time", new Date().getTime());
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    private void onPasscodeCheckFailed() {
        // savedPasscode is kept; only the entry and the circles reset, and the header stays on the
        // security check text.
        enteredPasscode.clear();
    }

    /*------------------
    Visual helpers
    ------------------*/

    private void updatePasscodeCircles(int counter) {
        // counter is the number of digits entered, 0 to 4, and circle n fills when counter reaches
        // n; for example, 3 fills three circles and leaves the fourth default.
        circle1.setBackgroundResource(counter >= 1 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
        circle2.setBackgroundResource(counter >= 2 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
        circle3.setBackgroundResource(counter >= 3 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
        circle4.setBackgroundResource(counter == 4 ? R.drawable.passcode_circle_selected :
                R.drawable.passcode_circle_default);
    }

    private class Passcode {

        /**
         * Passcode length; reaching this size triggers the check.
         */
        final static int AMOUNT_OF_POINTS = 4;

        List<Integer> passcode = new ArrayList<>(AMOUNT_OF_POINTS);

        public Passcode() {
        }

        /**
         * Parses the stored string by splitting on ":" and reading the first four parts as
         * integers; any extra parts are ignored.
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
            // Inverse of the string constructor; needs four digits, otherwise get throws.
            return String.valueOf(passcode.get(0)) + ":" +
                    String.valueOf(passcode.get(1)) + ":" +
                    String.valueOf(passcode.get(2)) + ":" +
                    String.valueOf(passcode.get(3));
        }

        public void put(int p) {

            // A full entry ignores every key, backspace included, until clear() runs.
            if (passcode.size() < AMOUNT_OF_POINTS) {
                // 100 is backspace: drop the last digit if there is one, then redraw; on an empty
                // entry only the redraw happens.
                if (p == 100) {

                    if (passcode.size() >= 1) {
                        passcode.remove(passcode.size() - 1);
                    }
                    updatePasscodeCircles(passcode.size());

                } else {
                    passcode.add(Integer.valueOf(p));

                    updatePasscodeCircles(passcode.size());

                    // The delayed post lets the fourth circle show filled before a mismatch clears
                    // it or a match finishes the Activity.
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
         * Resets the digits and the circles together.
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

            // Sizes are equal at this point, so List.equals compares each Integer pairwise in
            // order.
            return first.equals(second);
        }
    }
}
