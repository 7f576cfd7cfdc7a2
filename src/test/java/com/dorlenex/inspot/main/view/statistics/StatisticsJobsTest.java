/*
 * Drives StatisticsActivity through Robolectric against the server from TestSupport.server(),
 * covering the overview, the per-edge-router list, the cloud chart intent and refreshes. open
 * signs in, creates the inSpot devices and, when given more than two serials, sets the last one to
 * OFF and adds four user devices. It then opens the screen and waits for the statistics container.
 * The expected strings come from that seeding: three serials give one edge router, two access
 * points and four users, of which one is offline. Expected traffic figures are read from the
 * server with cloudStats and formatted with CommonUtil.convertBytesToString before they are
 * compared.
 */
package com.dorlenex.inspot.main.view.statistics;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.common.util.CommonUtil;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.ListViewProgress;
import com.dorlenex.inspot.main.view.chart.ChartActivity;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.ConnectionType;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.NetworkDeviceDto;
import com.dorlenex.veles.version.home.UserDeviceDto;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsDto;
import com.dorlenex.veles.version.home.pdc.CloudStatisticsOption;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;
import com.dorlenex.veles.version.home.pdc.TrafficDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: the cloud statistics and the traffic per edge router against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class StatisticsJobsTest {
    /**
     * The account from the latest sign-in. It supplies the token, cloud uid and email for the REST
     * helpers.
     */
    private Account account;
    /**
     * The activity under test, set by open or directly by a test. The text helper reads views from
     * it.
     */
    private StatisticsActivity activity;

    @Before
    public void setUp() {
        // Runs before every test, ahead of any sign-in. The tests later call failNext on the
        // server it returns.
        TestSupport.server();
    }

    @Test
    public void overviewShowsTrafficInSpotsAndUsersAndTheRowsExpandAndCollapse() {
        // Three serials, so open also makes the last device OFF and adds the four user devices.
        open("stats-overview@example.com", "AAOVER000001", "BBOVER000001", "CCOVER000001");
        // The expected totals come from the server's STATS_TOTAL_TRAFFIC answer for the ALL range.
        TrafficDto all = cloudStats(CloudStatisticsOption.StatisticsFlag.STATS_TOTAL_TRAFFIC)
                .getTraffic().get(CloudStatisticsDto.TotalTrafficRange.ALL);
        assertEquals("Statistics", text(R.id.toolbar_standard_txt));
        assertEquals("Download: " + CommonUtil.convertBytesToString(activity, all.getDownload()), text(R.id.cloud_sum_download));
        assertEquals("Upload: " + CommonUtil.convertBytesToString(activity, all.getUpload()), text(R.id.cloud_sum_upload));
        // The first device counts as the edge router, and the other two as access points.
        assertEquals(List.of("3 inSpot devices", "1 ER", "2 APs"),
                List.of(text(R.id.inspots_row_header), text(R.id.inspots_edge), text(R.id.inspots_ap)));
        // Four users from putUser, one of them seeded OFF, which gives 3 online and 1 offline.
        assertEquals(List.of("4 users", "Online: 3", "Offline: 1"),
                List.of(text(R.id.user_devices_row_header), text(R.id.user_device_online), text(R.id.user_device_offline)));

        // Expanding the inSpots row shows its child content and hides the placeholder. It also
        // switches the edge label to its long form and blanks the short AP label.
        activity.findViewById(R.id.inspots_expander).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inspots_child_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.placeholder).getVisibility());
        assertEquals(List.of("1 edge router", ""), List.of(text(R.id.inspots_edge), text(R.id.inspots_ap)));
        assertEquals("2 access points\nOnline: 2\nOffline: 1", text(R.id.inspots_child_content_text));
        // Expanding the users row blanks the short offline label and lists offline, VIP and
        // blocked users in the child text, one each from the seeding.
        activity.findViewById(R.id.user_device_expander).performClick();
        assertEquals("", text(R.id.user_device_offline));
        assertEquals("Offline: 1\nVIP: 1\nBlocked: 1", text(R.id.user_device_child_content_text));

        // A second click on each expander collapses it, and the short labels come back.
        activity.findViewById(R.id.inspots_expander).performClick();
        activity.findViewById(R.id.user_device_expander).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.inspots_child_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_device_child_content).getVisibility());
        assertEquals(List.of("1 ER", "2 APs", "Offline: 1"),
                List.of(text(R.id.inspots_edge), text(R.id.inspots_ap), text(R.id.user_device_offline)));
    }

    @Test
    public void aTapOnTotalTrafficShowsTheTrafficPerEdgeRouter() {
        open("stats-edge@example.com", "AAEDGE000001", "BBEDGE000001");
        // The tap switches the same activity to the per-edge-router view, which changes the
        // toolbar title.
        activity.findViewById(R.id.cloud_sum_statistics_container).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Traffic per edge router", text(R.id.toolbar_standard_txt));
        ListView list = ((ListViewProgress) activity.findViewById(R.id.statistics_edge_routers_list)).getListView();
        // Waits for two adapter entries. Row 1 is the one checked against the first device.
        waitFor("the edge routers", () -> list.getAdapter().getCount() == 2);
        // The expected figures are the first entry of the server's per-network-device traffic
        // list.
        TrafficDto edge = cloudStats(CloudStatisticsOption.StatisticsFlag.STATS_TOTAL_TRAFFIC_PER_NETWORK_DEVICE)
                .getNetworkDeviceTrafficDatas().get(0);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("inSpot-AAEDGE000001", ((TextView) row.findViewById(R.id.stats_inspot_device_row_item_name)).getText().toString());
        assertEquals("Download: " + CommonUtil.convertBytesToString(activity, edge.getDownload()),
                ((TextView) row.findViewById(R.id.stats_inspot_device_down)).getText().toString());
        assertEquals("Upload: " + CommonUtil.convertBytesToString(activity, edge.getUpload()),
                ((TextView) row.findViewById(R.id.stats_inspot_device_up)).getText().toString());

        // Back returns to the overview within the activity, with the overview title shown again.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("Statistics", text(R.id.toolbar_standard_txt));
    }

    @Test
    public void theToolbarItemOpensTheCloudTrafficChartOfTheEdgeRouter() {
        open("stats-chart@example.com", "AACHRT000002", "BBCHRT000002");
        // The toolbar item starts a CLOUD_CHART for traffic in and out, passed as an int array of
        // enum ordinals, with no CHART_ID extra.
        shadowOf(activity).clickMenuItem(R.id.action_cloud_chart);
        Intent intent = TestSupport.nextStarted(activity);
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ChartActivity.CLOUD_CHART, intent.getIntExtra(ChartActivity.CHART_TYPE, 0));
        assertArrayEquals(new int[]{StatisticsDataType.TRAFFIC_IN.ordinal(), StatisticsDataType.TRAFFIC_OUT.ordinal()},
                intent.getIntArrayExtra(ChartActivity.CHART_DATA));
        assertEquals("Statistics", intent.getStringExtra(ChartActivity.CHART_NAME));
        assertFalse(intent.hasExtra(ChartActivity.CHART_ID));
        TestSupport.assertShowsTraffic(intent);
    }

    @Test
    public void theScreenShownIsRefreshedWhenTheNetworkComesBack() {
        open("stats-network@example.com", "AANETW000001");
        // Added after the screen opened, so the overview still shows one device until it
        // refreshes.
        addDevice("BBNETW000001");
        // Turning the network off and back on makes the shown screen refresh, and its progress bar
        // is visible right away.
        TestSupport.setNetwork(false);
        TestSupport.setNetwork(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statistics_fragment_progress_bar).getVisibility());
        // A refresh keeps its progress up for at least a second.
        waitFor("the refreshed overview", () -> later() && "2 inSpot devices".equals(text(R.id.inspots_row_header)));

        activity.findViewById(R.id.cloud_sum_statistics_container).performClick();
        shadowOf(getMainLooper()).idle();
        ListView list = ((ListViewProgress) activity.findViewById(R.id.statistics_edge_routers_list)).getListView();
        waitFor("the edge routers", () -> list.getAdapter().getCount() == 2);
        // A partial DTO that sets only the id and the name, sent straight to the server to rename
        // the first device.
        NetworkDeviceDto edge = new NetworkDeviceDto();
        edge.setId(devices().get(0).getId());
        edge.setName("Gateway");
        TestSupport.<DataJson<Void>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                .updateNetworkDevice(account.getToken(), edge, cb));
        // The same off and on cycle, this time while the edge-router list is shown, must refresh
        // that list as well.
        TestSupport.setNetwork(false);
        TestSupport.setNetwork(true);
        // later() comes first in the condition, so each try advances the looper 100 ms before
        // anything is checked.
        waitFor("the refreshed list", () -> later() && list.getAdapter().getCount() == 2 && "Gateway".equals(
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.stats_inspot_device_row_item_name)).getText().toString()));
    }

    @Test
    public void aFailedLoadShowsItsSnackbar() {
        // Signs in without open, so no devices are seeded and the armed failure meets the screen's
        // first load.
        account = TestSupport.signIn("stats-fail@example.com");
        // Armed before the activity is built, so the next request the server receives fails with
        // 400.
        TestSupport.server().failNext(400);
        activity = Robolectric.buildActivity(StatisticsActivity.class, new Intent()).setup().get();
        // The whole decor view is searched for the snackbar.
        View holder = activity.getWindow().getDecorView();
        waitFor("the snackbar", () -> find(holder) != null);
        String message = ((TextView) find(holder).findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
        assertTrue(message, message.startsWith("Can't load statistics. "));
        // After the failure, the progress bar is hidden as well.
        assertEquals(View.GONE, activity.findViewById(R.id.statistics_fragment_progress_bar).getVisibility());
    }

    // ---- helpers ----

    /**
     * Signs in, adds the inSpot devices (the first is the edge router; the last is made offline)
     * and four user devices (one offline, one VIP, one blocked), then opens the screen.
     */
    private void open(String email, String... serials) {
        account = TestSupport.signIn(email);
        for (String serial : serials)
            addDevice(serial);
        // The seeding runs only with more than two serials. Among these tests, only the overview
        // test passes three.
        if (serials.length > 2) {
            NetworkDeviceDto off = new NetworkDeviceDto();
            // Takes the last entry of the server's device list. The DTO carries only that id and
            // the OFF status.
            off.setId(devices().get(serials.length - 1).getId());
            off.setStatus(ConfigurableStatus.OFF);
            TestSupport.<DataJson<Void>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                    .updateNetworkDevice(account.getToken(), off, cb));
            // Four users: a plain one, a VIP one, a blocked one, all ON, and a fourth that is OFF.
            putUser("10:00:00:00:00:01", false, false, ConfigurableStatus.ON);
            putUser("10:00:00:00:00:02", true, false, ConfigurableStatus.ON);
            putUser("10:00:00:00:00:03", false, true, ConfigurableStatus.ON);
            putUser("10:00:00:00:00:04", false, false, ConfigurableStatus.OFF);
        }
        activity = Robolectric.buildActivity(StatisticsActivity.class, new Intent()).setup().get();
        // The statistics container becoming visible is taken as the end of the first load.
        waitFor("the statistics", () -> activity.findViewById(R.id.stats_item_container).getVisibility() == View.VISIBLE);
    }

    /**
     * Advances the looper 100 ms and always returns true. Placed first in a condition, it makes
     * each waitFor try move time on.
     */
    private static boolean later() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The same depth-first search as a generic finder, fixed to Snackbar.SnackbarLayout. It
     * returns null when no snackbar is in the tree.
     */
    private static View find(View view) {
        if (view instanceof Snackbar.SnackbarLayout)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private void addDevice(String serial) {
        TestSupport.<DataJson<String>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                .createNetworkDevice(account.getToken(), new AddDeviceDto(serial, account.getCloud().getUid()), cb));
    }

    private List<NetworkDeviceDto> devices() {
        return TestSupport.<DataJson<List<NetworkDeviceDto>>>send(cb -> AppController.getInstance()
                .getNetworkDeviceRest().getNetworkDevicesByCloud(account.getToken(), account.getCloud().getUid(), cb)).getData();
    }

    /** What a router would report: a user device on the account's cloud. */
    private void putUser(String mac, boolean vip, boolean blocked, ConfigurableStatus status) {
        // The MAC doubles as the name, so each seeded user has a distinct name.
        UserDeviceDto user = new UserDeviceDto();
        user.setName(mac);
        user.setMac(mac);
        user.setVip(vip);
        user.setBlockInternet(blocked);
        user.setConnectionType(ConnectionType.WIFI);
        user.setStatus(status);
        // Sent through updateUserDevice with the account's token.
        TestSupport.<DataJson<Void>>send(cb -> AppController.getInstance().getUserDeviceRest()
                .updateUserDevice(account.getToken(), user, cb));
    }

    private CloudStatisticsDto cloudStats(CloudStatisticsOption.StatisticsFlag flag) {
        // Each call asks for one kind of statistics: the cloud uid and the account's email, plus a
        // single flag.
        CloudStatisticsOption option = new CloudStatisticsOption();
        option.setId(account.getCloud().getUid());
        option.setEmail(account.getEmail());
        option.setStatisticsFlag(EnumSet.of(flag));
        return TestSupport.<DataJson<CloudStatisticsDto>>send(cb -> AppController.getInstance()
                .getStatisticsRest().getCloudStatistics(account.getToken(), option, cb)).getData();
    }
}
