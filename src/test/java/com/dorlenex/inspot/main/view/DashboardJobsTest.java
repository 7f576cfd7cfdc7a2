package com.dorlenex.inspot.main.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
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
import com.dorlenex.inspot.main.view.passcode.PasscodeActivity;
import com.dorlenex.inspot.main.view.statistics.StatisticsActivity;
import com.dorlenex.inspot.main.view.users.UserDevicesActivity;
import com.dorlenex.inspot.main.view.wifi.WirelessNetworkActivity;
import com.dorlenex.inspot.sharerlib.view.SharerMainActivity;
import com.dorlenex.inspot.stub.server.StandInServer;
import com.dorlenex.veles.ErrorMessage;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import static android.accounts.AccountManager.KEY_ACCOUNT_NAME;
import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5: start and dashboard jobs, run from their screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private StandInServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppController.getInstance().getSharedPreferences();

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    // ---- 1. Country ----

    @Test
    public void countryComesFromALocationFixTurnedIntoACountryAndSignInGoesOn() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.1486);
        fix.setLongitude(17.1077);
        shadowOf(lm).simulateLocation(fix);
        waitFor("country", () -> prefs.contains("country_iso"));
        assertEquals("SK", prefs.getString("country_iso", null));
        // No account is stored, so sign-in goes on with the Google account picker.
        waitFor("picker", () -> isPicker(shadowOf(intro).peekNextStartedActivity()));
    }

    @Test
    public void simCountryComesBeforeLocationAndIsStoredUpperCase() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("cz");
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals("CZ", prefs.getString("country_iso", null));
    }

    @Test
    public void withLocationOffTheUserPicksTheCountryFromTheList() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(IntroActivity.class).setup();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int at = Arrays.asList(Locale.getISOCountries()).indexOf("AT");
        shadowOf(picker).clickOnItem(at);
        assertEquals("AT", prefs.getString("country_iso", null));
    }

    // ---- 2. Sign-in ----

    @Test
    public void failedSignInShowsTheErrorAndTryAgainSignsInWithTheStoredCountry() throws Exception {
        Account account = account("dash-retry@example.com", 1);
        storeCountry("SK");
        server.failNext(503);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View row = intro.findViewById(R.id.intro_error_notifier_holder);
        waitFor("error row", () -> row.getVisibility() == View.VISIBLE);
        assertEquals(intro.getString(R.string.service_unavailable),
                ((TextView) intro.findViewById(R.id.intro_error_notifier_txt)).getText().toString());

        intro.findViewById(R.id.intro_error_try_again).performClick();
        waitFor("dashboard", () -> started(intro, DashboardActivity.class));
        assertEquals(View.GONE, row.getVisibility());
        // Signed in with the stored token: the server gave a new one, now stored.
        assertFalse(account.getToken().equals(store().getActiveAccount().getToken()));
    }

    @Test
    public void afterTheAddScreenReturnsTheDashboardOpens() throws Exception {
        account("dash-add-return@example.com", 0);
        storeCountry("SK");
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        waitFor("add screen", () -> started(intro, AddInspotActivity.class));
        Intent add = shadowOf(intro).getNextStartedActivity();
        // The add screen covers the intro; on its return the intro restarts, gets the result, resumes.
        controller.pause().stop().restart();
        shadowOf(intro).receiveResult(add, Activity.RESULT_OK, null);
        controller.resume();
        waitFor("dashboard", () -> started(intro, DashboardActivity.class));
        shadowOf(intro).getNextStartedActivity();
        TestSupport.waitFor("settled", () -> { try { Thread.sleep(300); } catch (InterruptedException e) { } return true; });
        System.out.println("NEXT " + shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void cancellingTheAccountPickerClosesTheApp() {
        storeCountry("SK");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent picker = shadowOf(intro).getNextStartedActivity();
        assertTrue(isPicker(picker));
        shadowOf(intro).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void anExpiredServerTokenIsReplacedThroughANewGoogleCode() throws Exception {
        account("dash-expired@example.com", 1);
        Account stale = store().getActiveAccount();
        stale.setToken("expired");
        store().saveAccount(stale, true);
        storeCountry("SK");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor("dashboard", () -> started(intro, DashboardActivity.class));
        assertTrue(store().getActiveAccount().getToken().startsWith("veles-"));
    }


    // ---- 3. Dashboard status ----

    @Test
    public void dashboardShowsTheCloudStatusAndFollowsItByPolling() throws Exception {
        Account account = account("dash-status@example.com", 2);
        JsonNode cloud = call(account.getToken(), "GET", "/cloud/" + account.getCloud().getUid(), null);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView name = dashboard.findViewById(R.id.dashboard_cloud_name_txt);
        waitFor("cloud", () -> name.getText().length() > 0);

        assertEquals(cloud.get("name").asText(), name.getText().toString());
        assertEquals(dashboard.getString(R.string.dashboard_network_secure_status), text(dashboard, R.id.dashboard_cloud_status_txt));
        assertEquals("2 inSpot devices + " + cloud.get("usersDevicesCount").asInt() + " user devices",
                text(dashboard, R.id.dashboard_cloud_devices_count_txt).replace("1 user device", "1 user devices"));
        assertEquals(R.drawable.dashboard_status_wifi, icon(dashboard));

        call(account.getToken(), "PUT", "/cloud", "{\"id\":\"" + cloud.get("id").asText() + "\",\"name\":\"inSpot-Home\"}");
        poll();
        waitFor("next poll", () -> "inSpot-Home".equals(name.getText().toString()));
    }

    // ---- 4. User control and free Wi-Fi ----

    @Test
    public void userControlAndFreeWifiSwitchOnAndStaySoOverTheNextPoll() throws Exception {
        Account account = account("dash-toggle@example.com", 1);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView name = dashboard.findViewById(R.id.dashboard_cloud_name_txt);
        waitFor("cloud", () -> name.getText().length() > 0);
        View userControl = dashboard.findViewById(R.id.dashboard_btn_user_control);
        View freeWifi = dashboard.findViewById(R.id.dashboard_btn_free_hotspot);

        userControl.performClick();
        waitFor("user control on", () -> userControl.isActivated() && userControl.isEnabled());
        freeWifi.performClick();
        waitFor("free Wi-Fi on", () -> freeWifi.isActivated() && freeWifi.isEnabled());
        JsonNode cloud = call(account.getToken(), "GET", "/cloud/" + account.getCloud().getUid(), null);
        assertTrue(cloud.get("blockInternet").asBoolean());
        assertTrue(cloud.get("vap").get("enabled").asBoolean());
        assertEquals(R.drawable.dashboard_status_wifi_free_secure, icon(dashboard));

        call(account.getToken(), "PUT", "/cloud", "{\"id\":\"" + cloud.get("id").asText() + "\",\"name\":\"inSpot-Polled\"}");
        poll();
        waitFor("next poll", () -> name.getText().toString().startsWith("inSpot-Polled"));
        assertTrue(userControl.isActivated());
        assertTrue(freeWifi.isActivated());
    }

    // ---- 5. Share password, user devices, statistics ----

    @Test
    public void dashboardButtonsOpenTheSharerUserDevicesAndStatistics() throws Exception {
        Account account = account("dash-buttons@example.com", 1);
        JsonNode cloud = call(account.getToken(), "GET", "/cloud/" + account.getCloud().getUid(), null);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("cloud", () -> text(dashboard, R.id.dashboard_cloud_name_txt).length() > 0);

        dashboard.findViewById(R.id.dashboard_btn_share_password).performClick();
        Intent sharer = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SharerMainActivity.class.getName(), sharer.getComponent().getClassName());
        assertEquals(cloud.get("name").asText(), sharer.getStringExtra("CSSID"));
        assertEquals(cloud.get("wifiPassword").asText(), sharer.getStringExtra("CPASS"));
        dashboard.findViewById(R.id.dashboard_btn_user_devices).performClick();
        assertTrue(started(dashboard, UserDevicesActivity.class));
        shadowOf(dashboard).getNextStartedActivity();
        dashboard.findViewById(R.id.dashboard_btn_stats).performClick();
        assertTrue(started(dashboard, StatisticsActivity.class));
    }

    // ---- 6. The add dashboard ----

    @Test
    public void addDashboardTurnsIntoTheDashboardOnceTheCloudHasADevice() throws Exception {
        Account account = account("dash-first@example.com", 0);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("add screen", () -> content(dashboard) instanceof DashboardAddFragment);

        dashboard.findViewById(R.id.dashboard_add_inspot_img).performClick();
        assertTrue(started(dashboard, AddInspotActivity.class));

        addDevice(account.getToken(), account.getCloud().getUid());
        poll();
        waitFor("dashboard", () -> content(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void aServerErrorOnTheAddScreenIsShownAndPollingGoesOn() throws Exception {
        Account account = account("dash-first-error@example.com", 0);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("add screen", () -> content(dashboard) instanceof DashboardAddFragment);
        server.failNext(503);
        poll();
        waitFor("snackbar", () -> dashboard.getString(R.string.service_unavailable).equals(snackbarText(dashboard)));

        addDevice(account.getToken(), account.getCloud().getUid());
        poll();
        waitFor("dashboard", () -> content(dashboard) instanceof DashboardFragment);
    }

    // ---- 7. Drawer ----

    @Test
    public void drawerItemsOpenTheirScreensAndSupportComposesAMail() throws Exception {
        account("dash-drawer@example.com", 1);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        NavigationView drawer = dashboard.findViewById(R.id.nvView);
        assertEquals(dashboard.getString(R.string.menu_pass_code_unlock), drawer.getMenu().getItem(1).getTitle().toString());

        int[] items = {R.id.menu_wifi_network, R.id.menu_inspot_devices, R.id.menu_about_inspot,
                R.id.menu_passcode_unlock, R.id.menu_my_account};
        Class<?>[] screens = {WirelessNetworkActivity.class, InspotDevicesActivity.class, AboutActivity.class,
                PasscodeActivity.class, MyAccountActivity.class};
        for (int i = 0; i < items.length; i++) {
            Intent opened = pick(dashboard, items[i]);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        mail = pick(dashboard, R.id.menu_support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(dashboard.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Settings settings = store().getSettings();
        settings.setPasscode("1:2:3:4");
        store().saveSettings(settings);
        controller.pause().resume();
        assertEquals(dashboard.getString(R.string.menu_pass_code_lock), drawer.getMenu().getItem(1).getTitle().toString());
    }

    // ---- 8. Network awareness ----

    @Test
    public void withoutNetworkTheNoInternetScreenShowsAndTheDashboardComesBack() throws Exception {
        account("dash-offline@example.com", 1);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(content(dashboard) instanceof DashboardFragment);

        setNetwork(false);
        assertTrue(content(dashboard) instanceof NoInternetFragment);
        setNetwork(true);
        assertTrue(content(dashboard) instanceof DashboardFragment);
    }

    @Test
    public void repeatedServiceUnavailableShowsTheErrorPopupUntilASuccess() throws Exception {
        Account account = account("dash-503@example.com", 1);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("cloud", () -> text(dashboard, R.id.dashboard_cloud_name_txt).length() > 0);
        for (int i = 0; i < 3; i++) {
            server.failNext(503);
            loadCloud(account);
        }
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(dashboard.getString(R.string.status_service_unavailable),
                ((TextView) popup.getContentView().findViewById(R.id.network_error_text_placeholder)).getText().toString());
        loadCloud(account);
        assertFalse(popup.isShowing());
    }

    // ---- 9. Leaving ----

    @Test
    public void backOnTheDashboardOverTheIntroClosesTheApp() throws Exception {
        account("dash-leave@example.com", 1);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).setIsTaskRoot(false);
        dashboard.onBackPressed();
        Intent exit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, exit).setup().get();
        assertTrue(intro.isFinishing());
        assertEquals(null, intro.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    // ---- helpers ----

    /**
     * Opens the drawer and picks the item. The app then closes the drawer with an animation that
     * only drawing would move on, which Robolectric does not do, so the close is finished at once.
     */
    private static Intent pick(DashboardActivity dashboard, int item) {
        DrawerLayout layout = dashboard.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START, false);
        ((NavigationView) dashboard.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
        layout.closeDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** Lets the dashboard's next poll (every 5 s) run. */
    private static void poll() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static android.support.v4.app.Fragment content(DashboardActivity dashboard) {
        shadowOf(getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.dashboard_fragment_container);
    }

    private static String snackbarText(Activity activity) {
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.dashboard_img_status)).getDrawable()).getCreatedFromResId();
    }

    private void setNetwork(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /** One cloud load through the app's own REST client, waited for. */
    private static void loadCloud(Account account) {
        boolean[] done = {false};
        AppController.getInstance().getRestController().addToRequestQueue(AppController.getInstance().getCloudRest()
                .getCloud(account.getToken(), account.getCloud().getUid(), new VelesCallbackDataJson<com.dorlenex.veles.version.home.CloudDto>() {
                    @Override
                    public void onSuccess(com.dorlenex.veles.version.home.CloudDto data) {
                        done[0] = true;
                    }

                    @Override
                    public void onError(ErrorMessage errorMessage, VolleyError error) {
                        done[0] = true;
                    }
                }), "test");
        waitFor("cloud load", () -> done[0]);
    }

    private static com.dorlenex.inspot.main.control.dao.DataStore store() {
        return AppController.getInstance().getDataStore();
    }

    private void storeCountry(String iso) {
        // Creating the database clears the preferences, so it is opened first.
        store().getAccounts();
        prefs.edit().putString("country_iso", iso).commit();
    }

    private static boolean isPicker(Intent intent) {
        return intent != null && AccountPicker.ACTION_CHOOSE_ACCOUNT.equals(intent.getAction());
    }

    /** Whether the activity started the given screen (peeked, so it can be read again). */
    private static boolean started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
    }

    /** Signs the email in on the server, gives its cloud the devices and stores it as the active account. */
    private Account account(String email, int devices) throws Exception {
        JsonNode a = call(null, "POST", "/account/google", "{\"email\":\"" + email + "\",\"authCode\":\"c\"}");
        String token = a.get("token").asText();
        String cloudId = a.get("cloudId").asText();
        for (int i = 0; i < devices; i++) {
            addDevice(token, cloudId);
        }
        Account account = new Account(email, token, new Cloud(cloudId));
        store().saveAccount(account, true);
        return account;
    }

    private void addDevice(String token, String cloudId) throws Exception {
        String serial = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        call(token, "POST", "/nd", "{\"serialNumber\":\"" + serial + "\",\"cloudId\":\"" + cloudId + "\"}");
    }

    private JsonNode call(String token, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/server/rest/android" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("auth-token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ObjectMapper().readTree(c.getInputStream()).get("data");
    }
}
