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
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.view.dashboard.DashboardActivity;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.veles.version.home.CloudDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the add-an-inSpot flow, started from the intro for a new account, against the server
 * stand-in. The camera and the Wi-Fi system are the host's part (Robolectric shadows).
 */
@RunWith(RobolectricTestRunner.class)
public class AddInspotJobsTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** The intro of a new account opens the flow; returns the intro and the flow's first step. */
    private AddInspotActivity startFlow(String email, IntroActivity[] intro, Intent[] started) {
        intro[0] = TestSupport.launch(email);
        started[0] = TestSupport.nextStarted(intro[0]);
        shadowOf(intro[0]).getNextStartedActivityForResult();
        System.out.println("DBG launched t=" + System.currentTimeMillis());
        return Robolectric.buildActivity(AddInspotActivity.class, started[0]).setup().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Through the steps to the QR step with a camera whose permission is granted. */
    private void toQrStep(AddInspotActivity add) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(add, R.id.buttonFirstNext);
        click(add, R.id.buttonSecondNext);
    }

    private void scan(String text) {
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(AddInspotQrCodeFragment.SERIAL_NUMBER_ACTION)
                .putExtra(AddInspotQrCodeFragment.SERIAL_NUMBER_FIELD, text));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void registrationJoinsTheWifiAndReturnsOkToTheIntro() throws Exception {
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.2"));
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:01");
        wifi.setConnectionInfo(info);

        IntroActivity[] intro = new IntroActivity[1];
        Intent[] started = new Intent[1];
        System.out.println("DBG start t=" + System.currentTimeMillis());
        AddInspotActivity add = startFlow("add-first@example.com", intro, started);
        System.out.println("DBG add t=" + System.currentTimeMillis());
        toQrStep(add);
        System.out.println("DBG qr t=" + System.currentTimeMillis());
        scan(" AB12CD34EF56 ");
        ShadowActivity.IntentForResult waitIntent = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(AddInspotWaitActivity.class.getName(), waitIntent.intent.getComponent().getClassName());

        AddInspotWaitActivity wait = Robolectric.buildActivity(AddInspotWaitActivity.class, waitIntent.intent).setup().get();
        System.out.println("DBG wait t=" + System.currentTimeMillis());
        TestSupport.waitFor("the cloud", () -> AppController.getInstance().getCacheService().getCloud() != null);
        CloudDto cloud = AppController.getInstance().getCacheService().getCloud();
        wifi.setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(cloud.getName(), "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
        System.out.println("DBG cloud t=" + System.currentTimeMillis());
        // The phone is stored as VIP, then the join starts 5 s later.
        TestSupport.waitFor("joining the Wi-Fi", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return info.getSSID().contains(cloud.getName());
        });
        System.out.println("DBG joined t=" + System.currentTimeMillis());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor("the success screen", () -> shadowOf(wait).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult success = shadowOf(wait).getNextStartedActivityForResult();
        AddInspotSuccessActivity done = Robolectric.buildActivity(AddInspotSuccessActivity.class, success.intent).setup().get();
        assertEquals(app.getString(R.string.add_inspot_success_message),
                ((TextView) done.findViewById(R.id.add_inspot_success_text_message_container)).getText().toString());
        click(done, R.id.add_inspot_success_ok);
        assertTrue(done.isFinishing());

        System.out.println("DBG before " + wait.isFinishing() + " " + shadowOf(wait).getResultCode() + " t=" + System.currentTimeMillis());
        shadowOf(wait).receiveResult(success.intent, Activity.RESULT_CANCELED, null);
        System.out.println("DBG after " + wait.isFinishing() + " " + shadowOf(wait).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
        shadowOf(add).receiveResult(waitIntent.intent, Activity.RESULT_OK, null);
        assertTrue(add.isFinishing());
        shadowOf(intro[0]).receiveResult(started[0], shadowOf(add).getResultCode(), null);
        assertEquals(DashboardActivity.class.getName(), TestSupport.nextStarted(intro[0]).getComponent().getClassName());
    }
}
