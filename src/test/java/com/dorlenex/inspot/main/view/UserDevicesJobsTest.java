/*
 * Robolectric tests of UserDevicesActivity on a 360 by 900 dp screen: open() signs in a test
 * email, stores three devices on its cloud through the user-device REST client, and start() opens
 * the activity once the list has data. Tests then drive the filter spinner, the search view, row
 * popup menus and dialogs, checking both the rendered rows and what devices() reads back from the
 * server. Device order on the server follows insertion, so Laptop is always
 * devices(account).get(0). The static pick() and confirm() also serve MyAccountJobsTest; they act
 * on the latest popup and dialog, so each must follow the click that opened it.
 */
package com.dorlenex.inspot.main.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.chart.ChartActivity;
import com.dorlenex.inspot.main.view.menu.PopupMenuAdapter;
import com.dorlenex.inspot.main.view.users.UserDevicesActivity;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.ConnectionType;
import com.dorlenex.veles.version.home.UserDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issues 9 and 19: the user devices screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class UserDevicesJobsTest {
    /**
     * Laptop's MAC; the self test gives the same address, lower-cased, to the phone's Wi-Fi info
     * so the two are matched.
     */
    private static final String LAPTOP = "3C:22:FB:10:4A:01";

    /**
     * Set by open(); devices() and putDevice() use its token and cloud uid afterwards.
     */
    private Account account;
    /**
     * Reassigned by start() and again after the reconnect, since the list is read anew once the
     * activity is back online.
     */
    private ListView list;

    /**
     * Runs before each test; the same TestSupport.server() call is later used to make one request
     * fail.
     */
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /** Signs in with an email of this test, with a plain, a blocked and a VIP device on its cloud. */
    private UserDevicesActivity open(String email) {
        // The order Laptop, Smart TV, Tablet gives a plain, a blocked and a VIP device, which the
        // tests use by index and by filter.
        account = TestSupport.signIn(email);
        putDevice(account, "Laptop", LAPTOP, false, false);
        putDevice(account, "Smart TV", "A4:30:7A:22:9C:02", false, true);
        putDevice(account, "Tablet", "F0:99:B6:31:0D:03", true, false);
        return start();
    }

    private UserDevicesActivity start() {
        UserDevicesActivity activity = Robolectric.buildActivity(UserDevicesActivity.class, new Intent()).setup().get();
        list = ((ListViewProgress) activity.findViewById(R.id.user_devices_list)).getListView();
        // The wait ends at the first poll answer that fills the list, not at a fixed delay.
        waitFor("the devices", () -> names().size() > 0);
        return activity;
    }

    @Test
    public void listShowsTheCloudsDevicesPolledAndCached() {
        open("ud-list@example.com");
        // A blocked device shows "Blocked" as its status, and the VIP one still shows "Online".
        assertEquals(List.of("Laptop: Online", "Smart TV: Blocked", "Tablet: Online"), rows());
        putDevice(account, "Alarm", "0A:0B:0C:0D:0E:0F", false, false);
        // Four seconds of looper time pass so a later poll can fetch the device just added on the
        // server.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the next poll", () -> names().size() == 4);
        // The device added last on the server is listed first.
        assertEquals("Alarm", names().get(0));

        // A second visit within the minute shows the cached list before any answer.
        UserDevicesActivity again = Robolectric.buildActivity(UserDevicesActivity.class).setup().get();
        ListView cached = ((ListViewProgress) again.findViewById(R.id.user_devices_list)).getListView();
        // The count is taken at once with no idling, so it can only come from the list cached by
        // the first visit.
        assertEquals(5, cached.getAdapter().getCount());
    }

    @Test
    public void filterAndSearchNarrowTheList() {
        UserDevicesActivity activity = open("ud-filter@example.com");
        Spinner spinner = activity.findViewById(R.id.user_devices_spinner);
        // Spinner 1 keeps only blocked devices and 2 only VIP ones; 0 shows all, and each
        // selection needs 100 ms of idling before its callback runs.
        spinner.setSelection(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("Smart TV"), names());
        spinner.setSelection(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("Tablet"), names());
        spinner.setSelection(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ((SearchView) activity.findViewById(R.id.user_devices_search)).setQuery(" sm", false);
        assertEquals(List.of("Smart TV"), names());
    }

    @Test
    public void blockUnblockAndVipFromTheRowMenu() {
        open("ud-block@example.com");
        // The menu follows the device state: Block for an unblocked one, Enable VIP for a non-VIP
        // one, and neither VIP item once it is blocked.
        assertEquals(List.of("Statistics", "Rename", "Block", "Enable VIP"), menu("Laptop"));
        pick("Block");
        confirm();
        waitFor("Laptop blocked", () -> rows().contains("Laptop: Blocked"));

        assertEquals(List.of("Statistics", "Rename", "Unblock"), menu("Smart TV"));
        pick("Unblock");
        confirm();
        waitFor("Smart TV unblocked", () -> rows().contains("Smart TV: Online"));

        assertEquals(List.of("Statistics", "Rename", "Disable VIP"), menu("Tablet"));
        pick("Disable VIP");
        confirm();
        // Each VIP change is awaited by reopening the row menu until its label flips.
        waitFor("Tablet no VIP", () -> menu("Tablet").contains("Enable VIP"));
        pick("Enable VIP");
        confirm();
        waitFor("Tablet VIP", () -> menu("Tablet").contains("Disable VIP"));

        List<String> server = new ArrayList<>();
        for (UserDeviceDto d : devices(account)) {
            server.add(d.getName() + " " + d.isBlockInternet() + " " + d.getVip());
        }
        // After these steps the server holds Laptop blocked, Smart TV unblocked, and Tablet back
        // to VIP.
        assertEquals(List.of("Laptop true false", "Smart TV false false", "Tablet false true"), server);
    }

    @Test
    public void theStatisticsItemOpensTheDevicesTrafficChart() {
        UserDevicesActivity activity = open("ud-stats@example.com");
        menu("Laptop");
        pick("Statistics");
        Intent intent = TestSupport.nextStarted(activity);
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        // Statistics opens ChartActivity in USER_CHART mode for the device's server id and name,
        // with incoming and outgoing traffic as its data types.
        assertEquals(ChartActivity.USER_CHART, intent.getIntExtra(ChartActivity.CHART_TYPE, 0));
        assertEquals(devices(account).get(0).getId(), intent.getStringExtra(ChartActivity.CHART_ID));
        assertEquals("Laptop", intent.getStringExtra(ChartActivity.CHART_NAME));
        assertArrayEquals(new int[]{StatisticsDataType.TRAFFIC_IN.ordinal(), StatisticsDataType.TRAFFIC_OUT.ordinal()},
                intent.getIntArrayExtra(ChartActivity.CHART_DATA));
        TestSupport.assertShowsTraffic(intent);
    }

    @Test
    public void renameSendsAValidNameAndRefusesAnInvalidOne() {
        open("ud-rename@example.com");
        menu("Laptop");
        pick("Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.rename_layout_edit_txt);
        // Thirty-one characters: the positive button keeps the dialog open and shows the
        // wrong-format error on the input layout.
        input.setText("0123456789012345678901234567890");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.user_devices_dialog_rename_wrong_format_warning_txt),
                ((TextInputLayout) dialog.findViewById(R.id.rename_text_input_layout)).getError().toString());

        // A valid name closes the dialog, reaches the list, and is stored on the server for the
        // first device.
        input.setText("Work laptop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        waitFor("the new name", () -> names().contains("Work laptop"));
        assertEquals("Work laptop", devices(account).get(0).getName());
    }

    @Test
    public void thisPhonesDeviceIsMadeVipAndOffersNoBlockOrVip() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(LAPTOP.toLowerCase());
        Context context = RuntimeEnvironment.getApplication();
        // The phone's Wi-Fi connection now reports Laptop's MAC before the activity opens.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        open("ud-self@example.com");
        // The phone's own device loses Block and both VIP items, leaving Statistics and Rename.
        assertEquals(List.of("Statistics", "Rename"), menu("Laptop"));
        pick("Rename");
        ShadowDialog.getLatestDialog().dismiss();
        // The activity makes the phone's device VIP on the server without any menu action.
        waitFor("Laptop VIP on the server", () -> devices(account).get(0).getVip());
    }

    @Test
    public void aFailedBlockShowsWhyAndKeepsTheRow() {
        UserDevicesActivity activity = open("ud-fail@example.com");
        menu("Laptop");
        pick("Block");
        // Armed after pick() but before confirm(), so the block request sent on confirm is the one
        // that gets status 500.
        TestSupport.server().failNext(500);
        confirm();
        waitFor("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertTrue(snack.getText().toString().startsWith("Can't block user device. "));
        // The row keeps its "Online" status after the failed block.
        assertTrue(rows().contains("Laptop: Online"));
    }

    @Test
    public void filterAndSearchOutliveTheNoInternetScreen() {
        UserDevicesActivity activity = open("ud-offline@example.com");
        ((Spinner) activity.findViewById(R.id.user_devices_spinner)).setSelection(2);
        ((SearchView) activity.findViewById(R.id.user_devices_search)).setQuery("x", false);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is saved so it can be restored below.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast with no active network swaps in NoInternetFragment.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.user_devices_fragment_holder)
                instanceof NoInternetFragment);

        ((SearchView) activity.findViewById(R.id.user_devices_search)).setQuery("", false);
        shadowOf(cm).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        list = ((ListViewProgress) activity.findViewById(R.id.user_devices_list)).getListView();
        // Only Tablet is shown, so the VIP filter and the cleared query both carried over the
        // offline screen.
        assertEquals(List.of("Tablet"), names());
    }

    // ---- helpers ----

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // getItemAtPosition counts headers, which is why the loop starts at
            // getHeaderViewsCount().
            names.add(((UserDeviceDto) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Each row as "name: detail line". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates every row, so off-screen rows are read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.user_device_row_item_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.user_device_row_item_status)).getText());
        }
        return rows;
    }

    /** Presses the row's more button and returns the names in the popup menu. */
    private List<String> menu(String name) {
        // indexOf returns -1 for an unknown name, which lands on a wrong or missing child.
        int position = list.getHeaderViewsCount() + names().indexOf(name);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.user_device_row_item_more_btn).performClick();
        // The adapter comes from the popup window just opened by the click above.
        PopupMenuAdapter adapter = (PopupMenuAdapter) popupList().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).getName());
        }
        return items;
    }

    private static ListView popupList() {
        // The latest popup window shown anywhere in the app, whose content view is its list of
        // menu items.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView();
    }

    static void pick(String item) {
        ListView menu = popupList();
        PopupMenuAdapter adapter = (PopupMenuAdapter) menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getName().equals(item)) {
                // A freshly built item view is clicked, so the adapter must attach its click
                // handling in getView.
                adapter.getView(i, null, menu).performClick();
                return;
            }
        }
        // Reached when no item in the latest popup has that name.
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Presses the positive button of the most recent dialog, so it must follow the action that
     * opened that dialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** What a router would report: a device on the account's cloud. */
    private static void putDevice(Account account, String name, String mac, boolean vip, boolean blocked) {
        // Every device is set to Wi-Fi and the ON status, with VIP and blocking as given.
        UserDeviceDto device = new UserDeviceDto();
        device.setName(name);
        device.setMac(mac);
        device.setVip(vip);
        device.setBlockInternet(blocked);
        device.setConnectionType(ConnectionType.WIFI);
        device.setStatus(ConfigurableStatus.ON);
        // updateUserDevice is sent with the account's token and adds the device to that account's
        // cloud.
        TestSupport.<DataJson<Void>>send(
                cb -> AppController.getInstance().getUserDeviceRest().updateUserDevice(account.getToken(), device, cb));
    }

    /**
     * The server's current devices on the account's cloud, read with the account's token.
     */
    private static List<UserDeviceDto> devices(Account account) {
        return TestSupport.<DataJson<List<UserDeviceDto>>>send(cb -> AppController.getInstance()
                .getUserDeviceRest().getUserDevicesByCloud(account.getToken(), account.getCloud().getUid(), cb)).getData();
    }
}
