/*
 * Hosts the main screen: a toolbar with a navigation drawer whose items open other activities, and
 * a fragment container that shows either the device dashboard or the add-device screen, chosen
 * from the cached network device count. Tapping a drawer item only records it and closes the
 * drawer; the navigation runs later from the toggle's onDrawerClosed callback. Fragments call back
 * through DashboardScreenManager to swap the dashboard fragment and recolour the toolbar and
 * status bar. Base-class network callbacks swap in a no-internet fragment and restore the last
 * dashboard fragment when connectivity returns, tracked by one flag.
 */
package com.dorlenex.inspot.main.view.dashboard;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.AppConst;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.model.Settings;
import com.dorlenex.inspot.main.view.NetworkAwareActivity;
import com.dorlenex.inspot.main.view.NoInternetFragment;
import com.dorlenex.inspot.main.view.about.AboutActivity;
import com.dorlenex.inspot.main.view.account.MyAccountActivity;
import com.dorlenex.inspot.main.view.devices.InspotDevicesActivity;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.inspot.main.view.passcode.PasscodeActivity;
import com.dorlenex.inspot.main.view.statistics.StatisticsActivity;
import com.dorlenex.inspot.main.view.users.UserDevicesActivity;
import com.dorlenex.inspot.main.view.wifi.WirelessNetworkActivity;
import com.dorlenex.inspot.sharerlib.view.SharerMainActivity;

public class DashboardActivity extends NetworkAwareActivity
        implements DashboardFragment.DashboardMenuCallback, DashboardScreenManager
{
    private static final String SUPPORT_EMAIL = "support@vendor.example";
    private static final String LOG_CLASS = "inspot [" + DashboardActivity.class.getSimpleName() + "] ";

    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private NavigationView nvDrawer;
    private ActionBarDrawerToggle toggleDrawer;

    /**
     * Item the user tapped, held until the drawer has finished closing; null means nothing is
     * pending.
     */
    private MenuItem selectedItem;

    /**
     * Last fragment chosen by showDashboard or showDashboardAdd, kept so onNetworkAvailable can
     * put the same instance back after the no-internet screen.
     */
    private Fragment dashboardFragment;

    // Flags to check if no internet fragment is displayed
    private boolean noInternetShown;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);

        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.dashboard_toolbar);
        setSupportActionBar(toolbar);

        // Find our drawer view
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle must be built after toolbar and mDrawer are assigned, because
        // setupDrawerToggle passes both to its constructor.
        toggleDrawer = setupDrawerToggle();

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        // Find our drawer view
        nvDrawer = (NavigationView) findViewById(R.id.nvView);

        mDrawer.setDrawerListener(toggleDrawer);
        setupDrawerContent(nvDrawer);

        // A cached count of zero selects the add screen; any other count selects the full
        // dashboard.
        Integer deviceCount = AppController.getInstance().getCacheService().getNumberOfNetworkDevices();

        if (deviceCount == 0) showDashboardAdd();
        else showDashboard();

        // On KitKat the toolbar fits the system windows, and on Lollipop and later the drawer
        // does. This matches setStatusBarColor, which on KitKat relies on a translucent status bar
        // and a separate background view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            toolbar.setFitsSystemWindows(true);
            mDrawer.setFitsSystemWindows(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            toolbar.setFitsSystemWindows(false);
            mDrawer.setFitsSystemWindows(true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume so the second drawer item shows the current lock state even when
        // the passcode was set or cleared in another activity.
        updatePasscodeStateMenuItem(nvDrawer.getMenu().getItem(1));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggleDrawer.syncState();
    }

    /**
     * No settings, a null passcode or an empty passcode shows the unlock title and icon; any
     * non-empty passcode shows the lock variants.
     */
    private void updatePasscodeStateMenuItem(MenuItem item)
    {
        Settings settings = AppController.getInstance().getDataStore().getSettings();

        if (settings == null || settings.getPasscode() == null || settings.getPasscode().isEmpty())
        {
            item.setTitle(R.string.menu_pass_code_unlock);
            item.setIcon(R.drawable.menu_drawer_passcode_unlock);
        }
        else
        {
            item.setTitle(R.string.menu_pass_code_lock);
            item.setIcon(R.drawable.menu_drawer_passcode_lock);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        toggleDrawer.onConfigurationChanged(newConfig);
    }

    private ActionBarDrawerToggle setupDrawerToggle()
    {
        // Overriding onDrawerClosed delays navigation until the drawer has fully closed, so the
        // next activity never starts while the drawer is still visible.
        return new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (selectedItem != null)
                {
                    // Handle the item picked while the drawer was open
                    selectDrawerItem(selectedItem);
                }
            }
        };
    }

    private void setupDrawerContent(NavigationView navigationView)
    {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem)
            {
                // Returning true marks the tap as handled. The chosen screen opens only after
                // closeDrawers completes and onDrawerClosed sees selectedItem.
                selectedItem = menuItem;
                mDrawer.closeDrawers();
                return true;
            }
        });
    }

    /**
     * Each known item unchecks itself so no entry stays highlighted on return, then opens its
     * target; unknown ids hit default and do nothing.
     */
    public void selectDrawerItem(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.menu_wifi_network:
                Logger.i(LOG_CLASS, "[selectDrawerItem] User is going to Wireless Network activity");
                menuItem.setChecked(false);
                startWirelessNetworkActivity();
                break;
            case R.id.menu_inspot_devices:
                Logger.i(LOG_CLASS, "[selectDrawerItem] User is going to inSpot Devices activity");
                menuItem.setChecked(false);
                startInspotDevicesActivity();
                break;
            case R.id.menu_about_inspot:
                Logger.i(LOG_CLASS, "[selectDrawerItem] User is going to About activity");
                menuItem.setChecked(false);
                startAboutActivity();
                break;
            case R.id.menu_support:
                Logger.i(LOG_CLASS, "[selectDrawerItem] User is going to Support activity");
                menuItem.setChecked(false);
                composeEmail();
                break;
            case R.id.menu_passcode_unlock:
                Logger.i(LOG_CLASS, "[selectDrawerItem] User is going to Passcode activity");
                menuItem.setChecked(false);
                startPasscodeActivity();
                break;
            case R.id.menu_my_account:
                Logger.i(LOG_CLASS, "[selectDrawerItem] User is going to My Account activity");
                startMyAccountActivity();
                menuItem.setChecked(false);
                break;
            default:
                break;
        }

        // Cleared in every case, so a later close with no tap, such as a swipe open and close,
        // does not replay the same item.
        selectedItem = null;
    }

    /**
     * Only SHARE_PASSWORD uses data; the other items ignore it.
     */
    @Override
    public void onDashboardMenuItemClick(DashboardMenuItem item, Bundle data)
    {
        switch (item)
        {
            case USER_DEVICES:
                Logger.i(LOG_CLASS, "[onDashboardMenuItemClick] User is going to User Devices activity");
                startUserDevicesActivity();
                break;
            case SHARE_PASSWORD:
                Logger.i(LOG_CLASS, "[onDashboardMenuItemClick] User is going to Share Password module");
                startSharePasswordActivity(data);
                break;
            case STATS:
                Logger.i(LOG_CLASS, "[onDashboardMenuItemClick] User is going to Statistics activity");
                startStatisticsActivity();
                break;
        }
    }

    /**
     * One boolean sets both base-class switches together, for status changes and for errors.
     */
    @Override
    public void setIgnoreNetworkState(boolean ignore)
    {
        setIgnoreNetworkStatus(ignore);
        setIgnoreNetworkErrors(ignore);
    }

    private void startAboutActivity()
    {
        Intent about = new Intent(this, AboutActivity.class);
        startActivity(about);
    }

    private void startSharePasswordActivity(Bundle data)
    {
        Intent sharer = new Intent(this, SharerMainActivity.class);
        // The bundle comes from the dashboard fragment through onDashboardMenuItemClick and is
        // copied into the extras for the sharer screen.
        sharer.putExtras(data);
        startActivity(sharer);
    }

    private void startUserDevicesActivity()
    {
        Intent intent = new Intent(this, UserDevicesActivity.class);
        startActivity(intent);
    }

    public void composeEmail()
    {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email clients; the recipient
        // and subject travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        String[] addresses = { SUPPORT_EMAIL };
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);

        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));

        // resolveActivity returns null when no app can handle the intent; in that case nothing
        // happens, and startActivity is not called, so it cannot throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    private void startMyAccountActivity()
    {
        startActivity(new Intent(this, MyAccountActivity.class));
    }

    private void startPasscodeActivity()
    {
        startActivity(new Intent(this, PasscodeActivity.class));
    }

    private void startInspotDevicesActivity()
    {
        startActivity(new Intent(this, InspotDevicesActivity.class));
    }

    private void startWirelessNetworkActivity()
    {
        startActivity(new Intent(this, WirelessNetworkActivity.class));
    }

    private void startStatisticsActivity()
    {
        startActivity(new Intent(this, StatisticsActivity.class));
    }



    @Override
    public void onDashboardMenuItemClick(DashboardMenuItem item)
    {
        // The one-argument form forwards a null bundle.
        onDashboardMenuItemClick(item, null);
    }

    /**
     * Nothing is added to the back stack, so Back never undoes these swaps.
     */
    private void replaceFragment(Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager
                .beginTransaction()
                .replace(R.id.dashboard_fragment_container, fragment)
                .commit();
    }

    /**
     * Back is handled in this order: close an open drawer, pop the fragment back stack if it holds
     * more than one entry, finish if this is the task root, otherwise return to IntroActivity.
     */
    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();

        if (mDrawer.isDrawerOpen(nvDrawer))
        {
            mDrawer.closeDrawer(nvDrawer);
        }
        else if (backStackCount > 1)
        {
            getSupportFragmentManager().popBackStack();
        }
        else if (isTaskRoot())
        {
            finish();
        }
        else
        {
            // If an IntroActivity is already in the task, CLEAR_TOP removes the activities above
            // it, including this one, and delivers the intent with the EXIT extra to that
            // instance.
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(AppConst.EXIT, true);

            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true for the hardware menu key consumes it; every other key goes to the
        // superclass.
        return (keyCode == KeyEvent.KEYCODE_MENU) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle gets the first chance at the home button, which opens or closes the drawer;
        // other items go to the superclass.
        return toggleDrawer.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void showDashboardAdd()
    {
        dashboardFragment = DashboardAddFragment.newInstance();
        replaceFragment(dashboardFragment);
    }

    @Override
    public void showDashboard()
    {
        dashboardFragment = DashboardFragment.newInstance();
        replaceFragment(dashboardFragment);
    }

    @Override
    public void setToolbarColor(int color)
    {
        toolbar.setBackgroundColor(color);
    }

    /**
     * Resolves the theme's actionBarSize to pixels for the current display; returns 0 when the
     * theme does not define it.
     */
    public int getActionBarHeight()
    {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    public int getStatusBarHeight()
    {
        int result = 0;
        // Looks up the platform dimension by name; getIdentifier returns 0 when it is not found,
        // and the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * On Lollipop and later the window colours its own status bar. On KitKat the bar is made
     * translucent, and the statusBarBackground view behind it is sized to cover the status bar
     * plus the action bar and then painted; for example, 25 px plus 56 px gives 81 px. Below
     * KitKat nothing changes.
     */
    @Override
    public void setStatusBarColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int actionBarHeight = getActionBarHeight();
            int statusBarHeight = getStatusBarHeight();

            View statusBar = findViewById(R.id.statusBarBackground);
            statusBar.getLayoutParams().height = actionBarHeight + statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    @Override
    public void onNetworkAvailable()
    {
        // The flag keeps repeated callbacks from replacing the fragment again; only the change
        // from no-internet back to connected restores the saved dashboard fragment.
        if (noInternetShown)
        {
            replaceFragment(dashboardFragment);
            noInternetShown = false;
        }
    }

    @Override
    public void onNetworkUnavailable()
    {
        // Entered at most once per outage; dashboardFragment is left untouched, so it can be
        // restored later.
        if (!noInternetShown)
        {
            replaceFragment(NoInternetFragment.newInstance());
            noInternetShown = true;
        }
    }
}
