/*
 * Robolectric tests that drive the sharer's screens from SharerMainActivity through
 * QrCodeGenerator, NfcActivity, RevealActivity and QrCodeReader, with input supplied as a scanner
 * result, an NDEF intent or typed text. Most tests capture the intent a click starts and build the
 * next activity from it, so extras pass along the same path the app uses. Each test then checks
 * the shadow WifiManager's saved network and the success or error screen that follows. setUp
 * clears AppController's static field and turns on the NFC feature, the camera feature and the
 * camera permission before every test. Helpers drain the main looper after each step so posted
 * work runs before assertions. Some tests also sleep in real time, because the code under test
 * waits on wall-clock pauses or other threads.
 */
package com.dorlenex.inspot.sharerlib.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.sharerlib.AppController;
import com.dorlenex.inspot.sharerlib.R;
import com.dorlenex.inspot.sharerlib.control.WifiConfigManager;
import com.dorlenex.inspot.sharerlib.control.WifiServiceConnector;
import com.dorlenex.inspot.sharerlib.view.conclusions.ErrorActivity;
import com.dorlenex.inspot.sharerlib.view.conclusions.SuccessActivity;
import com.dorlenex.inspot.sharerlib.view.nfc.NfcActivity;
import com.dorlenex.inspot.sharerlib.view.qrcode.QrCodeGenerator;
import com.dorlenex.inspot.sharerlib.view.qrcode.QrCodeReader;
import com.dorlenex.inspot.sharerlib.view.reveal.RevealActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sharer's jobs (issue 12): open, send by QR code and NFC, reveal, receive by QR scan and NFC.
 * The camera, the NFC radio and Wi-Fi are Robolectric's shadows; the decoded QR text or the NDEF
 * message is the input.
 */
@RunWith(RobolectricTestRunner.class)
public class SharerJobsTest {

    /**
     * Reused both as scanner or NDEF input and as the expected QR or NDEF payload. It carries SSID
     * home, type WPA and password password1, the same pair dashboardIntent passes as extras.
     */
    private static final String WIFI_TEXT = "WIFI:S:home;T:WPA;P:password1;;";
    /**
     * ndefIntent resolves an activity through this MIME type, and the first record of a beamed
     * message must carry it.
     */
    private static final String MIME = "application/vnd.com.dorlenex.inspot";

    /**
     * Set in setUp to the Robolectric application and used for string resources, broadcasts and
     * the package manager.
     */
    private Context app;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // The sharer's AppController keeps the first context it gets, which here would be an
        // earlier test's activity.
        Field controller = AppController.class.getDeclaredField("controller");
        // getDeclaredField also finds a non-public field, and setAccessible is what allows writing
        // it.
        controller.setAccessible(true);
        // A null target works only because the field is static. Resetting it keeps one test's
        // context from leaking into the next.
        controller.set(null, null);
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        PackageManager pm = app.getPackageManager();
        // Both features are switched on here so the sharer's NFC and scanner paths can start.
        // withoutNfcOrCameraNothingStarts switches them off again.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The permission is granted up front so the scanner opens without a prompt.
        // scanningAsksForTheCameraAndStartsTheReaderOnceGranted denies it to exercise the request
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void opensOnSendWithUpAndRevealForTheCloudAndOnReceiveStandalone() {
        // With the CSSID and CPASS extras the sharer is expected to open on page 0, show the up
        // arrow and offer reveal.
        SharerMainActivity shared = Robolectric.buildActivity(SharerMainActivity.class, dashboardIntent()).setup().get();
        idle();
        assertEquals(0, ((ViewPager) shared.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertTrue(upShown(shared));
        assertEquals(View.VISIBLE, shared.findViewById(R.id.share_via_reveal_my_password).getVisibility());

        // With no extras the sharer is expected to open on page 1, with no up arrow and the reveal
        // option hidden.
        SharerMainActivity standalone = Robolectric.buildActivity(SharerMainActivity.class).setup().get();
        idle();
        assertEquals(1, ((ViewPager) standalone.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertFalse(upShown(standalone));
        assertEquals(View.GONE, standalone.findViewById(R.id.share_via_reveal_my_password).getVisibility());
    }

    @Test
    public void sendByQrCodeShowsTheCloudCredentialsAsAWifiCode() throws Exception {
        // The generator is built from the captured intent, so the credentials reach it only
        // through the sharer's own extras.
        Intent started = clickInSharer(dashboardIntent(), R.id.share_via_qr_write);
        QrCodeGenerator generator = Robolectric.buildActivity(QrCodeGenerator.class, started).setup().get();

        // The bitmap is decoded back with ZXing, so the assertion checks the encoded text rather
        // than pixels.
        assertEquals(WIFI_TEXT, decode(awaitQrBitmap((ImageView) generator.findViewById(R.id.qr_code_image_view))));
    }

    @Test
    public void sendByNfcBeamsTheCloudCredentialsAndShowsSuccess() {
        Intent started = clickInSharer(dashboardIntent(), R.id.share_via_nfc);
        NfcActivity nfc = Robolectric.buildActivity(NfcActivity.class, started).setup().get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(nfc);

        // The test calls the callback NfcActivity registered, as the radio would before a beam.
        // The null argument stands for the event.
        NdefMessage message = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null);

        assertNotNull(message);
        NdefRecord[] records = message.getRecords();
        // Expected layout: the MIME record holding the Wi-Fi text, followed by one application
        // record for each of the two packages.
        assertEquals(3, records.length);
        assertEquals(MIME, records[0].toMimeType());
        assertEquals(WIFI_TEXT, new String(records[0].getPayload()));
        assertEquals(NdefRecord.createApplicationRecord("com.dorlenex.inspot.main"), records[1]);
        assertEquals(NdefRecord.createApplicationRecord("com.dorlenex.inspot.sharer"), records[2]);

        // Reporting the push as complete should lead NfcActivity to start the success screen with
        // the "sent" message.
        shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        idle();
        Intent success = shadowOf(nfc).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        SuccessActivity screen = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        assertEquals(app.getString(R.string.sharer_success_sent), text(screen, R.id.success_message));
    }

    @Test
    public void revealShowsTheWifiNameAndPassword() {
        Intent started = clickInSharer(dashboardIntent(), R.id.share_via_reveal_my_password);
        RevealActivity reveal = Robolectric.buildActivity(RevealActivity.class, started).setup().get();

        assertEquals("home", text(reveal, R.id.reveal_ssid));
        assertEquals("password1", text(reveal, R.id.reveal_password));
    }

    @Test
    public void receiveByQrScanSavesAndEnablesTheNetworkThenShowsSuccess() throws Exception {
        // An intent with no extras opens the sharer standalone, where the read option lives.
        Intent started = clickInSharer(new Intent(), R.id.share_via_qr_read);
        QrCodeReader reader = Robolectric.buildActivity(QrCodeReader.class, started).setup().get();

        scan(reader, WIFI_TEXT);

        assertSavedAndEnabled();
        ShadowActivity.IntentForResult success = shadowOf(reader).getNextStartedActivityForResult();
        // 11113 is the request code the reader is expected to use for the success screen.
        assertSuccessScreen(success, 11113);
        // Returning RESULT_OK from the success screen is expected to finish the reader too.
        shadowOf(reader).receiveResult(success.intent, Activity.RESULT_OK, null);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void receiveByNfcSavesAndEnablesTheNetworkThenShowsSuccess() {
        // Saving starts during setup from the intent's NDEF extra, with no click needed.
        NfcActivity nfc = Robolectric.buildActivity(NfcActivity.class, ndefIntent(WIFI_TEXT)).setup().get();

        assertSavedAndEnabled();
        assertSuccessScreen(shadowOf(nfc).getNextStartedActivityForResult(), 11114);
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void typedQrFormMakesTheCodeOnceValidAndClearsItWhileNot() throws Exception {
        Intent started = clickInSharer(new Intent(), R.id.share_via_qr_write);
        QrCodeGenerator generator = Robolectric.buildActivity(QrCodeGenerator.class, started).setup().get();
        idle();
        // The typed form shows its code in qr_code_image_host_view, not the qr_code_image_view
        // used for the dashboard credentials.
        ImageView image = (ImageView) generator.findViewById(R.id.qr_code_image_host_view);
        View empty = generator.findViewById(R.id.qr_code_empty);
        // Prefilled with the shadow's "<unknown ssid>" and an empty WPA password: no code yet.
        assertEquals(View.VISIBLE, empty.getVisibility());

        type(generator, R.id.qr_code_generator_host_ssid, "home");
        type(generator, R.id.qr_code_generator_host_password, "password1");
        // The code is only regenerated after a pause in typing, so the check must wait that pause
        // out.
        afterTypingPause();
        assertEquals(WIFI_TEXT, decode(awaitQrBitmap(image)));
        assertEquals(View.GONE, empty.getVisibility());

        // A 5-character password is expected to clear the image and show the empty hint again,
        // while the 9-character password1 was accepted.
        type(generator, R.id.qr_code_generator_host_password, "short");
        afterTypingPause();
        assertEquals(View.GONE, image.getVisibility());
        assertNull(image.getDrawable());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void typedNfcFormBeamsOnlyValidCredentials() {
        Intent started = clickInSharer(new Intent(), R.id.share_via_nfc);
        NfcActivity nfc = Robolectric.buildActivity(NfcActivity.class, started).setup().get();
        idle();
        NfcAdapter.CreateNdefMessageCallback callback =
                shadowOf(NfcAdapter.getDefaultAdapter(nfc)).getNdefPushMessageCallback();

        type(nfc, R.id.nfc_host_ssid, "home");
        type(nfc, R.id.nfc_host_password, "pass");
        // A null message means nothing is beamed. Unlike the QR form, this is checked right after
        // typing, with no pause.
        assertNull(callback.createNdefMessage(null));
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.nfc_fill_required_fields).getVisibility());

        type(nfc, R.id.nfc_host_password, "password1");
        // Once the password is valid, the same callback returns a message whose first payload is
        // the full Wi-Fi text.
        assertEquals(WIFI_TEXT, new String(callback.createNdefMessage(null).getRecords()[0].getPayload()));
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.nfc_upload_img).getVisibility());
    }

    @Test
    public void scannedTextOfAnotherFormatOrInvalidCredentialsShowsTheErrorScreen() throws Exception {
        QrCodeReader reader = Robolectric.buildActivity(QrCodeReader.class).setup().get();

        // Both a URL and type WPA2 are expected to count as the wrong format. One reader instance
        // handles both scans.
        scan(reader, "http://example.com");
        assertErrorScreen(shadowOf(reader).getNextStartedActivity(), app.getString(R.string.error_fragment_invalid_format));
        scan(reader, "WIFI:S:home;T:WPA2;P:password1;;");
        assertErrorScreen(shadowOf(reader).getNextStartedActivity(), app.getString(R.string.error_fragment_invalid_format));

        // A fresh reader is used for the credentials case. The assertion after it shows nothing
        // was saved.
        reader = Robolectric.buildActivity(QrCodeReader.class).setup().get();
        scan(reader, "WIFI:S:home;T:WPA;P:short;;");
        assertErrorScreen(shadowOf(reader).getNextStartedActivity(), app.getString(R.string.error_fragment_invalid_credentials));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void unsavableNetworkShowsTheErrorScreenForQrAndNfc() throws Exception {
        // Every addNetwork call on the shadow now fails, so both the QR and NFC paths reach the
        // save error.
        shadowOf(wifi).setAddNetworkFailure();

        QrCodeReader reader = Robolectric.buildActivity(QrCodeReader.class).setup().get();
        scan(reader, WIFI_TEXT);
        assertErrorScreen(shadowOf(reader).getNextStartedActivity(), app.getString(R.string.error_fragment_unable_to_save_config));

        NfcActivity nfc = Robolectric.buildActivity(NfcActivity.class, ndefIntent(WIFI_TEXT)).setup().get();
        idle();
        // The NFC error text is compared with a fixed English string, while the QR path uses a
        // resource.
        assertErrorScreen(shadowOf(nfc).getNextStartedActivity(), "Unable to save wifi credentials");
    }

    @Test
    public void nfcMessageOfAnotherFormatOrInvalidCredentialsShowsTheErrorScreen() {
        // Type WPA2 fails the format check, while WEP with password1 passes the format but fails
        // validation.
        NfcActivity nfc = Robolectric.buildActivity(NfcActivity.class, ndefIntent("WIFI:S:home;T:WPA2;P:password1;;")).setup().get();
        assertErrorScreen(shadowOf(nfc).getNextStartedActivity(), "Invalid wifi credentials format");

        nfc = Robolectric.buildActivity(NfcActivity.class, ndefIntent("WIFI:S:home;T:WEP;P:password1;;")).setup().get();
        assertErrorScreen(shadowOf(nfc).getNextStartedActivity(), "Received wifi credentials are invalid");
    }

    @Test
    public void closingTheNfcErrorScreenDoesNotOpenItAgain() {
        // "hello" is not in the Wi-Fi text format at all.
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, ndefIntent("hello")).setup();
        NfcActivity nfc = controller.get();
        Intent error = shadowOf(nfc).getNextStartedActivity();
        assertErrorScreen(error, "Invalid wifi credentials format");
        // The host's part: stopped under the error screen, started again once it closes, then its result.
        controller.pause().stop().restart();
        // A cancelled result from the error screen is expected to finish NfcActivity without
        // starting a second error screen.
        shadowOf(nfc).receiveResult(error, Activity.RESULT_CANCELED, null);
        assertTrue(nfc.isFinishing());
        assertNull(shadowOf(nfc).getNextStartedActivity());
    }

    @Test
    public void withoutNfcOrCameraNothingStarts() {
        // A static shadow setting, so it holds for everything built after it in this test.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        SharerMainActivity sharer = Robolectric.buildActivity(SharerMainActivity.class, dashboardIntent()).setup().get();
        idle();

        // The start methods are called directly rather than through clicks. With both features
        // off, neither should start an activity.
        sharer.startNfc();
        sharer.startQrCodeReader();

        assertNull(shadowOf(sharer).getNextStartedActivity());
    }

    @Test
    public void scanningAsksForTheCameraAndStartsTheReaderOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        SharerMainActivity sharer = Robolectric.buildActivity(SharerMainActivity.class).setup().get();
        idle();

        sharer.startQrCodeReader();
        // 255 is the request code the sharer is expected to use for the camera prompt. It is
        // passed back unchanged below.
        assertEquals(255, shadowOf(sharer).getLastRequestedPermission().requestCode);
        sharer.onRequestPermissionsResult(255, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs main-looper tasks due within the next 200 ms of looper time, which plain idle()
        // would not reach.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        assertEquals(QrCodeReader.class.getName(), shadowOf(sharer).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- issue 25: screens closed or recreated mid-job

    @Test
    public void nfcMessageIsHandledOnceWhenTheScreenResumesAgain() {
        // The host's part: Wi-Fi is off and the save waits for it; the screen pauses and resumes meanwhile.
        shadowOf(wifi).setAddNetworkFailure();
        // With Wi-Fi off and saves failing, the message stays pending until the state broadcast.
        // The pause and resume happen while it is pending.
        wifi.setWifiEnabled(false);
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, ndefIntent(WIFI_TEXT)).setup();
        controller.pause().resume();
        wifiTurnedOn();

        assertErrorScreen(shadowOf(controller.get()).getNextStartedActivity(), "Unable to save wifi credentials");
        // A second started activity would mean the message was handled once for each resume.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void recreatedQrGeneratorKeepsTheTypedFormAndOneBackStep() {
        ActivityController<QrCodeGenerator> controller = Robolectric.buildActivity(QrCodeGenerator.class).setup();
        idle();
        type(controller.get(), R.id.qr_code_generator_host_ssid, "home");
        // recreate runs the full save-and-restore cycle, so the typed SSID must come back from
        // saved state.
        controller.recreate();
        idle();

        assertEquals("home", text(controller.get(), R.id.qr_code_generator_host_ssid));
        // One back press is expected to finish the recreated screen, with no extra step left over
        // from the old instance.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cancellingTheQrFormRightAfterTypingDoesNotCrash() throws Exception {
        ActivityController<QrCodeGenerator> controller = Robolectric.buildActivity(QrCodeGenerator.class).setup();
        idle();
        type(controller.get(), R.id.qr_code_generator_host_ssid, "home");
        // The activity is cancelled and destroyed while its typing pause is still running. The
        // test passes if the pending work later finds a destroyed screen without throwing.
        controller.get().findViewById(R.id.qr_code_generator_host_cancel).performClick();
        controller.pause().stop().destroy();

        afterTypingPause();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void cancellingTheScannerBeforeAFailedSaveDoesNotCrash() throws Exception {
        shadowOf(wifi).setAddNetworkFailure();
        wifi.setWifiEnabled(false);
        ActivityController<QrCodeReader> controller = Robolectric.buildActivity(QrCodeReader.class).setup();
        // The scan's save waits for Wi-Fi, and the reader is destroyed before the broadcast lets
        // it fail.
        scan(controller.get(), WIFI_TEXT);
        controller.get().findViewById(R.id.qr_code_reader_cancel).performClick();
        controller.pause().stop().destroy();

        wifiTurnedOn();
        // A failure arriving after destruction must not start the error screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void wifiRequestStartedRightAfterACancelIsNotEndedByTheCancelledOne() throws Exception {
        List<String> ends = new ArrayList<>();
        // Records every way a request can end, so any report from either request shows up in the
        // list.
        WifiConfigManager.WifiConnectedCallback callback = new WifiConfigManager.WifiConnectedCallback() {
            @Override public void onWifiTimeout(String ssid, String password) { ends.add("timeout " + ssid); }
            @Override public void onWifiError(int error, String ssid, String password) { ends.add("error " + ssid); }
            @Override public void onWifiConnected(String ssid, String password) { ends.add("connected " + ssid); }
        };
        WifiConfigManager manager = new WifiConfigManager(app);
        // The first request gets much shorter values than the second, so only the first could end
        // within the one-second wait.
        manager.connectRepeatedly("office", "password2", WifiSecurity.WPA, callback, 300, 300);
        // The cancelled request's watcher wakes only after the next request has started.
        Field lock = WifiConfigManager.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // Holding the manager's own lock keeps the cancelled request's watcher blocked until the
        // second request has begun.
        synchronized (lock.get(manager)) {
            manager.cancelConnect();
            manager.connectRepeatedly("home", "password1", WifiSecurity.WPA, callback, 60000, 60000);
        }
        Thread.sleep(1000);
        idle();

        // An empty list means the cancelled request ended silently and did not end the second one.
        assertTrue(ends.toString(), ends.isEmpty());
        // Cancels the still-running second request so it cannot report after the test.
        manager.cancelConnect();
    }

    @Test
    public void wifiServiceConnectorDropsARepeatedReplyAndDeliversTheNext() {
        // The service stand-in answers each request twice, as for a request sent again.
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what equal to 1 are answered, each twice. Each reply uses
                // what 2 and echoes the request's arg1 and obj.
                for (int i = 0; msg.what == 1 && i < 2; i++) {
                    try {
                        msg.replyTo.send(Message.obtain(null, 2, msg.arg1, 0, msg.obj));
                    } catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        // Makes bindService with this explicit intent connect to the handler's Messenger, with no
        // real service present.
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dorlenex.inspot.main.ACTION_BIND").setPackage("com.dorlenex.inspot.main"),
                new ComponentName("com.dorlenex.inspot.main", "WifiServiceProvider"), new Messenger(service).getBinder());
        List<String> delivered = new ArrayList<>();
        Messenger ui = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each reply is expected to carry a Bundle with a WifiCredentials parcelable under
                // "credentials".
                delivered.add(((Bundle) msg.obj).<WifiCredentials>getParcelable("credentials").getSsid());
            }
        });
        WifiServiceConnector connector = new WifiServiceConnector(app);
        connector.getAccess(new WifiCredentials("home", WifiSecurity.WPA, "password1"), ui);
        connector.getAccess(new WifiCredentials("office", WifiSecurity.WPA, "password2"), ui);

        // Four replies are sent, and the wait stops once two have been delivered.
        TestSupport.waitFor("both replies", () -> delivered.size() == 2);
        // One reply per request, in request order, shows the duplicates were dropped.
        assertEquals(Arrays.asList("home", "office"), delivered);
        connector.unbindService();
    }

    // ---------------------------------------------------------------- helpers

    private void wifiTurnedOn() {
        // The enabled-state broadcast is what releases saves that were waiting for Wi-Fi. idle
        // then delivers it and runs what follows.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
    }

    private static Intent dashboardIntent() {
        // The same SSID and password as WIFI_TEXT, so sent payloads can be compared with it
        // directly.
        return new Intent().putExtra("CSSID", "home").putExtra("CPASS", "password1");
    }

    /** The intent the system sends for a received message, routed by the manifest's filter. */
    private Intent ndefIntent(String text) {
        NdefMessage message = new NdefMessage(new NdefRecord[]{NdefRecord.createMime(MIME, text.getBytes())});
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MIME)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
        // Resolving through the package manager makes the test depend on the manifest's filter for
        // MIME. A missing filter leaves target null and fails the test.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(app, target.activityInfo.name);
    }

    /** Clicks an option of the sharer started with the given intent; returns the started intent. */
    private static Intent clickInSharer(Intent intent, int optionId) {
        SharerMainActivity sharer = Robolectric.buildActivity(SharerMainActivity.class, intent).setup().get();
        idle();
        // performClick returns true only when a click listener is attached.
        assertTrue(sharer.findViewById(optionId).performClick());
        idle();
        // Each call removes the intent it returns, so a later call returns the next one or null.
        Intent started = shadowOf(sharer).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static boolean upShown(AppCompatActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        // The up arrow is shown when the DISPLAY_HOME_AS_UP bit is set in the display options.
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * setText notifies attached TextWatchers, so this triggers the same form logic as typing.
     */
    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the text to the scanner as if the camera had decoded it. */
    private static void scan(QrCodeReader reader, String text) throws Exception {
        idle();
        CompoundBarcodeView view = (CompoundBarcodeView) reader.findViewById(R.id.receive_qr_code_scanner);
        // The scanner keeps its listener in a private field of BarcodeView. Calling it directly
        // skips the camera and decoding.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(view.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Lets the reader's posted work run, such as saving and starting the next screen.
        idle();
    }

    /** The typed-form code waits for a one-second pause in typing, measured in real time. */
    private static void afterTypingPause() throws InterruptedException {
        // The pause is measured in wall-clock time, so the thread really sleeps. The looper is
        // then advanced by the same span so delayed posts run.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    private static Bitmap awaitQrBitmap(ImageView image) {
        // Polls until the image holds a bitmap, since the code may be drawn after this method is
        // called.
        TestSupport.waitFor("the QR code", () -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies the ARGB pixels row by row with a stride of w into the w-by-h array.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        // ZXing throws if no QR code is found, which fails the test instead of returning null.
        return new com.google.zxing.qrcode.QRCodeReader().decode(binary).getText();
    }

    private void assertSavedAndEnabled() {
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        WifiConfiguration saved = networks.get(0);
        // WifiConfiguration stores the SSID and pre-shared key wrapped in double quotes.
        assertEquals("\"home\"", saved.SSID);
        assertEquals("\"password1\"", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The network enabled last must be the one just saved.
        assertEquals(saved.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    private void assertSuccessScreen(ShadowActivity.IntentForResult started, int requestCode) {
        assertEquals(requestCode, started.requestCode);
        assertEquals(SuccessActivity.class.getName(), started.intent.getComponent().getClassName());
        SuccessActivity screen = Robolectric.buildActivity(SuccessActivity.class, started.intent).setup().get();
        // The receive paths expect the "saved" message, while the NFC send path expects "sent".
        assertEquals(app.getString(R.string.sharer_success_saved), text(screen, R.id.success_message));
    }

    private static void assertErrorScreen(Intent started, String message) {
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        assertEquals(message, text(screen, R.id.error_message));
        // Pressing OK is expected to finish the error screen, which is what hands a result back to
        // its caller.
        screen.findViewById(R.id.error_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
