/*
 * Runs a three-step add flow inside one container: a first screen, a second screen and a QR scan
 * screen. replaceFragment swaps each screen in and puts it on the back stack under its simple
 * class name. The fragments report to listener callbacks implemented here. Every path that
 * produces a serial number, by scan or by the manual dialog, ends in startWaitActivity. A
 * RESULT_OK from the wait activity finishes this activity with RESULT_OK, while Up, or Back on the
 * first screen, finishes it with RESULT_CANCELED.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dorlenex.inspot.main.R;

public class AddInspotActivity extends AppCompatActivity implements AddInspotFirstFragment.FirstFragmentListener,
                                                                    AddInspotSecondFragment.SecondFragmentListener,
                                                                    AddInspotQrCodeFragment.QrCodeFragmentListener {

    /**
     * Matched in onActivityResult to recognise the wait activity's reply.
     */
    private static final int ADD_INSPOT_WAIT_REQUEST_CODE = 11112;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_inspot);

        //Setup app bar
        Toolbar toolbar = (Toolbar)findViewById(R.id.add_inspot_toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Choose which fragment to show initially; after recreation the restored back stack stays
        if (savedInstanceState == null) {
            replaceFragment( AddInspotFirstFragment.class);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_inspot, menu);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true for the menu key stops it here so it is not passed to the default key
        // handling; every other key goes to super.
        return (keyCode == KeyEvent.KEYCODE_MENU) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home/Up cancels the whole flow; other items go to the default handling.
        int id = item.getItemId();

        boolean retVal = true;
        if ( id == android.R.id.home ) {
            this.setResult(RESULT_CANCELED);
            this.finish();
            retVal = true;
        }
        else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    private void replaceFragment( Fragment fragment ) {
        Class<?> fragmentClass = fragment.getClass();

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // The first step appears without a transition; later steps slide in from the right, and
        // the pop animations reverse the slide when Back pops them.
        if (fragmentClass == AddInspotFirstFragment.class) {
            // The first screen is put on the back stack too, which is why onBackPressed finishes
            // once only one entry remains instead of popping to an empty container.
            fragmentManager.beginTransaction()
                    .replace(R.id.add_inspot_fragment_container, fragment, fragmentClass.getSimpleName())
                    .addToBackStack(fragmentClass.getSimpleName())
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.add_inspot_fragment_container, fragment, fragmentClass.getSimpleName())
                    .addToBackStack(fragmentClass.getSimpleName())
                    .commit();
        }
    }

    /**
     * Builds the fragment through its public no-argument constructor, so the newInstance factories
     * are not used on this path.
     */
    private void replaceFragment( Class fragmentClass )  {

        Fragment fragment = null;

        try {
            fragment = (Fragment)fragmentClass.newInstance();
        } catch(Exception e) {

            e.printStackTrace();
        }

        replaceFragment( fragment );
    }

    @Override
    public void onBackPressed() {

        final FragmentManager fragmentManager = this.getSupportFragmentManager();

        // Example: first, second and QR screens give a count of 3; Back pops to the second (2),
        // then to the first (1), and the next Back cancels the whole flow.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        }
        else {
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    public void onFirstFragmentNext() {
        replaceFragment( AddInspotSecondFragment.class);
    }

    @Override
    public void onSecondFragmentNext() {
        replaceFragment(AddInspotQrCodeFragment.class);
    }

    @Override
    public void skipQrCodeScan() {

        // Manual entry path: the string the dialog passes to onPositiveResult goes straight to the
        // wait activity.
        AddInspotDialogFragment addInspotDialogFragment = AddInspotDialogFragment.newInstance(
                new AddInspotDialogFragment.OnResultListener() {
                    @Override
                    public void onPositiveResult(String data) {

                        startWaitActivity(data);
                    }
                });
        addInspotDialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onSecondFragmentBack() {
        // Calls the framework's back handling directly, so the count check and RESULT_CANCELED of
        // the override above are not applied.
        super.onBackPressed();
    }

    @Override
    public void onValidSerialNumber( String serialNumber ) {
        startWaitActivity(serialNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( requestCode == ADD_INSPOT_WAIT_REQUEST_CODE ) {

            // Any other result leaves this activity open on its current step.
            if ( resultCode == RESULT_OK ) {
                setResult(resultCode);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startWaitActivity( String serialNumber ) {

        Intent intent = new Intent( this, AddInspotWaitActivity.class);
        // The serial number travels as an extra under the wait activity's key, and the reply comes
        // back to onActivityResult tagged with ADD_INSPOT_WAIT_REQUEST_CODE.
        intent.putExtra(AddInspotWaitActivity.SERIAL_NUMBER_KEY, serialNumber);
        startActivityForResult(intent, ADD_INSPOT_WAIT_REQUEST_CODE);
    }
}
