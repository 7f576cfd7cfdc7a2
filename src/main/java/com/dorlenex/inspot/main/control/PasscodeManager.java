/*
 * Listens to every activity's lifecycle and shows PasscodeCheckActivity when the app comes back
 * into view after all its activities were stopped and a passcode is set. A counter of started
 * activities and a timestamp from the last pause or stop decide when to ask. recreating skips the
 * check for an activity rebuilt after a configuration change. enabled lets callers turn the check
 * off.
 */
package com.dorlenex.inspot.main.control;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.view.passcode.PasscodeCheckActivity;

import java.util.HashSet;
import java.util.Set;

public class PasscodeManager implements Application.ActivityLifecycleCallbacks{

    /**
     * Milliseconds, compared against the time since the last pause or stop.
     */
    private static final int PASS_CODE_TIMEOUT = 50;
    private DataStore dataStore;

    private Long mTimestamp = 0L;
    private int mVisibleActivitiesCounter = 0;
    private boolean enabled = true;
    private boolean processing;
    /**
     * Set while an activity is recreated for a configuration change, such as a rotation; its new
     * instance then starts without a check.
     */
    private boolean recreating;

    private static final Set<Class> exemptActivities = new HashSet<>();

    static {
        // Starting the check screen itself must not request another check.
        exemptActivities.add( PasscodeCheckActivity.class );
    }

    public PasscodeManager ( Application application ) {
        application.registerActivityLifecycleCallbacks( this );
        this.dataStore = AppController.getInstance().getDataStore();
    }

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview. It is set
        // only at creation, so a passcode change reaches only activities created afterwards.
        if ( passCodeIsEnabled() ) {
            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );
        }
        else {
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE );
        }
    }

    @Override
    public void onActivityStarted( Activity activity ) {
        if (enabled) {
            // Moving between the app's own activities does not trigger this check. The next
            // activity starts before the previous one stops, so the counter is still at least 1.
            if ( !exemptActivities.contains( activity.getClass() ) && !recreating && passCodeShouldBeRequested() ) {
                processing = true;
                Intent intent = new Intent( activity, PasscodeCheckActivity.class );
                intent.putExtra( AppConst.SECURE_CHECK, true );
                intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                activity.startActivity( intent );
            }
            else {
                // processing is updated only while enabled, so it tells whether the last start
                // seen in that state launched a check.
                processing = false;
            }
        }
        // Counted after the check, so the check sees only the activities that were already
        // visible.
        mVisibleActivitiesCounter++;
        recreating = false;
    }

    @Override
    public void onActivityResumed( Activity activity ) {

    }

    private boolean passCodeIsEnabled(){
        return dataStore.getSettings() != null && dataStore.getSettings().getPasscode() != null;
    }

    @Override
    public void onActivityPaused( Activity activity ) {
        mTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onActivityStopped( Activity activity ) {
        if ( mVisibleActivitiesCounter > 0 ) {
            mVisibleActivitiesCounter--;
        }
        setUnlockTimestamp();
        recreating = activity.isChangingConfigurations();
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {
    }

    @Override
    public void onActivityDestroyed( Activity activity ) {

    }

    private void setUnlockTimestamp() {
        mTimestamp = System.currentTimeMillis();
    }

    private boolean passCodeShouldBeRequested() {
        // Example: with mTimestamp at its initial 0 and no visible activity, the first activity
        // started after launch requests the passcode if one is set.
        return System.currentTimeMillis() - mTimestamp > PASS_CODE_TIMEOUT &&
               mVisibleActivitiesCounter <= 0 &&
               passCodeIsEnabled();
    }

    public void enableCheck() {
        enabled = true;
    }

    public void disableCheck() {
        enabled = false;
    }

    public boolean isEnabledCheck() {
        return enabled;
    }

    public boolean isPassCheckInProcess() { return processing; }
}
