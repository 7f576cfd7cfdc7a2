/*
 * Drives the wireless network screen under Robolectric against the server from
 * TestSupport.server(), and checks that the secure Wi-Fi, the hotspot and the uPNP switch on
 * screen match what the cloud REST calls read back. Seven of the eight tests begin with open,
 * which signs in, clears the cached cloud, saves the cloud's Wi-Fi on the WifiManager and waits
 * for the uPNP row. open therefore sets account, cloud and screen before any helper reads them.
 * Dialogs are reached by clicking a row's menu button and picking an item. The phone's Wi-Fi state
 * (saved networks, connection info, scan results) is set through Robolectric shadows to play the
 * host's part.
 */
package com.dorlenex.inspot.main.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.wifi.WirelessNetworkActivity;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.CloudDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static com.dorlenex.inspot.main.view.UserDevicesJobsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10: the wireless network screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WirelessJobsTest {
    /**
     * Set by open or by a test's own sign-in; serverCloud reads its token and cloud uid, so it
     * must be set before serverCloud runs.
     */
    private Account account;
    /**
     * The cloud as the server held it when open ran; later checks compare against this snapshot,
     * for example the original name shown after a rename made elsewhere.
     */
    private CloudDto cloud;
    /**
     * The application's WifiManager; saved() reads its configured networks and onTheCloudsWifi
     * sets its connection info through the shadow.
     */
    private WifiManager wifi;
    /**
     * Kept so a test can drive the lifecycle of the screen that open built, as the password test
     * does with pause, stop, restart and resume.
     */
    private ActivityController<WirelessNetworkActivity> screen;

    @Before
    public void setUp() {
        // Obtains the test server before any sign-in in the test; tests call it again later to
        // make the next request fail with failNext.
        TestSupport.server();
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled for every test, so the screen and saved() work with a phone whose
        // Wi-Fi is on.
        wifi.setWifiEnabled(true);
    }

    /** Signs in with an email of this test; the phone has the cloud's Wi-Fi saved. */
    private WirelessNetworkActivity open(String email) {
        account = TestSupport.signIn(email);
        cloud = serverCloud();
        // Clearing the app's cached cloud makes the screen load this account's cloud from the
        // server instead of showing one cached earlier.
        AppController.getInstance().getCacheService().setCloud(null);
        WifiConfiguration saved = new WifiConfiguration();
        // SSID and key are wrapped in double quotes, the form WifiConfiguration uses for text
        // SSIDs and passphrases; saved() returns them this way, so a cloud named Home is listed as
        // "Home" with its quotes.
        saved.SSID = "\"" + cloud.getName() + "\"";
        saved.preSharedKey = "\"" + cloud.getWifiPassword() + "\"";
        wifi.addNetwork(saved);
        // setup() takes the screen through create, start and resume and makes it visible, so its
        // load of the cloud begins here.
        screen = Robolectric.buildActivity(WirelessNetworkActivity.class, new Intent()).setup();
        WirelessNetworkActivity activity = screen.get();
        // The uPNP row becomes visible once the cloud has loaded, so it serves as the signal that
        // the load finished; waitFor polls until then.
        waitFor("the cloud", () -> activity.findViewById(R.id.upnp).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void showsTheWifiTheHotspotAndUpnpFromTheServerOrTheCache() {
        WirelessNetworkActivity activity = open("wifi-show@example.com");
        assertEquals(cloud.getName(), text(activity, R.id.wireless_secure_row_item_name));
        assertEquals(cloud.getVap().getName(), text(activity, R.id.wireless_hotspot_row_item_name));
        // The cloud starts with uPNP off, so the switch is unchecked.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.upnp_switch)).isChecked());

        // Within the minute the cached cloud shows, not what the server now holds.
        CloudDto renamed = new CloudDto();
        renamed.setId(cloud.getId());
        renamed.setName("Renamed elsewhere");
        TestSupport.<DataJson<Void>>send(cb -> AppController.getInstance().getCloudRest()
                .updateCloud(account.getToken(), renamed, cb));
        // A second screen built right after the server-side rename reads the cloud the first load
        // cached, so it shows the old name and the uPNP row at once, without any wait.
        WirelessNetworkActivity again = Robolectric.buildActivity(WirelessNetworkActivity.class).setup().get();
        assertEquals(cloud.getName(), text(again, R.id.wireless_secure_row_item_name));
        assertEquals(View.VISIBLE, again.findViewById(R.id.upnp).getVisibility());
    }

    @Test
    public void aFailedLoadShowsItsSnackbarAndNoNetworkTheNoInternetScreen() {
        account = TestSupport.signIn("wifi-fail@example.com");
        // The screen's first request, the cloud load, fails with 503.
        TestSupport.server().failNext(503);
        WirelessNetworkActivity activity = Robolectric.buildActivity(WirelessNetworkActivity.class).setup().get();
        // The snackbar's text view exists only once a snackbar is shown, so its presence ends the
        // wait.
        waitFor("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.wireless_network_get_error), text(activity, android.support.design.R.id.snackbar_text));
        // After the failed load the secure Wi-Fi row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.secure_wifi).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast tells the screen there is no
        // network; idling the main looper lets the receiver run and the fragment transaction
        // commit before the holder is checked.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wireless_network_fragment_holder)
                instanceof NoInternetFragment);
    }

    @Test
    public void renameTheWifiAndTheSavedNetworkFollows() {
        WirelessNetworkActivity activity = open("wifi-rename@example.com");
        AlertDialog dialog = dialog(activity, R.id.wireless_secure_menu_btn, "Rename");
        EditText input = dialog.findViewById(R.id.rename_layout_edit_txt);
        assertEquals(cloud.getName(), input.getText().toString());
        // "bad/name" is refused: the positive button leaves the dialog open and the input layout
        // shows the wrong-format warning.
        input.setText("bad/name");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.wireless_network_dialog_rename_wrong_format_warning_txt),
                ((TextInputLayout) dialog.findViewById(R.id.rename_text_input_layout)).getError().toString());

        input.setText("Home net");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row changes only after the server accepts the rename, so the test waits for it
        // before reading the server's copy.
        waitFor("the new name", () -> text(activity, R.id.wireless_secure_row_item_name).equals("Home net"));
        assertEquals("Home net", serverCloud().getName());
        // The saved list must hold exactly one network, renamed and quoted, with the unchanged
        // quoted password, so the old entry was replaced rather than kept beside the new one.
        assertEquals(List.of("\"Home net\" \"" + cloud.getWifiPassword() + "\""), saved());
    }

    @Test
    public void renameWhileOnTheWifiRejoinsItUnderTheNewName() throws Exception {
        WirelessNetworkActivity activity = open("wifi-rejoin@example.com");
        // The phone is put on the cloud's Wi-Fi, so the rename also has to reconnect, which shows
        // a progress dialog.
        WifiInfo on = onTheCloudsWifi("192.168.8.20");
        AlertDialog dialog = dialog(activity, R.id.wireless_secure_menu_btn, "Rename");
        ((EditText) dialog.findViewById(R.id.rename_layout_edit_txt)).setText("Roaming");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The newest dialog after confirming is the connecting ProgressDialog; it is kept so
        // joinFound can wait for it to close.
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
        // The saved network takes the new name, with the same password, before the phone has
        // joined it.
        waitFor("the renamed network saved", () -> saved().equals(List.of("\"Roaming\" \"" + cloud.getWifiPassword() + "\"")));

        // The host's part: the Wi-Fi finds the renamed network and joins it.
        shadowOf(on).setSSID("Roaming");
        // The kept WifiInfo now reports the new SSID, so once the scan shows "Roaming" the screen
        // sees the phone on it and closes the dialog.
        joinFound(activity, "Roaming", connecting);
        assertEquals("Roaming", text(activity, R.id.wireless_secure_row_item_name));
    }

    @Test
    public void aPasswordChangeOnTheWifiLeftMidwayStillRejoinsIt() throws Exception {
        WirelessNetworkActivity activity = open("wifi-pass-stop@example.com");
        onTheCloudsWifi("192.168.8.21");
        AlertDialog dialog = dialog(activity, R.id.wireless_secure_menu_btn, "Change password");
        ((EditText) dialog.findViewById(R.id.change_password_edit_txt)).setText("new secret 2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Taken right after confirming, so it is the connecting dialog; it must still close after
        // the lifecycle round trip below.
        Dialog connecting = ShadowDialog.getLatestDialog();
        // The user leaves before the server answers, and comes back.
        screen.pause().stop().restart().resume();

        // The host's part: the Wi-Fi finds the network again and joins it.
        joinFound(activity, cloud.getName(), connecting);
        // After the stop and return the saved network keeps the cloud's name and holds the new
        // password.
        assertEquals(List.of("\"" + cloud.getName() + "\" \"new secret 2\""), saved());
    }

    @Test
    public void changeTheWifiPassword() {
        WirelessNetworkActivity activity = open("wifi-pass@example.com");
        AlertDialog dialog = dialog(activity, R.id.wireless_secure_menu_btn, "Change password");
        EditText input = dialog.findViewById(R.id.change_password_edit_txt);
        assertEquals(cloud.getWifiPassword(), input.getText().toString());
        // The password is masked until the show/hide box is checked, which removes the
        // transformation method.
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((CheckBox) dialog.findViewById(R.id.change_password_show_hide_pass)).setChecked(true);
        assertNull(input.getTransformationMethod());

        input.setText("short");
        // "short" is refused and the dialog stays open; "new secret 1" is then accepted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        input.setText("new secret 1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // get(0) relies on the saved list having at least one entry, the network open added.
        waitFor("the saved network", () -> saved().get(0).endsWith("\"new secret 1\""));
        assertEquals("new secret 1", serverCloud().getWifiPassword());
    }

    @Test
    public void renameTheFreeWifi() {
        WirelessNetworkActivity activity = open("wifi-free@example.com");
        // The hotspot row opens its menu on a long click, not through the menu button used for the
        // secure row.
        activity.findViewById(R.id.hotspot_wifi).performLongClick();
        pick("Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_layout_edit_txt)).setText("Guests");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new name", () -> text(activity, R.id.wireless_hotspot_row_item_name).equals("Guests"));
        assertEquals("Guests", serverCloud().getVap().getName());
    }

    @Test
    public void upnpFollowsTheSwitchAndAFailureTurnsItBack() {
        WirelessNetworkActivity activity = open("wifi-upnp@example.com");
        SwitchCompat upnp = activity.findViewById(R.id.upnp_switch);
        // The first press turns uPNP on, and the server's flag follows.
        press(upnp);
        waitFor("uPNP on", () -> serverCloud().getuPNP());

        // The second press's request fails with 500, so the screen shows a snackbar beginning with
        // its uPNP error and turns the switch back on; the server still holds true.
        TestSupport.server().failNext(500);
        press(upnp);
        waitFor("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertTrue(text(activity, android.support.design.R.id.snackbar_text).startsWith("Can't change uPNP status. "));
        assertTrue(upnp.isChecked());
        assertTrue(serverCloud().getuPNP());
    }

    // ---- helpers ----

    /** A press as a finger makes it: the switch is pressed while it toggles. */
    private static void press(SwitchCompat view) {
        // The pressed state is held only around the toggle, so code that checks isPressed while
        // the switch changes sees a press by the user.
        view.setPressed(true);
        view.toggle();
        view.setPressed(false);
    }

    private static AlertDialog dialog(android.app.Activity activity, int menuButton, String item) {
        // Clicks the row's menu button, picks the named item and returns the newest dialog; the
        // cast fails if that item opened something other than an AlertDialog.
        activity.findViewById(menuButton).performClick();
        pick(item);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(android.app.Activity activity, int id) {
        // The view with this id must be a TextView, or the cast throws; a missing view gives a
        // NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> saved() {
        List<String> out = new ArrayList<>();
        // Each configured network becomes its quoted SSID, a space and its quoted key, in the
        // order the manager returns them.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            out.add(c.SSID + " " + c.preSharedKey);
        }
        return out;
    }

    /** The phone is on the cloud's Wi-Fi with the given address. */
    private WifiInfo onTheCloudsWifi(String address) throws Exception {
        // ShadowWifiInfo.newInstance builds a WifiInfo whose fields the shadow can set; the SSID
        // is the cloud's name without quotes.
        WifiInfo on = ShadowWifiInfo.newInstance();
        shadowOf(on).setSSID(cloud.getName());
        shadowOf(on).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(on);
        // The same WifiInfo is returned so a test can change its SSID later, as after a rename.
        return on;
    }

    /** The host's part: the Wi-Fi finds the network and joins it, which closes the connecting dialog. */
    private void joinFound(WirelessNetworkActivity activity, String ssid, Dialog connecting) {
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        // The scan lists only the given SSID.
        shadowOf(wifi).setScanResults(List.of(found));
        // Both broadcasts are sent again on each poll of waitFor, and the wait ends only when the
        // connecting dialog is no longer showing.
        waitFor("the dialog closed", () -> {
            activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            return !connecting.isShowing();
        });
    }

    private CloudDto serverCloud() {
        // Reads the cloud from the server through the cloud REST call, waiting for the reply via
        // TestSupport.send, with the account's token and cloud uid; account must already be set.
        return TestSupport.<DataJson<CloudDto>>send(cb -> AppController.getInstance().getCloudRest()
                .getCloud(account.getToken(), account.getCloud().getUid(), cb)).getData();
    }
}
