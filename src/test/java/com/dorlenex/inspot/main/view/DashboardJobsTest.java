/*
 * Drives the intro and dashboard screens under Robolectric against the server from
 * TestSupport.server(): finding the country, sign-in, the cloud status and its polling, the
 * toggles and buttons, the add-device dashboard, the drawer, offline handling and leaving. Server
 * state is set up apart from the app with plain HttpURLConnection requests in call, reached
 * through account, addDevice, cloud and rename, so the screens only see what the server holds.
 * Preferences and the DataStore come from the AppController singleton. Waits use waitFor, and
 * pollUntil also moves the main looper's clock forward so the dashboard's scheduled polls fire.
 */
package com.dorlenex.inspot.main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.dao.DataStore;
import com.dorlenex.inspot.main.control.network.rest.RestController;
import com.dorlenex.inspot.main.control.network.rest.VelesCallbackDataJson;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.model.Settings;
import com.dorlenex.inspot.main.view.about.AboutActivity;
import com.dorlenex.inspot.main.view.account.MyAccountActivity;
import com.dorlenex.inspot.main.view.addinspot.AddInspotActivity;
import com.dorlenex.inspot.main.view.dashboard.DashboardActivity;
import com.dorlenex.inspot.main.view.dashboard.DashboardAddFragment;
import com.dorlenex.inspot.main.view.dashboard.DashboardFragment;
import com.dorlenex.inspot.main.view.devices.InspotDevicesActivity;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.inspot.main.view.intro.IntroFragment;
import com.dorlenex.inspot.main.view.passcode.PasscodeActivity;
import com.dorlenex.inspot.main.view.statistics.StatisticsActivity;
import com.dorlenex.inspot.main.view.users.UserDevicesActivity;
import com.dorlenex.inspot.main.view.wifi.WirelessNetworkActivity;
import com.dorlenex.inspot.sharerlib.view.SharerMainActivity;
import com.dorlenex.inspot.stub.server.StandInServer;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.home.CloudDto;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.AccountPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5: the start and dashboard jobs, run from their screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * These are read from the application and the AppController singleton each time a test
     * instance is created.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();
    private final DataStore store = AppController.getInstance().getDataStore();
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    // 1. Country

    @Test
    public void countryComesFromALocationFixTurnedIntoACountryAndSignInGoesOn() {
        // location(true) removes the SIM, so the country has to come from location, with only the
        // network provider on.
        LocationManager lm = location(true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The user allows location when asked.
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        intro.onRequestPermissionsResult(shadowOf(intro).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The assertion below expects SK for this fix once the app has turned it into a country.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.1486);
        fix.setLongitude(17.1077);
        shadowOf(lm).simulateLocation(fix);
        // prefs.contains only turns true once the country has been stored, so the wait ends on the
        // write itself.
        waitFor("country", () -> prefs.contains("country_iso"));
        assertEquals("SK", prefs.getString("country_iso", null));
        // No account yet: sign-in goes on with the Google account picker.
        waitFor("picker", () -> isPicker(shadowOf(intro).peekNextStartedActivity()));
    }

    @Test
    public void aFailedGeocodingLetsTheUserPickTheCountry() {
        LocationManager lm = location(true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        allowLocation(intro);
        // The host's part: the geocoding service cannot be reached.
        System.setProperty(RestController.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            // A fix without coordinates is enough, because the lookup cannot succeed anyway.
            shadowOf(lm).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
            waitFor("the no-location dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && intro.getString(
                    R.string.localization_dialog_2_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        } finally {
            TestSupport.server();
        }
        // The positive button leads to the country list. idle runs the posted work so that list
        // becomes the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The item index is AT's position in Locale.getISOCountries(), so the list must keep that
        // order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(Locale.getISOCountries()).indexOf("AT"));
        assertEquals("AT", prefs.getString("country_iso", null));
    }

    @Test
    public void leavingWhileWaitingForALocationDoesNotCrash() {
        location(true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        allowLocation(intro);
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Waits until a thread running code from one of IntroFragment's nested or anonymous
        // classes ("$") sits in TIMED_WAITING, i.e. the wait for a fix is under way, before the
        // fragment is removed.
        waitFor("the wait for a fix", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                t.getKey().getState() == Thread.State.TIMED_WAITING && Arrays.stream(t.getValue())
                        .anyMatch(f -> f.getClassName().startsWith(IntroFragment.class.getName() + "$"))));
        // The intro goes away before the wait for a fix has ended.
        intro.getSupportFragmentManager().beginTransaction()
                .remove(intro.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        // The waiting dialog must close once the fragment is gone.
        waitFor("the wait ended", () -> !waiting.isShowing());
    }

    @Test
    public void simCountryComesBeforeLocationAndIsStoredUpperCase() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // A ready SIM reporting "cz" must be used ahead of any location lookup and stored
        // upper-cased.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setNetworkCountryIso("cz");
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals("CZ", prefs.getString("country_iso", null));
    }

    @Test
    public void withLocationOffTheUserPicksTheCountryFromTheList() {
        location(false);
        Robolectric.buildActivity(IntroActivity.class).setup();
        // With both providers off, the negative button of the first dialog leads to the country
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(Locale.getISOCountries()).indexOf("AT"));
        assertEquals("AT", prefs.getString("country_iso", null));
    }

    // 2. Sign-in

    @Test
    public void failedSignInShowsTheErrorAndTryAgainSignsInWithTheStoredCountry() throws Exception {
        // One device, so a successful sign-in leads to the dashboard; the 503 makes the intro's
        // first sign-in fail.
        Account account = account("dash-retry@example.com", 1);
        server.failNext(503);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View row = intro.findViewById(R.id.intro_error_notifier_holder);
        waitFor("error row", () -> row.getVisibility() == View.VISIBLE);
        assertEquals(intro.getString(R.string.service_unavailable), text(intro, R.id.intro_error_notifier_txt));

        // Try again must hide the error row and sign in again with the stored token and country.
        intro.findViewById(R.id.intro_error_try_again).performClick();
        waitFor("dashboard", () -> started(intro, DashboardActivity.class));
        assertEquals(View.GONE, row.getVisibility());
        // Signed in with the stored token, which the server replaced.
        assertFalse(account.getToken().equals(store.getActiveAccount().getToken()));
    }

    @Test
    public void afterTheAddScreenReturnsTheDashboardOpens() throws Exception {
        // No devices, so the intro sends the user to the add screen instead of the dashboard.
        account("dash-add-return@example.com", 0);
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        waitFor("add screen", () -> started(intro, AddInspotActivity.class));
        Intent add = shadowOf(intro).getNextStartedActivity();
        // The add screen covered the intro: on return it restarts, gets the result, resumes.
        controller.pause().stop().restart();
        shadowOf(intro).receiveResult(add, Activity.RESULT_OK, null);
        controller.resume();
        assertTrue(started(intro, DashboardActivity.class));
        // The dashboard intent is taken off so the final null check only sees screens started
        // after it.
        shadowOf(intro).getNextStartedActivity();
        // No second sign-in round opens anything more.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void cancellingTheAccountPickerClosesTheApp() {
        // A country but no account, so the intro goes straight to the account picker.
        storeCountry();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent picker = shadowOf(intro).getNextStartedActivity();
        assertTrue(isPicker(picker));
        shadowOf(intro).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(intro.isFinishing());
    }

    // 3. Dashboard status

    @Test
    public void dashboardShowsTheCloudStatusAndFollowsItByPolling() throws Exception {
        Account account = account("dash-status@example.com", 2);
        JsonNode cloud = cloud(account);
        DashboardActivity dashboard = dashboard();
        assertEquals(cloud.get("name").asText(), text(dashboard, R.id.dashboard_cloud_name_txt));
        assertEquals(dashboard.getString(R.string.dashboard_network_secure_status), text(dashboard, R.id.dashboard_cloud_status_txt));
        // Two devices were added on the server, and this text counts inSpot devices and user
        // devices separately.
        assertEquals("2 inSpot devices + 0 user devices", text(dashboard, R.id.dashboard_cloud_devices_count_txt));
        assertEquals(R.drawable.dashboard_status_wifi, icon(dashboard));

        // The name is changed only on the server, so it can only appear on screen through a poll.
        rename(account, "inSpot-Home");
        pollUntil("next poll", () -> text(dashboard, R.id.dashboard_cloud_name_txt).equals("inSpot-Home"));
    }

    // 4. User control and free Wi-Fi

    @Test
    public void userControlAndFreeWifiSwitchOnAndStaySoOverTheNextPoll() throws Exception {
        Account account = account("dash-toggle@example.com", 1);
        DashboardActivity dashboard = dashboard();
        View userControl = dashboard.findViewById(R.id.dashboard_btn_user_control);
        View freeWifi = dashboard.findViewById(R.id.dashboard_btn_free_hotspot);

        userControl.performClick();
        // Both states are required, so a button that is activated but still disabled keeps the
        // wait going.
        waitFor("user control on", () -> userControl.isActivated() && userControl.isEnabled());
        freeWifi.performClick();
        waitFor("free Wi-Fi on", () -> freeWifi.isActivated() && freeWifi.isEnabled());
        // The server state is read directly to prove the clicks reached it: blockInternet and
        // vap.enabled must be true.
        JsonNode cloud = cloud(account);
        assertTrue(cloud.get("blockInternet").asBoolean());
        assertTrue(cloud.get("vap").get("enabled").asBoolean());
        assertEquals(R.drawable.dashboard_status_wifi_free_secure, icon(dashboard));

        rename(account, "inSpot-Polled");
        pollUntil("next poll", () -> text(dashboard, R.id.dashboard_cloud_name_txt).startsWith("inSpot-Polled"));
        // A poll that brings a changed name must leave both toggles activated.
        assertTrue(userControl.isActivated() && freeWifi.isActivated());
    }

    // 5. Share password, user devices, statistics

    @Test
    public void dashboardButtonsOpenTheSharerUserDevicesAndStatistics() throws Exception {
        JsonNode cloud = cloud(account("dash-buttons@example.com", 1));
        DashboardActivity dashboard = dashboard();
        dashboard.findViewById(R.id.dashboard_btn_share_password).performClick();
        // The sharer screen gets the cloud name under CSSID and the password under CPASS.
        Intent sharer = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SharerMainActivity.class.getName(), sharer.getComponent().getClassName());
        assertEquals(cloud.get("name").asText(), sharer.getStringExtra("CSSID"));
        assertEquals(cloud.get("wifiPassword").asText(), sharer.getStringExtra("CPASS"));
        dashboard.findViewById(R.id.dashboard_btn_user_devices).performClick();
        assertTrue(started(dashboard, UserDevicesActivity.class));
        // Taking the user devices intent off lets the statistics check look at the next start.
        shadowOf(dashboard).getNextStartedActivity();
        dashboard.findViewById(R.id.dashboard_btn_stats).performClick();
        assertTrue(started(dashboard, StatisticsActivity.class));
    }

    // 6. The add dashboard

    @Test
    public void addDashboardTurnsIntoTheDashboardOnceTheCloudHasADevice() throws Exception {
        Account account = account("dash-first@example.com", 0);
        // Built without dashboard(), which waits for a cloud name that the add screen never shows.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("add screen", () -> content(dashboard) instanceof DashboardAddFragment);
        dashboard.findViewById(R.id.dashboard_add_inspot_img).performClick();
        assertTrue(started(dashboard, AddInspotActivity.class));

        // The device is added only on the server; the dashboard swaps fragments on a later poll.
        addDevice(account);
        pollUntil("dashboard", () -> content(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void aServerErrorOnTheAddScreenIsShownAndPollingGoesOn() throws Exception {
        Account account = account("dash-first-error@example.com", 0);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("add screen", () -> content(dashboard) instanceof DashboardAddFragment);
        // The next poll fails, and its error must appear as a snackbar while polling goes on.
        server.failNext(503);
        pollUntil("snackbar", () -> dashboard.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(dashboard.getString(R.string.service_unavailable), text(dashboard, android.support.design.R.id.snackbar_text));

        addDevice(account);
        pollUntil("dashboard", () -> content(dashboard) instanceof DashboardFragment);
    }

    // 7. Drawer

    @Test
    public void drawerItemsOpenTheirScreensAndSupportComposesAMail() throws Exception {
        account("dash-drawer@example.com", 1);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        NavigationView drawer = dashboard.findViewById(R.id.nvView);
        // Menu item 1 reads "unlock" while no passcode is set; once one is saved, pause and resume
        // must refresh it to "lock".
        assertEquals(dashboard.getString(R.string.menu_pass_code_unlock), drawer.getMenu().getItem(1).getTitle().toString());

        // items and screens are parallel arrays: each item must start the screen at the same
        // index.
        int[] items = {R.id.menu_wifi_network, R.id.menu_inspot_devices, R.id.menu_about_inspot,
                R.id.menu_passcode_unlock, R.id.menu_my_account};
        Class<?>[] screens = {WirelessNetworkActivity.class, InspotDevicesActivity.class, AboutActivity.class,
                PasscodeActivity.class, MyAccountActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i].getName(), pick(dashboard, items[i]).getComponent().getClassName());
        }

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        // A mail activity is registered for SENDTO with a mailto: URI, so the support item has an
        // app to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        Intent mail = pick(dashboard, R.id.menu_support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(dashboard.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Settings settings = store.getSettings();
        // The passcode is stored as digits joined by colons.
        settings.setPasscode("1:2:3:4");
        store.saveSettings(settings);
        controller.pause().resume();
        assertEquals(dashboard.getString(R.string.menu_pass_code_lock), drawer.getMenu().getItem(1).getTitle().toString());
    }

    // 8. Network awareness

    @Test
    public void withoutNetworkTheNoInternetScreenShowsAndTheDashboardComesBack() throws Exception {
        account("dash-offline@example.com", 1);
        DashboardActivity dashboard = dashboard();
        // content() idles the main looper, so the fragment swap after each network change has been
        // applied by the time it is read.
        TestSupport.setNetwork(false);
        assertTrue(content(dashboard) instanceof NoInternetFragment);
        TestSupport.setNetwork(true);
        assertTrue(content(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void repeatedServiceUnavailableShowsTheErrorPopupUntilASuccess() throws Exception {
        Account account = account("dash-503@example.com", 1);
        DashboardActivity dashboard = dashboard();
        // Three 503 cloud loads in a row must leave the error popup showing; the one successful
        // load after them must hide it.
        for (int i = 0; i < 3; i++) {
            server.failNext(503);
            loadCloud(account);
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(dashboard.getString(R.string.status_service_unavailable),
                ((TextView) popup.getContentView().findViewById(R.id.network_error_text_placeholder)).getText().toString());
        loadCloud(account);
        assertFalse(popup.isShowing());
    }

    // 9. Leaving

    @Test
    public void backOnTheDashboardOverTheIntroClosesTheApp() throws Exception {
        account("dash-leave@example.com", 1);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Not being the task root means the intro lies below, so back must start it with
        // FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf(dashboard).setIsTaskRoot(false);
        dashboard.onBackPressed();
        Intent exit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Started with that intent, the intro must finish without adding its content fragment.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, exit).setup().get();
        assertTrue(intro.isFinishing());
        assertNull(intro.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    // Helpers

    /** The user allows location when asked. */
    private static void allowLocation(IntroActivity intro) {
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        intro.onRequestPermissionsResult(shadowOf(intro).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** No SIM; the network location provider on or both providers off. */
    private LocationManager location(boolean on) {
        // No SIM, so the country never comes from telephony; GPS stays off in both cases.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        return lm;
    }

    private void storeCountry() {
        // Creating the database clears the preferences, so it is opened first.
        store.getAccounts();
        // commit() writes synchronously, so the country is present before any activity reads it.
        prefs.edit().putString("country_iso", "SK").commit();
    }

    private static boolean isPicker(Intent intent) {
        // A null intent, as peekNextStartedActivity gives when nothing has started, is not the
        // picker.
        return intent != null && AccountPicker.ACTION_CHOOSE_ACCOUNT.equals(intent.getAction());
    }

    /** Whether the next screen the activity started is the given one (peeked, not taken). */
    private static boolean started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // An intent without a component, such as an implicit one, never counts as the screen.
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
    }

    /** Picks the item from the open drawer; the close, animated by drawing (not done here), is finished at once. */
    private static Intent pick(DashboardActivity dashboard, int item) {
        DrawerLayout layout = dashboard.findViewById(R.id.drawer_layout);
        // false skips the animation, so opening and closing happen at once.
        layout.openDrawer(GravityCompat.START, false);
        ((NavigationView) dashboard.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
        layout.closeDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** The dashboard of the active account, once its cloud has loaded. */
    private static DashboardActivity dashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A non-empty cloud name means the first cloud load has been shown.
        waitFor("cloud", () -> text(dashboard, R.id.dashboard_cloud_name_txt).length() > 0);
        return dashboard;
    }

    /** Lets the polls (every 5 s) run, a second at a time, until the condition holds, whenever the answers come in. */
    private static void pollUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each round moves the clock one second, so a 5 s poll comes due every five rounds,
            // and waitFor keeps repeating until the answer has arrived and shown.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    private static Fragment content(DashboardActivity dashboard) {
        // Idling first applies pending fragment transactions, so the container holds the current
        // fragment.
        shadowOf(getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.dashboard_fragment_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity) {
        // The resource id the status drawable was created from, compared against R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.dashboard_img_status)).getDrawable()).getCreatedFromResId();
    }

    /** One cloud load through the app's own REST client, waited for. */
    private static void loadCloud(Account account) {
        // done is an array so the callbacks can set it. Both of them set it, so the wait also ends
        // on the 503 loads.
        boolean[] done = {false};
        AppController.getInstance().getRestController().addToRequestQueue(AppController.getInstance().getCloudRest()
                .getCloud(account.getToken(), account.getCloud().getUid(), new VelesCallbackDataJson<CloudDto>() {
                    @Override
                    public void onSuccess(CloudDto data) {
                        done[0] = true;
                    }

                    @Override
                    public void onError(ErrorMessage errorMessage, VolleyError error) {
                        done[0] = true;
                    }
                }), "test");
        waitFor("cloud load", () -> done[0]);
    }

    /** The email signed in on the server with its devices, stored as the active account, with a country. */
    private Account account(String email, int devices) throws Exception {
        // The server's reply wraps its payload in "data", which holds the token and cloudId.
        JsonNode a = call(null, "POST", "/account/google", "{\"email\":\"" + email + "\",\"authCode\":\"c\"}");
        Account account = new Account(email, a.get("token").asText(), new Cloud(a.get("cloudId").asText()));
        for (int i = 0; i < devices; i++) {
            addDevice(account);
        }
        // The country is stored before saveAccount; storeCountry opens the database first, so
        // creating it cannot clear the country afterwards.
        storeCountry();
        store.saveAccount(account, true);
        return account;
    }

    private void addDevice(Account account) throws Exception {
        // Twelve hex characters from a random UUID, so every call adds a device with a new serial.
        String serial = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        call(account.getToken(), "POST", "/nd", "{\"serialNumber\":\"" + serial + "\",\"cloudId\":\"" + account.getCloud().getUid() + "\"}");
    }

    private JsonNode cloud(Account account) throws Exception {
        return call(account.getToken(), "GET", "/cloud/" + account.getCloud().getUid(), null);
    }

    /** Renames the cloud on the server. */
    private void rename(Account account, String name) throws Exception {
        call(account.getToken(), "PUT", "/cloud", "{\"id\":\"" + account.getCloud().getUid() + "\",\"name\":\"" + name + "\"}");
    }

    private JsonNode call(String token, String method, String path, String body) throws Exception {
        // Every REST path sits under /server/rest/android on the server's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/server/rest/android" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("auth-token", token);
        }
        if (body != null) {
            // setDoOutput must be set before getOutputStream; try-with-resources closes the stream
            // so the body is sent.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, so a failed setup request fails the test
        // here; only the "data" field of the reply is returned.
        return new ObjectMapper().readTree(c.getInputStream()).get("data");
    }
}
