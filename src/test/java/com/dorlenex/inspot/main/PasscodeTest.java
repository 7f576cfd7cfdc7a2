/*
 * Drives PasscodeActivity and PasscodeCheckActivity through their real views with simulated taps,
 * then reads the stored passcode back from the DataStore shared through AppController. press and
 * type advance the main looper by fixed amounts, so each screen's delayed steps have run before
 * the next assertion. The lock tests first save a passcode, then move activities through their
 * lifecycle with ActivityController and read the intent each one started. Passcodes are stored as
 * digits joined by colons, as in "1:2:3:4".
 */
package com.dorlenex.inspot.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.model.Settings;
import com.dorlenex.inspot.main.view.about.AboutActivity;
import com.dorlenex.inspot.main.view.passcode.PasscodeActivity;
import com.dorlenex.inspot.main.view.passcode.PasscodeCheckActivity;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The passcode jobs: setting, changing and clearing it in PasscodeActivity, and the lock that
 * PasscodeManager puts up when the app comes back to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Ordered so the index equals the digit: KEYS[3] is the three key, which lets type map a digit
     * straight to its button.
     */
    private static final int[] KEYS = {R.id.keyboard_key_zero, R.id.keyboard_key_one,
            R.id.keyboard_key_two, R.id.keyboard_key_three, R.id.keyboard_key_four,
            R.id.keyboard_key_five, R.id.keyboard_key_six, R.id.keyboard_key_seven,
            R.id.keyboard_key_eight, R.id.keyboard_key_nine};

    /**
     * The store the screens read and write. The assertions check what the screens saved here.
     */
    private final DataStore store = AppController.getInstance().getDataStore();

    @Test
    public void passcodeIsSetChangedAndClearedInPasscodeActivity() {
        // setup runs create, start and resume, so the views exist and take clicks.
        ActivityController<PasscodeActivity> controller = Robolectric.buildActivity(PasscodeActivity.class).setup();
        PasscodeActivity activity = controller.get();
        // With no passcode saved, the switch starts off.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.passcode_switch)).isChecked());

        // Turning the switch on opens the first entry phase.
        press(activity.findViewById(R.id.passcode_switch));
        assertEquals(activity.getString(R.string.passcode_header_change_passcode_txt), header(activity));
        // The first four digits move the screen to the confirm phase. The same four again store
        // "1:2:3:4".
        type(activity, 1, 2, 3, 4);
        assertEquals(activity.getString(R.string.passcode_header_change_passcode_second_phase_txt), header(activity));
        type(activity, 1, 2, 3, 4);
        assertEquals("1:2:3:4", store.getSettings().getPasscode());
        // The keypad is gone and the settings screen shows the passcode on.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.passcode_switch)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passcode_change_passcode).getVisibility());

        // Changing the code runs the same two-phase entry. Both entries must match before
        // "5:6:7:8" replaces the old code.
        press(activity.findViewById(R.id.passcode_change_passcode));
        type(activity, 5, 6, 7, 8);
        type(activity, 5, 6, 7, 8);
        assertEquals("5:6:7:8", store.getSettings().getPasscode());

        // Switching off clears the code. The store is read only after pause, and then the change
        // option is hidden.
        press(activity.findViewById(R.id.passcode_switch));
        controller.pause();
        assertNull(store.getSettings().getPasscode());
        assertEquals(View.GONE, activity.findViewById(R.id.passcode_change_passcode).getVisibility());
    }

    @Test
    public void returningToTheAppBringsUpTheLockWhereOnlyTheRightCodeLetsTheUserIn() throws Exception {
        setPasscode("1:2:3:4");
        // Setup of an ordinary screen may itself start activities. Clearing them leaves only the
        // starts caused by the return.
        ActivityController<AboutActivity> app = Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(app.get()).clearNextStartedActivities();

        // The user leaves the app and comes back.
        app.pause().stop();
        // 60 ms is more than the 50 ms allowed between two of the app's screens, so the restart
        // counts as coming back from outside.
        Thread.sleep(60);
        app.start();
        // The returning screen starts the lock, so its own shadow holds the intent.
        Intent lock = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(PasscodeCheckActivity.class.getName(), lock.getComponent().getClassName());

        PasscodeCheckActivity check = Robolectric.buildActivity(PasscodeCheckActivity.class, lock).setup().get();
        assertEquals(check.getString(R.string.passcode_header_security_check_txt), header(check));
        // Wrong digits leave the lock open. Only 1, 2, 3, 4 finish it with RESULT_OK.
        type(check, 4, 3, 2, 1);
        assertFalse(check.isFinishing());
        type(check, 1, 2, 3, 4);
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
    }

    @Test
    public void twoDifferentEntriesStoreNothingAndStartTheChangeAgain() {
        PasscodeActivity activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        press(activity.findViewById(R.id.passcode_switch));
        // A confirm entry of 1, 2, 4, 3 differs from the first one, so nothing is stored and the
        // header returns to the first phase.
        type(activity, 1, 2, 3, 4);
        type(activity, 1, 2, 4, 3);
        assertNull(store.getSettings().getPasscode());
        assertEquals(activity.getString(R.string.passcode_header_change_passcode_txt), header(activity));
    }

    @Test
    public void movingBetweenTheAppsOwnScreensAsksForNoPasscode() {
        setPasscode("1:2:3:4");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(about).clearNextStartedActivities();
        // The next screen starts while the first one is still started.
        PasscodeActivity next = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void turningTheScreenAsksForNoPasscodeThoughTheRecreationTakesLongerThanAScreenChange() {
        setPasscode("1:2:3:4");
        ActivityController<AboutActivity> app = Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(app.get()).clearNextStartedActivities();
        // The recreation takes longer than the 50 ms allowed between two of the app's screens.
        ActivityLifecycleCallback slowStop = (activity, stage) -> {
            try {
                Thread.sleep(stage == Stage.STOPPED ? 60 : 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(slowStop);
        try {
            app.recreate();
        } finally {
            // Removing the callback in finally keeps the delay from slowing later tests, even when
            // recreate throws.
            ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(slowStop);
        }
        // No intent means no lock was started by the recreated activity.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void backOnTheLockDoesNotUncoverTheApp() {
        setPasscode("1:2:3:4");
        // Builds the lock intent by hand with the SCRCHCK extra set to true, instead of taking one
        // from a returning screen.
        Intent lock = new Intent().putExtra("SCRCHCK", true);
        PasscodeCheckActivity check = Robolectric.buildActivity(PasscodeCheckActivity.class, lock).setup().get();
        // Back must leave the lock running, so the screens under it stay covered.
        check.onBackPressed();
        assertFalse(check.isFinishing());
    }

    /**
     * Reads the current Settings and changes only the passcode, so the other saved settings are
     * written back unchanged.
     */
    private void setPasscode(String passcode) {
        Settings settings = store.getSettings();
        settings.setPasscode(passcode);
        store.saveSettings(settings);
    }

    /** A tap by the user: the screen acts only on pressed views. */
    private static void press(View view) {
        // Setting the pressed state around performClick makes the click count as a user tap. The
        // 200 ms idle lets the screen's delayed reaction run.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps the digits; the keypad acts 100 ms after the fourth one. */
    private static void type(Activity activity, int... digits) {
        for (int digit : digits) {
            // Digits are clicked without idling in between. The 100 ms idle covers the keypad's
            // delay after the fourth digit, and idle() then runs whatever that step posted.
            activity.findViewById(KEYS[digit]).performClick();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(getMainLooper()).idle();
    }

    private static String header(Activity activity) {
        // The header text names the current phase, which the tests compare with string resources.
        return ((TextView) activity.findViewById(R.id.passcode_header)).getText().toString();
    }
}
