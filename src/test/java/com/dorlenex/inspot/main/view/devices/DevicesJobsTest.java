/*
 * Drives the inSpot devices screen and the device chart screen through Robolectric, against the
 * server returned by TestSupport.server(), and compares what the screens show with what that
 * server holds. Each test signs in with its own email, creates devices through the REST client and
 * opens InspotDevicesActivity. It then acts on a row through the row's popup menu and confirmation
 * dialog. The fields account and list are set by open and read by row, names, menu, serverDevices
 * and addDevice, so open must run first. Time moves only when the main looper is advanced by fixed
 * spans, which lets the screen's polls fire, and waitFor repeats a check until results that are
 * not in after a single idle have arrived.
 */
package com.dorlenex.inspot.main.view.devices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.ListViewProgress;
import com.dorlenex.inspot.main.view.addinspot.AddInspotActivity;
import com.dorlenex.inspot.main.view.chart.ChartActivity;
import com.dorlenex.inspot.main.view.chart.ChartFragment;
import com.dorlenex.inspot.main.view.menu.PopupMenuAdapter;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.NetworkDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: the inSpot devices screen and the device chart against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class DevicesJobsTest {
    /**
     * The account signed in by the latest open call. Its token and cloud uid address every REST
     * call the helpers make.
     */
    private Account account;
    /**
     * The ListView inside the screen's ListViewProgress, set by open. The names and row helpers
     * read from it.
     */
    private ListView list;

    @Before
    public void setUp() {
        // Runs before every test, ahead of the sign-in in open. The tests later call failNext on
        // the server it returns.
        TestSupport.server();
    }

    @Test
    public void listShowsTheDevicesSortedAndPolledAndAddOpensTheAddFlow() {
        // The devices are created ZZ first, yet AA is expected first, so the list is sorted by
        // name and not by creation order.
        InspotDevicesActivity activity = open("dev-list@example.com", "ZZLIST000001", "AALIST000001");
        assertEquals(List.of("inSpot-AALIST000001", "inSpot-ZZLIST000001"), names());
        // This device is created on the server directly, not through the screen, so only a poll
        // can bring it into the list.
        addDevice("MMLIST000001");
        // Advances the main looper 4 seconds so that the timer for the next poll fires. waitFor
        // then gives that poll's answer time to come in.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the next poll", () -> names().size() == 3);
        // MM sorts between AA and ZZ, so it lands at index 1 of the three names.
        assertEquals("inSpot-MMLIST000001", names().get(1));

        activity.findViewById(R.id.add_inspot_floating_button).performClick();
        // nextStarted yields the intent the activity started. Only its target class is checked.
        assertEquals(AddInspotActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void renameSendsAValidNameShowsItAtOnceAndKeepsItAndRefusesAnInvalidOne() {
        open("dev-rename@example.com", "AARENM000001");
        menu("inSpot-AARENM000001", "Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.rename_layout_edit_txt);
        // An empty name is the invalid case. The positive button must leave the dialog showing and
        // set the warning on the TextInputLayout.
        input.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.inspot_devices_dialog_rename_wrong_format_warning_txt),
                ((TextInputLayout) dialog.findViewById(R.id.rename_text_input_layout)).getError().toString());

        input.setText("Kitchen");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is checked straight after the click, before waiting for the server, so the new name
        // must be shown at once.
        assertEquals(List.of("Kitchen"), names());
        waitFor("the server", () -> "Kitchen".equals(serverDevices().get(0).getName()));
        // Nine seconds spans two of the 4-second poll steps used elsewhere. The polls that follow
        // must not bring back the old name.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of("Kitchen"), names());
    }

    @Test
    public void makeOfflineAndOnlineSendsTheStatusShowsItAndKeepsIt() {
        open("dev-status@example.com", "AASTAT000001");
        menu("inSpot-AASTAT000001", "Make offline");
        confirm();
        // Waits first for the server to hold OFF, and only then advances the looper for a poll
        // before expecting the label.
        waitFor("the status sent", () -> serverDevices().get(0).getStatus() == ConfigurableStatus.OFF);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the status shown", () -> "Offline".equals(status("inSpot-AASTAT000001")));
        // A second 4-second step checks that a later poll does not flip the label back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Offline", status("inSpot-AASTAT000001"));

        menu("inSpot-AASTAT000001", "Make online");
        confirm();
        waitFor("the status sent", () -> serverDevices().get(0).getStatus() == ConfigurableStatus.ON);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the status shown", () -> "Online".equals(status("inSpot-AASTAT000001")));
    }

    @Test
    public void removeAfterConfirmationTakesTheDeviceOffTheList() {
        open("dev-remove@example.com", "AAREMV000001", "BBREMV000001");
        menu("inSpot-BBREMV000001", "Remove");
        confirm();
        waitFor("the device gone", () -> names().equals(List.of("inSpot-AAREMV000001")));
        // The removal reached the server too: one of the two created devices is left there.
        assertEquals(1, serverDevices().size());
    }

    @Test
    public void restartOnTheCloudsWifiWaitsAndJoinsItAgain() throws Exception {
        open("dev-restart@example.com", "AARSTR000001");
        // Reads the account's cloud from the server. Its name becomes the SSID, so the phone
        // appears to be on the cloud's own Wi-Fi.
        CloudDto cloud = TestSupport.<DataJson<CloudDto>>send(cb -> AppController.getInstance().getCloudRest()
                .getCloud(account.getToken(), account.getCloud().getUid(), cb)).getData();
        ShadowWifiManager wifi = shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(cloud.getName());
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.2"));
        wifi.setConnectionInfo(info);
        // A single scan result carrying the cloud's name as its SSID. The other values only fill
        // the scan result.
        wifi.setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(cloud.getName(), "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));

        menu("inSpot-AARSTR000001", "Restart");
        confirm();
        // The server shows the restarted device as UNREACHABLE, which is the sign that the restart
        // request went out.
        waitFor("the restart sent", () -> serverDevices().get(0).getStatus() == ConfigurableStatus.UNREACHABLE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shown after the restart must stay up until the Wi-Fi is joined
        // again.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Advances the looper 8 seconds before the connectivity broadcasts start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The host's part: the phone reports its connection until the app has joined the Wi-Fi.
        waitFor("joining the Wi-Fi again", () -> {
            // Each try of the condition sends one more CONNECTIVITY_ACTION broadcast. The test
            // ends once the progress dialog has been dismissed.
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            return !progress.isShowing();
        });
    }

    @Test
    public void aRestartOnTheWifiWithAPollInFlightStopsPollingUntilTheWifiIsBack() throws Exception {
        // Unlike the previous test, only the connection info is set here, and no scan results.
        open("dev-restart-poll@example.com", "AARSTP000001");
        CloudDto cloud = TestSupport.<DataJson<CloudDto>>send(cb -> AppController.getInstance().getCloudRest()
                .getCloud(account.getToken(), account.getCloud().getUid(), cb)).getData();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(cloud.getName());
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.3"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        menu("inSpot-AARSTP000001", "Restart");
        // The next poll goes out, and the restart is confirmed before its answer is in.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The confirmation lands while the poll sent during the 4 seconds is still waiting for its
        // answer.
        confirm();
        // A second device is created on the server. Any poll that reached the list would add it.
        addDevice("BBRSTP000001");
        // Twelve one-second looper steps, each followed by a short real sleep. This gives the
        // pending answer and any later polls time to come in, with 12 seconds passing on the
        // looper in all.
        for (int i = 0; i < 12; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // Both checks must hold after those 12 seconds: the progress dialog is still up, and
        // BBRSTP000001 never reached the list.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("inSpot-AARSTP000001"), names());
    }

    @Test
    public void statisticsOpensTheChartDrawsItsSeriesAndReloadsForThePickedRangeAndSeries() {
        InspotDevicesActivity devices = open("dev-chart@example.com", "AACHRT000001");
        menu("inSpot-AACHRT000001", "Statistics");
        Intent intent = TestSupport.nextStarted(devices);
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        // The chart intent carries the server's device id, the row's name and an IS_EDGE flag set
        // to true for this only device.
        assertEquals(serverDevices().get(0).getId(), intent.getStringExtra(ChartActivity.CHART_ID));
        assertEquals("inSpot-AACHRT000001", intent.getStringExtra(ChartActivity.CHART_NAME));
        assertTrue(intent.getBooleanExtra(ChartActivity.IS_EDGE, false));

        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        LineChart lineChart = chart.findViewById(R.id.line_chart);
        waitFor("the chart", () -> lineChart.getData() != null);
        // The number of x values for the default range, kept as the base for the range check at
        // the end.
        int today = lineChart.getData().getXVals().size();
        List<String> texts = draw(lineChart);
        assertEquals(1, lineChart.getData().getDataSets().size());
        // The recorded texts must include the series label, the axis label "0 %" and at least one
        // "path" for the drawn line.
        assertTrue(texts.toString(), texts.containsAll(List.of("CPU load (%)", "0 %", "path")));
        // Today's date, formatted with the default locale's date format, must appear among the
        // drawn texts.
        assertTrue(texts.contains(DateFormat.getDateInstance().format(new Date())));

        // Series picker: CPU and traffic in; none checked keeps the dialog open.
        shadowOf(chart).clickMenuItem(R.id.actime_data_type);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = picker.getListView();
        // Row 0 starts checked, and this click unchecks it, so the positive button below has no
        // series to accept.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(picker.isShowing());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Row 0 is checked again and row 1 is added, which gives the two series labelled CPU load
        // and Traffic in.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("two series", () -> lineChart.getData() != null && lineChart.getData().getDataSets().size() == 2);
        // The second series brings its own label, and the axis texts "100 %" and "0 B" appear.
        assertTrue(draw(lineChart).containsAll(List.of("CPU load (%)", "Traffic in", "100 %", "0 B")));

        // Range picker: an end before the start is refused; yesterday to today reloads.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The start is today and the end is yesterday, which the chart refuses with a toast.
        pickRange(chart, Calendar.getInstance(), yesterday);
        assertEquals("Invalid date!", ShadowToast.getTextOfLatestToast());
        pickRange(chart, yesterday, Calendar.getInstance());
        // Going from yesterday to today adds 24 x values to the count kept for today alone.
        waitFor("the longer range", () -> lineChart.getData() != null && lineChart.getData().getXVals().size() == today + 24);
    }

    @Test
    public void chartServesTheSameRangeFromTheCacheAndSurvivesAnErrorReply() {
        open("dev-cache@example.com", "AACACH000001");
        // Opens the chart with only CHART_ID, so no name and no IS_EDGE extra are passed.
        Intent intent = new Intent(app(), ChartActivity.class).putExtra(ChartActivity.CHART_ID, serverDevices().get(0).getId());
        ActivityController<ChartActivity> controller = Robolectric.buildActivity(ChartActivity.class, intent).setup();
        waitFor("the chart", () -> ((LineChart) controller.get().findViewById(R.id.line_chart)).getData() != null);

        // A rotation asks for the same range again: answered from the cache, no request fails.
        TestSupport.server().failNext(500);
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        LineChart restored = controller.get().findViewById(R.id.line_chart);
        assertEquals(1, restored.getData().getDataSets().size());

        // A new series asks the server, which answers an error: logged, the chart keeps what it showed.
        TestSupport.server().failNext(400);
        ((ChartFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.chart_frame))
                .setDataType(List.of(StatisticsDataType.MEMORY), true);
        // The loading dialog closes once the 400 reply is in. After that, the chart is still
        // visible with its one series, and no toast has appeared.
        waitFor("the error reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals(1, restored.getData().getDataSets().size());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aChartLoadLeftMidwayEndsAndItsChartShowsOnReturn() {
        open("dev-chart-stop@example.com", "AACHST000001");
        Intent intent = new Intent(app(), ChartActivity.class).putExtra(ChartActivity.CHART_ID, serverDevices().get(0).getId());
        // The user leaves as soon as the load has started.
        ActivityController<ChartActivity> chart = Robolectric.buildActivity(ChartActivity.class, intent).create().start();
        // The progress dialog is already showing after only create and start.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // Stops the activity right after start, before any resume.
        chart.stop();
        waitFor("the load ended", () -> !loading.isShowing());
        // After coming back, the chart data is present at once, without any waiting.
        chart.restart().resume();
        assertTrue(((LineChart) chart.get().findViewById(R.id.line_chart)).getData() != null);
    }

    @Test
    public void renameRefusedByTheServerShowsWhyAndThePollsKeepTheServersName() {
        InspotDevicesActivity activity = open("dev-dup@example.com", "AADUPL000001", "BBDUPL000001");
        menu("inSpot-BBDUPL000001", "Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_layout_edit_txt)).setText("inspot-aadupl000001");
        // The new name differs from the other device's name only in letter case, and the server
        // refuses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View coordinator = activity.findViewById(R.id.inspot_device_coordinator_layout);
        // The snackbar is looked for inside the screen's coordinator layout.
        waitFor("the snackbar", () -> find(coordinator, Snackbar.SnackbarLayout.class) != null);
        String text = ((TextView) find(coordinator, Snackbar.SnackbarLayout.class).findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
        assertTrue(text, text.startsWith("Can't rename device. "));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After a poll, both names are the server's, so the refused name was not kept on the list.
        waitFor("the next poll", () -> names().equals(List.of("inSpot-AADUPL000001", "inSpot-BBDUPL000001")));
    }

    // ---- helpers ----

    /** Draws the chart on a canvas that records its texts, and "path" for each line drawn. */
    private static List<String> draw(LineChart chart) {
        List<String> texts = new ArrayList<>();
        // Measures and lays out the chart at a fixed 1000 by 600, so it has a size to draw at
        // without being attached to a window.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 600);
        // An anonymous Canvas over a bitmap of that size. drawText and drawPath only record, while
        // every other drawing call still draws into the bitmap.
        chart.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                texts.add("path");
            }
        });
        return texts;
    }

    /** Opens the range picker, picks the start and the end on it and confirms. */
    private static void pickRange(ChartActivity chart, Calendar start, Calendar end) {
        // Opens the range picker from the menu. The idle lets the dialog fragment show before it
        // is looked up.
        shadowOf(chart).clickMenuItem(R.id.action_time_picker);
        shadowOf(getMainLooper()).idle();
        // The dialog is found by its tag "Datepickerdialog" in the activity's framework fragment
        // manager.
        DatePickerDialog dialog = (DatePickerDialog) chart.getFragmentManager().findFragmentByTag("Datepickerdialog");
        DatePicker picker = find(dialog.getDialog().getWindow().getDecorView(), DatePicker.class);
        // The first child of the picker's parent holds the two headers. Clicking child 0 or child
        // 1 chooses whether updateDate sets the start or the end.
        ViewGroup headers = (ViewGroup) ((ViewGroup) picker.getParent()).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            Calendar date = i == 0 ? start : end;
            headers.getChildAt(i).performClick();
            // Calendar.MONTH and DatePicker.updateDate both count months from zero, so the month
            // is passed on unchanged.
            picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search in pre-order. It returns the view itself if it is of the type, otherwise
     * the first match among its descendants, and null if there is none.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The row of the named device, as laid out in the list. */
    private View row(String name) {
        // Idles 100 ms so that pending list work runs before the children are read. Only rows laid
        // out as children are searched, so a device without a laid-out row fails with "no row".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.inspot_device_row_item_name);
            if (text != null && text.getText().toString().equals(name))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private String status(String name) {
        return ((TextView) row(name).findViewById(R.id.inspot_device_row_item_status)).getText().toString();
    }

    /** Opens the row's menu with its "more" button and picks the item. */
    private void menu(String name, String item) {
        row(name).findViewById(R.id.inspot_device_row_item_more_btn).performClick();
        // Takes the latest popup window of the application. Its content view is cast to a ListView
        // backed by a PopupMenuAdapter.
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        PopupMenuAdapter adapter = (PopupMenuAdapter) menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the item's name exactly. "Make offline" and "Make online" are looked up
            // separately by the tests.
            if (adapter.getItem(i).getName().equals(item)) {
                adapter.getView(i, null, menu).performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static void confirm() {
        // Waits for the latest dialog to be showing, then clicks the positive button of that
        // latest dialog as an AlertDialog.
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private List<NetworkDeviceDto> serverDevices() {
        // Reads the devices straight from the server, without going through the screen.
        return TestSupport.<DataJson<List<NetworkDeviceDto>>>send(cb -> AppController.getInstance()
                .getNetworkDeviceRest().getNetworkDevicesByCloud(account.getToken(), account.getCloud().getUid(), cb)).getData();
    }

    /** Signs in with an email of this test, adds the devices and opens the screen. */
    private InspotDevicesActivity open(String email, String... serials) {
        account = TestSupport.signIn(email);
        // The devices are created before the activity exists, so they are there for its first
        // load.
        for (String serial : serials)
            addDevice(serial);
        InspotDevicesActivity activity = Robolectric.buildActivity(InspotDevicesActivity.class, new Intent()).setup().get();
        list = ((ListViewProgress) activity.findViewById(R.id.inspot_devices_list)).getListView();
        // Waits until the list holds as many names as serials were given, which is why each test
        // signs in with an email of its own.
        waitFor("the devices", () -> names().size() == serials.length);
        return activity;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Starts at the header count so that header rows are skipped, and reads each remaining
        // adapter item as a NetworkDeviceDto.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            names.add(((NetworkDeviceDto) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private void addDevice(String serial) {
        // Creates a device on the account's cloud from its serial. The tests expect the screen to
        // show it as "inSpot-" followed by the serial.
        TestSupport.<DataJson<String>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                .createNetworkDevice(account.getToken(), new AddDeviceDto(serial, account.getCloud().getUid()), cb));
    }
}
