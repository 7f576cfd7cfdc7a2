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
        prefs.edit().putString("country_iso", "SK").commit();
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
        prefs.edit().putString("country_iso", "SK").commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor("add screen", () -> started(intro, AddInspotActivity.class));
        Intent add = shadowOf(intro).getNextStartedActivity();
        shadowOf(intro).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(started(intro, DashboardActivity.class));
    }

    @Test
    public void cancellingTheAccountPickerClosesTheApp() {
        prefs.edit().putString("country_iso", "SK").commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent picker = shadowOf(intro).getNextStartedActivity();
        System.out.println("PICKER " + picker + " same=" + (prefs == AppController.getInstance().getSharedPreferences()) + " " + AppController.getInstance().getSharedPreferences().getAll());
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
        prefs.edit().putString("country_iso", "SK").commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor("dashboard", () -> started(intro, DashboardActivity.class));
        assertTrue(store().getActiveAccount().getToken().startsWith("veles-"));
    }

    // ---- helpers ----

    private static com.dorlenex.inspot.main.control.dao.DataStore store() {
        return AppController.getInstance().getDataStore();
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
