/*
 * Host screen for sharing Wi-Fi credentials, with a send tab and a receive tab in a ViewPager.
 * Credentials arrive as intent extras and are kept in bundle. That bundle goes to the send
 * fragment as arguments and to each screen it opens. The screen also decides which tab opens first
 * and whether back navigation is shown. It implements ScreenManager so both fragments can open the
 * QR, NFC, reveal and reader screens. The QR reader first checks for a camera and, from Android M
 * onwards, for the camera permission.
 */
package com.dorlenex.inspot.sharerlib.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.common.util.CommonUtil;
import com.dorlenex.inspot.sharerlib.AppConst;
import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.WifiCredentialsUtil;
import com.dorlenex.inspot.sharerlib.view.nfc.NfcActivity;
import com.dorlenex.inspot.sharerlib.view.qrcode.QrCodeGenerator;
import com.dorlenex.inspot.sharerlib.view.qrcode.QrCodeReader;
import com.dorlenex.inspot.sharerlib.view.reveal.RevealActivity;

public class SharerMainActivity  extends AppCompatActivity implements ScreenManager {

    /**
     * Serves both as the page count and as the offscreen limit, so both tabs stay created.
     */
    private static final short VIEW_PAGER_MAX_PAGES = 2;
    /**
     * Returned through setResult on every finish, including back and up navigation.
     */
    private static final int SKIP_CHECK_RESULT_CODE = 7777;
    /**
     * Request code that matches the camera permission prompt to its result.
     */
    private static final int CAMERA_REQUEST_PERMISSION = 255;

    /**
     * The launching intent's extras, or null, passed on to the send fragment and to each screen
     * opened from it.
     */
    private Bundle bundle;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bundle = getIntent().getExtras();
        boolean startedFromInspotApp = false;
        // Only a bundle that holds credentials counts as a launch from the main app; extras
        // without them take the else branch.
        if (bundle != null && WifiCredentialsUtil.bundleContainsWifiCredentials(bundle)){
            String ssid = bundle.getString(AppConst.CLOUD_SSID);
            startedFromInspotApp = true;

            Log.i(AppConst.TAG,
                    getClass().getSimpleName() + " [onCreate] ...\n   Retrieved wifi credentials from main application\n"
                            + "     SSID : " + ssid);
        }

        else {
            Log.i(AppConst.TAG,
                    getClass().getSimpleName() + " [onCreate] ...\n   Retrieved NO wifi credentials from main application.");
        }

        Toolbar myToolbar = (Toolbar)findViewById(R.id.share_password_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();

        // Screen started from main inspot application,
        // enable back navigation
        if (actionBar != null) {
            // The up arrow is shown only when credentials came from the main application.
            actionBar.setDisplayHomeAsUpEnabled(startedFromInspotApp);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setElevation(0);
        }

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        viewPager.setOffscreenPageLimit(VIEW_PAGER_MAX_PAGES);
        viewPager.setAdapter(viewPagerAdapter);

        TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(viewPager);
        // Opens on the send tab (0) when credentials were supplied, and on the receive tab (1)
        // otherwise.
        TabLayout.Tab activeTab = tabs.getTabAt(startedFromInspotApp ? 0 : 1);
        if (activeTab != null) {
            activeTab.select();
        }

        // Tab selection drives the pager directly, and reselecting a tab also moves to its page.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    /**
     * ScreenManager interface implementation
     */

    @Override
    public void startQrGenerator() {
        Intent intent = new Intent(this, QrCodeGenerator.class);
        if (bundle != null)
            intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void startNfc() {
        if (isNfcAvailable()) {
            Intent intent = new Intent(this, NfcActivity.class);
            // Marks the NFC screen as launched from inside this app.
            intent.putExtra("in_app", true);
            if (bundle != null)
                intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    @Override
    public void startQrCodeReader() {
        checkCameraAndStartQrCodeReaderActivity();
    }

    @Override
    public void startRevealPassword() {
        Intent intent = new Intent(this, RevealActivity.class);
        if (bundle != null)
            intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Standard activity methods overriding
     */

    @Override
    public void onBackPressed() {
        // Back always goes through finish so the result code is set.
        finish();
    }

    /**
     * setResult must come before super.finish for the result to reach the caller.
     */
    public void finish() {
        setResult(SKIP_CHECK_RESULT_CODE);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is not consumed here; after finishing, the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true swallows the hardware menu key.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case CAMERA_REQUEST_PERMISSION:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the reader is started on the UI thread after a 200 ms delay.
                    ThreadManager.delayOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startQrCodeReaderActivity();
                        }
                    }, 200L);
                }

                else {
                    // On denial, a snackbar offers an action that opens this app's system settings
                    // page, where the permission can be granted.
                    Snackbar.make(viewPager, R.string.qr_code_camera_permission_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.qr_code_camera_permission_go_action, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                    // NEW_TASK starts the settings screen in its own task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .show();
                }
                break;
        }
    }

    /**
     * Returns false and shows a snackbar when the device has no NFC adapter; an adapter that is
     * present but switched off still counts as available.
     */
    private boolean isNfcAvailable() {
        boolean isAvailable = true;

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            isAvailable = false;
            Snackbar.make(viewPager, R.string.nfc_no_nfc, Snackbar.LENGTH_LONG)
                    .show();
        }
        return isAvailable;
    }

    private void checkCameraAndStartQrCodeReaderActivity() {
        if (CommonUtil.isCameraAvailable(getPackageManager())) {
            // Runtime permission checks apply only from Android M onwards; earlier versions start
            // the reader as soon as a camera exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                boolean hasPermissions = (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED);
                if (!hasPermissions) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA},
                            CAMERA_REQUEST_PERMISSION);
                }

                else {
                    startQrCodeReaderActivity();
                }
            }

            else {
                startQrCodeReaderActivity();
            }
        }

        else {
            Snackbar.make(viewPager, R.string.qr_code_camera_not_available, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    private void startQrCodeReaderActivity() {
        Intent intent = new Intent(this, QrCodeReader.class);
        startActivity(intent);
    }

    /**
     * View pager adapter.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only positions 0 and 1 occur because getCount is 2; any other position would return
         * null.
         */
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = SendOptionsFragment.newInstance();
                    // The send fragment receives the same bundle as arguments, which decides
                    // whether it shows the reveal option.
                    if (bundle != null)
                        fragment.setArguments(bundle);

                    break;

                case 1:
                    fragment = ReceiveOptionsFragment.newInstance();
                    break;

            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 and 1 gets an empty title.
            String tabTitle = "";

            switch (position) {
                case 0:
                    tabTitle = getResources().getString(R.string.send);
                    break;

                case 1:
                    tabTitle = getResources().getString(R.string.receive);
                    break;
            }
            return tabTitle;
        }

        @Override
        public int getCount() {
            return VIEW_PAGER_MAX_PAGES;
        }
    }
}
