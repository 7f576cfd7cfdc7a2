/*
 * Walks the add-an-inSpot flow under Robolectric: the intro that starts it, the step fragments, QR
 * or manual serial entry, then the wait screen that registers the device and joins its Wi-Fi, and
 * finally the success or error screen. It also checks the results that travel back along that
 * chain. Each screen is built by hand from the intent the previous one started for a result, and
 * results are fed back with receiveResult, so each test chains the screens itself. startFlow sets
 * the shared fields intro and addIntent, which the registration test reads at its end. Two
 * AppController subclasses override WifiConfigManager.connectRepeatedly, one to count joins and
 * one to shorten its timeouts, and a test selects one through @Config.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.dashboard.DashboardActivity;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.inspot.sharerlib.control.WifiConfigManager;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.NetworkDeviceDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the add-an-inSpot flow against the server stand-in. The camera and the Wi-Fi system
 * are the host's part (Robolectric shadows); a scanned code arrives through the QR step's own
 * serial-number broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AddInspotJobsTest {

    /**
     * The Robolectric application; the camera feature, the camera permission, the Wi-Fi service
     * and broadcasts are reached through it.
     */
    private Application app;
    /**
     * Set by startFlow; the registration test hands it the flow's result and checks that it then
     * opens the dashboard.
     */
    private IntroActivity intro;
    /**
     * The intent the intro started the flow with, used again as the request intent when the flow's
     * result is delivered to the intro.
     */
    private Intent addIntent;

    @Before
    public void setUp() {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** A new account's intro opens the flow, as the app starts it. */
    private AddInspotActivity startFlow(String email) {
        intro = TestSupport.launch(email);
        // The intro starts the flow for a result; nextStarted gives its intent, and the for-result
        // entry is also taken off the intro's shadow queue so it does not linger there.
        addIntent = TestSupport.nextStarted(intro);
        shadowOf(intro).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AddInspotActivity.class, addIntent).setup().get();
    }

    private static void click(View view) {
        view.performClick();
        // Idling the main looper after the click runs posted work, such as fragment transactions,
        // before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private static String fragmentShown(AddInspotActivity add) {
        // Gives the simple class name of the fragment in the container; an empty container throws
        // a NullPointerException.
        Fragment f = add.getSupportFragmentManager().findFragmentById(R.id.add_inspot_fragment_container);
        return f.getClass().getSimpleName();
    }

    /** Through the steps to the QR step, with a camera whose use is allowed. */
    private void toQrStep(AddInspotActivity add) {
        // Both the camera feature and the permission are set so the QR step opens at once; the
        // no-camera and refused-permission tests each leave one of them out.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(add.findViewById(R.id.buttonFirstNext));
        click(add.findViewById(R.id.buttonSecondNext));
        assertEquals("AddInspotQrCodeFragment", fragmentShown(add));
    }

    private void scan(String text) {
        // Sent synchronously, as the QR step would after a decode; the text is passed untrimmed so
        // the flow's own trimming is exercised.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(AddInspotQrCodeFragment.SERIAL_NUMBER_ACTION)
                .putExtra(AddInspotQrCodeFragment.SERIAL_NUMBER_FIELD, text));
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock moving on, until the condition holds. */
    private static void settle(String what, java.util.function.BooleanSupplier condition) {
        TestSupport.waitFor(what, () -> {
            // Each poll moves the main looper's clock on by 500 ms and runs what falls due, so the
            // screens' delayed work and timeouts advance while the test waits.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** Waits for the activity to start another one for a result, which must be of the given class. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> expected) {
        // peek leaves the entry in place so the following get returns the same one; the class
        // check fails on any other started screen.
        settle("a started " + expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static AddInspotDialogFragment manualEntry(AddInspotActivity add) {
        // Idling first lets a pending dialog-fragment transaction commit, so the lookup by the tag
        // "dialog" finds it.
        shadowOf(getMainLooper()).idle();
        return (AddInspotDialogFragment) add.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The wait screen for a serial, as the flow opens it after a scan. */
    private AddInspotWaitActivity waitFor(AddInspotActivity add, String serial) {
        scan(serial);
        Intent intent = startedForResult(add, AddInspotWaitActivity.class).intent;
        // The serial reaches the wait screen trimmed, so " AB12CD34EF56 " arrives as
        // "AB12CD34EF56".
        assertEquals(serial.trim(), intent.getStringExtra(AddInspotWaitActivity.SERIAL_NUMBER_KEY));
        return Robolectric.buildActivity(AddInspotWaitActivity.class, intent).setup().get();
    }

    /** The error screen the wait screen opens, with the message it shows once revealed. */
    private String errorShown(AddInspotWaitActivity wait) {
        Intent intent = startedForResult(wait, AddInspotErrorActivity.class).intent;
        AddInspotErrorActivity error = Robolectric.buildActivity(AddInspotErrorActivity.class, intent).setup().get();
        TextView detail = error.findViewById(R.id.add_inspot_error_detail);
        // The detail starts hidden and appears once more info is clicked.
        assertEquals(View.GONE, detail.getVisibility());
        click(error.findViewById(R.id.add_inspot_more_info));
        assertEquals(View.VISIBLE, detail.getVisibility());
        // Tapping the error screen closes it; the wait screen, given its cancel result, finishes
        // with RESULT_CANCELED as well.
        click(error.findViewById(R.id.add_inspot_error_screen));
        assertTrue(error.isFinishing());
        shadowOf(wait).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(wait.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wait).getResultCode());
        // The detail text is read after both screens finished, from the view found earlier.
        return detail.getText().toString();
    }

    // ---- Job 1: the steps ----

    @Test
    public void stepsLeadToTheScannerAndBackReturnsAStep() {
        AddInspotActivity add = startFlow("add-steps@example.com");
        assertEquals("AddInspotFirstFragment", fragmentShown(add));
        click(add.findViewById(R.id.buttonFirstNext));
        assertEquals("AddInspotSecondFragment", fragmentShown(add));
        // Back on the second step returns to the first.
        click(add.findViewById(R.id.buttonSecondBack));
        assertEquals("AddInspotFirstFragment", fragmentShown(add));

        toQrStep(add);
        // Each back press pops one step off the fragment back stack: QR to second, second to
        // first, and on the first step the flow finishes with RESULT_CANCELED.
        add.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("AddInspotSecondFragment", fragmentShown(add));
        add.onBackPressed();
        shadowOf(getMainLooper()).idle();
        add.onBackPressed();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }

    @Test
    public void aRecreatedFlowKeepsItsStepAndOneFragmentPerScreen() {
        ActivityController<AddInspotActivity> flow = Robolectric.buildActivity(AddInspotActivity.class).setup();
        click(flow.get().findViewById(R.id.buttonFirstNext));
        // recreate destroys and rebuilds the activity; the second step and both back-stack entries
        // survive instead of the flow starting over.
        flow.recreate();
        assertEquals("AddInspotSecondFragment", fragmentShown(flow.get()));
        assertEquals(2, flow.get().getSupportFragmentManager().getBackStackEntryCount());
        // Each result screen, once recreated, must hold exactly one fragment, so restoring state
        // does not add a second copy beside the restored one.
        for (Class<? extends Activity> screen : List.of(AddInspotWaitActivity.class, AddInspotSuccessActivity.class, AddInspotErrorActivity.class)) {
            Activity recreated = Robolectric.buildActivity(screen).setup().recreate().get();
            assertEquals(screen.getSimpleName(), 1, ((android.support.v4.app.FragmentActivity) recreated).getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void noCameraOffersManualEntry() {
        // No camera feature is set here, so the second step's next button shows the no-camera
        // dialog instead of the QR step.
        AddInspotActivity add = Robolectric.buildActivity(AddInspotActivity.class).setup().get();
        click(add.findViewById(R.id.buttonFirstNext));
        click(add.findViewById(R.id.buttonSecondNext));

        AlertDialog noCamera = (AlertDialog) ShadowDialog.getLatestDialog();
        // Its positive button opens manual entry while the flow stays on the second step
        // underneath.
        click(noCamera.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(manualEntry(add).getDialog().isShowing());
        assertEquals("AddInspotSecondFragment", fragmentShown(add));
    }

    @Test
    public void refusedCameraPermissionOffersManualEntry() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AddInspotActivity add = Robolectric.buildActivity(AddInspotActivity.class).setup().get();
        click(add.findViewById(R.id.buttonFirstNext));
        click(add.findViewById(R.id.buttonSecondNext));

        // Only the feature is set, so the flow asks for the camera permission; the denial is fed
        // back through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Manual entry is shown after a short delay, covered by moving the clock on 200 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(manualEntry(add).getDialog().isShowing());
    }

    // ---- Job 2: scanning ----

    @Test
    public void anInvalidCodeShowsTheErrorDialogAndScanningGoesOn() {
        AddInspotActivity add = Robolectric.buildActivity(AddInspotActivity.class).setup().get();
        toQrStep(add);
        // A code with text around the serial is refused: an error dialog shows and no wait screen
        // starts.
        scan("http://example.com/AB12CD34EF56");

        AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(invalid.isShowing());
        assertNull(shadowOf(add).peekNextStartedActivityForResult());
        // Dismissing with the negative button closes the dialog and keeps scanning, so the next
        // valid code starts the wait screen.
        click(invalid.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(invalid.isShowing());

        scan("AB12CD34EF57");
        assertEquals(AddInspotWaitActivity.class.getName(),
                shadowOf(add).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void afterTwentySecondsWithoutACodeManualEntryIsOffered() {
        AddInspotActivity add = Robolectric.buildActivity(AddInspotActivity.class).setup().get();
        toQrStep(add);
        // After 19 s there is no snackbar action yet; one more second reaches 20 s, and the
        // snackbar's action opens manual entry.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(add.findViewById(android.support.design.R.id.snackbar_action));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        click(add.findViewById(android.support.design.R.id.snackbar_action));
        assertTrue(manualEntry(add).getDialog().isShowing());
    }

    // ---- Job 3: manual entry ----

    @Test
    public void manualEntryRefusesAMalformedSerialAndContinuesWithAValidOne() {
        AddInspotActivity add = Robolectric.buildActivity(AddInspotActivity.class).setup().get();
        // skipQrCodeScan opens the manual entry dialog without going through the steps.
        add.skipQrCodeScan();
        AlertDialog dialog = (AlertDialog) manualEntry(add).getDialog();
        EditText input = dialog.findViewById(R.id.add_inspot_dialog_serial_number);
        TextInputLayout layout = dialog.findViewById(R.id.add_inspot_dialog_text_input_layout);

        // An empty field is refused with the wrong-format warning, and typing clears that error.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(app.getString(R.string.add_inspot_dialog_wrong_format_warning), layout.getError().toString());
        input.setText("AB12-CD34EF");
        assertNull(layout.getError());
        // "AB12-CD34EF" is refused as well: the dialog stays open and no wait screen starts.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(add).peekNextStartedActivityForResult());

        // Surrounding spaces are trimmed and the case is kept, so " ab12cd34ef58 " goes on as
        // "ab12cd34ef58".
        input.setText(" ab12cd34ef58 ");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        Intent wait = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("ab12cd34ef58", wait.getStringExtra(AddInspotWaitActivity.SERIAL_NUMBER_KEY));
    }

    // ---- Job 4: registration, VIP phone, joining the Wi-Fi, success ----

    @Test
    public void registrationJoinsTheWifiAndReturnsOkToTheIntro() throws Exception {
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.2"));
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:01");
        // The phone is given an address and a MAC on its current Wi-Fi before the flow starts.
        wifi.setConnectionInfo(info);

        AddInspotActivity add = startFlow("add-first@example.com");
        toQrStep(add);
        AddInspotWaitActivity wait = waitFor(add, " AB12CD34EF56 ");
        // The wait screen caches the cloud after registering; a new account's cloud then counts
        // this one device.
        settle("the cloud", () -> AppController.getInstance().getCacheService().getCloud() != null);
        CloudDto cloud = AppController.getInstance().getCacheService().getCloud();
        assertEquals(Integer.valueOf(1), cloud.getNetworkDevicesCount());

        // The host's part: the inSpot's network is in range, and the phone gets an address on it.
        wifi.setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(cloud.getName(), "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
        // The join is seen when the connection info's SSID becomes the cloud's name in quotes.
        settle("joining the Wi-Fi", () -> ("\"" + cloud.getName() + "\"").equals(info.getSSID()));
        // The connectivity broadcast lets the wait screen notice the new connection and open the
        // success screen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent success = startedForResult(wait, AddInspotSuccessActivity.class).intent;

        AddInspotSuccessActivity done = Robolectric.buildActivity(AddInspotSuccessActivity.class, success).setup().get();
        assertEquals(app.getString(R.string.add_inspot_success_message),
                ((TextView) done.findViewById(R.id.add_inspot_success_text_message_container)).getText().toString());
        click(done.findViewById(R.id.add_inspot_success_ok));
        assertTrue(done.isFinishing());

        // The success screen is handed back RESULT_CANCELED, yet the wait screen still finishes
        // with RESULT_OK; that result finishes the flow, and the flow's code passed to the intro
        // makes it start the dashboard.
        shadowOf(wait).receiveResult(success, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
        shadowOf(add).receiveResult(wait.getIntent(), Activity.RESULT_OK, null);
        assertTrue(add.isFinishing());
        shadowOf(intro).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        assertEquals(DashboardActivity.class.getName(), TestSupport.nextStarted(intro).getComponent().getClassName());
    }

    /** The app that counts its Wi-Fi joins instead of making them. */
    public static class CountingWifiApp extends AppController {
        /**
         * Static so the test can reset and read it across app instances; the VIP test sets it to 0
         * first.
         */
        static int joins;

        @Override
        public WifiConfigManager newInstanceWifiConfigManager() {
            // Every WifiConfigManager this app creates only counts calls to connectRepeatedly and
            // never joins a network.
            return new WifiConfigManager(this) {
                @Override
                public void connectRepeatedly(String ssid, String password, WifiSecurity security,
                                              WifiConnectedCallback callback, long scanTimeout, long connectTimeout) {
                    joins++;
                }
            };
        }
    }

    @Test
    @Config(application = CountingWifiApp.class)
    public void aScreenStoppedWhileThePhoneIsMadeVipJoinsTheWifiOnlyOnceItStartsAgain() throws Exception {
        CountingWifiApp.joins = 0;
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Only a MAC is set on the connection, no address.
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:02");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        AddInspotActivity add = startFlow("add-vip-stop@example.com");
        toQrStep(add);
        scan("VIPSTP000001");
        ActivityController<AddInspotWaitActivity> wait = Robolectric.buildActivity(AddInspotWaitActivity.class,
                startedForResult(add, AddInspotWaitActivity.class).intent).setup();
        // The cloud is read, and the phone's VIP request goes out: the screen stops now.
        TestSupport.waitFor("the cloud", () -> AppController.getInstance().getCacheService().getCloud() != null);
        // The screen stops once the cloud is cached, while the phone's VIP request may still be
        // under way.
        wait.pause().stop();
        // Ten rounds of one second of looper time plus 100 ms of real time let replies arrive; no
        // join may start while the screen is stopped.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(0, CountingWifiApp.joins);
        // After restart the join starts, and ten further seconds must not add a second one.
        wait.restart();
        settle("the join", () -> CountingWifiApp.joins > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, CountingWifiApp.joins);
    }

    @Test
    public void aWaitScreenRecreatedAfterTheDeviceWasCreatedGoesOnToSuccess() {
        AddInspotActivity add = startFlow("add-recreate@example.com");
        Account account = AppController.getInstance().getDataStore().getActiveAccount();
        // A first device is created through REST before the scan, and the cached cloud is cleared
        // so the wait screen reads the cloud from the server.
        TestSupport.<DataJson<String>>send(cb -> AppController.getInstance().getNetworkDeviceRest().createNetworkDevice(
                account.getToken(), new AddDeviceDto("RECRTA000001", account.getCloud().getUid()), cb));
        AppController.getInstance().getCacheService().setCloud(null);
        toQrStep(add);
        scan("RECRTB000001");
        ActivityController<AddInspotWaitActivity> wait = Robolectric.buildActivity(AddInspotWaitActivity.class,
                startedForResult(add, AddInspotWaitActivity.class).intent).setup();
        TestSupport.waitFor("the cloud", () -> AppController.getInstance().getCacheService().getCloud() != null);
        // Recreated once the cloud is cached; the new wait screen must still open the success
        // screen for the device already created.
        wait.recreate();
        startedForResult(wait.get(), AddInspotSuccessActivity.class);
    }

    // ---- Job 5: errors ----

    @Test
    public void aDeviceAlreadyInUseShowsItsErrorAndClosingReturnsToTheFlow() {
        AddInspotActivity add = startFlow("add-used@example.com");
        Account account = AppController.getInstance().getDataStore().getActiveAccount();
        // A one-element array lets the anonymous callback store the reply for the wait below.
        DataJson<?>[] created = new DataJson<?>[1];
        // The request goes on the app's request queue, tagged with this test; an error reply fails
        // the test from the callback.
        AppController.getInstance().getRestController().addToRequestQueue(
                AppController.getInstance().getNetworkDeviceRest().createNetworkDevice(account.getToken(),
                        new AddDeviceDto("USED00000001", account.getCloud().getUid()),
                        new VelesCallback<DataJson<String>>() {
                            @Override
                            public void onResponse(DataJson<String> response) {
                                created[0] = response;
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                throw new AssertionError(error);
                            }
                        }), this);
        // "USED00000001" is now registered once, so scanning it leads to the already-in-use error.
        TestSupport.waitFor("the first add", () -> created[0] != null);

        toQrStep(add);
        AddInspotWaitActivity wait = waitFor(add, "USED00000001");
        assertEquals(app.getString(R.string.add_inspot_device_already_in_use), errorShown(wait));
        // The wait screen's cancel result leaves the flow open on the QR step instead of finishing
        // it.
        shadowOf(add).receiveResult(wait.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(add.isFinishing());
        assertEquals("AddInspotQrCodeFragment", fragmentShown(add));
    }

    @Test
    public void aSerialTheServerRefusesShowsItsMessage() {
        AddInspotActivity add = startFlow("add-refused@example.com");
        toQrStep(add);
        // The server checks the serial on its own; a wait screen handed a bad one shows its refusal.
        Intent refused = new Intent(app, AddInspotWaitActivity.class)
                .putExtra(AddInspotWaitActivity.SERIAL_NUMBER_KEY, "AB12CD34EF5");
        // The intent skips the flow's own serial check and goes straight to the wait screen, so
        // the refusal comes from the server.
        AddInspotWaitActivity wait = Robolectric.buildActivity(AddInspotWaitActivity.class, refused).setup().get();
        assertEquals(app.getString(R.string.add_inspot_device_invalid_serial_number), errorShown(wait));
    }

    @Test
    public void aNetworkErrorShowsItsMessageAndTheReturnDoesNotRegisterAgain() {
        AddInspotActivity add = startFlow("add-neterr@example.com");
        toQrStep(add);
        // The registration request fails with 500, leading to the network-error screen.
        TestSupport.server().failNext(500);
        scan("NETERR000001");
        ActivityController<AddInspotWaitActivity> wait = Robolectric.buildActivity(AddInspotWaitActivity.class,
                startedForResult(add, AddInspotWaitActivity.class).intent).setup();
        settle("the error screen", () -> shadowOf(wait.get()).peekNextStartedActivityForResult() != null);
        // The host's part: the wait screen stops under the error screen and starts again as it closes.
        wait.pause().stop().restart();
        // The screen shows the network-error message after the restart.
        assertEquals(app.getString(R.string.add_inspot_device_network_error), errorShown(wait.get()));

        Account account = AppController.getInstance().getDataStore().getActiveAccount();
        // The cloud has no network device afterwards, so restarting the wait screen did not send
        // the registration again.
        assertTrue(TestSupport.<DataJson<List<NetworkDeviceDto>>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                .getNetworkDevicesByCloud(account.getToken(), account.getCloud().getUid(), cb)).getData().isEmpty());
    }

    /** The app with Wi-Fi joins that give up after a moment instead of after 105 s. */
    public static class ShortWifiApp extends AppController {
        @Override
        public WifiConfigManager newInstanceWifiConfigManager() {
            return new WifiConfigManager(this) {
                @Override
                public void connectRepeatedly(String ssid, String password, WifiSecurity security,
                                              WifiConnectedCallback callback, long scanTimeout, long connectTimeout) {
                    // Both the scan and the connect timeout become 300, so with no network in
                    // range the join gives up soon and the wait screen moves to its error.
                    super.connectRepeatedly(ssid, password, security, callback, 300, 300);
                }
            };
        }
    }

    @Test
    @Config(application = ShortWifiApp.class)
    public void aWifiJoinThatTimesOutShowsTheDeviceStatusMessage() {
        // The host's part: the inSpot's network is never in range.
        AddInspotActivity add = startFlow("add-nowifi@example.com");
        toQrStep(add);
        AddInspotWaitActivity wait = waitFor(add, "NOWIFI000001");
        // With the device registered but its Wi-Fi never found, the error screen shows the Wi-Fi
        // timeout message.
        assertEquals(app.getString(R.string.add_inspot_device_timeout_wifi_device_ok), errorShown(wait));
    }
}
