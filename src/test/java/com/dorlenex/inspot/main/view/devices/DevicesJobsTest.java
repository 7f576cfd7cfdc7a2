package com.dorlenex.inspot.main.view.devices;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.view.ListViewProgress;
import com.dorlenex.inspot.main.view.addinspot.AddInspotActivity;
import com.dorlenex.inspot.main.view.menu.PopupMenuAdapter;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.ConfigurableStatus;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.CreateAccountDto;
import com.dorlenex.veles.version.home.NetworkDeviceDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import static android.os.Looper.getMainLooper;
import static com.dorlenex.inspot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: the inSpot devices screen and the device chart against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class DevicesJobsTest {
    private Account account;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void listShowsTheDevicesSortedAndPolledAndAddOpensTheAddFlow() {
        InspotDevicesActivity activity = open("dev-list@example.com", "ZZLIST000001", "AALIST000001");
        assertEquals(List.of("inSpot-AALIST000001", "inSpot-ZZLIST000001"), names());
        addDevice("MMLIST000001");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the next poll", () -> names().size() == 3);
        assertEquals("inSpot-MMLIST000001", names().get(1));

        activity.findViewById(R.id.add_inspot_floating_button).performClick();
        assertEquals(AddInspotActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void renameSendsAValidNameShowsItAtOnceAndKeepsItAndRefusesAnInvalidOne() {
        open("dev-rename@example.com", "AARENM000001");
        menu("inSpot-AARENM000001", "Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.rename_layout_edit_txt);
        input.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.inspot_devices_dialog_rename_wrong_format_warning_txt),
                ((TextInputLayout) dialog.findViewById(R.id.rename_text_input_layout)).getError().toString());

        input.setText("Kitchen");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Kitchen"), names());
        waitFor("the server", () -> "Kitchen".equals(serverDevices().get(0).getName()));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of("Kitchen"), names());
    }

    @Test
    public void makeOfflineAndOnlineSendsTheStatusShowsItAndKeepsIt() {
        open("dev-status@example.com", "AASTAT000001");
        menu("inSpot-AASTAT000001", "Make offline");
        confirm();
        waitFor("the status sent", () -> serverDevices().get(0).getStatus() != ConfigurableStatus.ON);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the status shown", () -> "Offline".equals(status("inSpot-AASTAT000001")));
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
        assertEquals(1, serverDevices().size());
    }

    // ---- helpers ----

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The row of the named device, as laid out in the list. */
    private View row(String name) {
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
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        PopupMenuAdapter adapter = (PopupMenuAdapter) menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getName().equals(item)) {
                adapter.getView(i, null, menu).performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static void confirm() {
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private List<NetworkDeviceDto> serverDevices() {
        return DevicesJobsTest.<DataJson<List<NetworkDeviceDto>>>send(cb -> AppController.getInstance()
                .getNetworkDeviceRest().getNetworkDevicesByCloud(account.getToken(), account.getCloud().getUid(), cb)).getData();
    }

    /** Signs in with an email of this test, adds the devices and opens the screen. */
    private InspotDevicesActivity open(String email, String... serials) {
        account = signIn(email);
        for (String serial : serials)
            addDevice(serial);
        InspotDevicesActivity activity = Robolectric.buildActivity(InspotDevicesActivity.class, new Intent()).setup().get();
        list = ((ListViewProgress) activity.findViewById(R.id.inspot_devices_list)).getListView();
        waitFor("the devices", () -> names().size() == serials.length);
        return activity;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            names.add(((NetworkDeviceDto) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /** Sends a request through the app's RestController and waits for its answer. */
    @SuppressWarnings("unchecked")
    private static <T> T send(Function<VelesCallback<T>, Request<T>> build) {
        AtomicReference<Object> out = new AtomicReference<>();
        Request<T> request = build.apply(new VelesCallback<T>() {
            @Override
            public void onResponse(T response) {
                out.set(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                out.set(error);
            }
        });
        AppController.getInstance().getRestController().addToRequestQueue(request, "test");
        waitFor("an answer", () -> out.get() != null);
        return (T) out.get();
    }

    private static Account signIn(String email) {
        CreateAccountDto dto = new CreateAccountDto(email, "de");
        dto.setAuthCode("code");
        CreateAccountDto signed = DevicesJobsTest.<DataJson<CreateAccountDto>>send(
                cb -> AppController.getInstance().getAccountRest().googleAuthentication(dto, cb)).getData();
        Account account = new Account(email, signed.getToken(), new Cloud(signed.getCloudId()));
        AppController.getInstance().getDataStore().saveAccount(account, true);
        return account;
    }

    private void addDevice(String serial) {
        DevicesJobsTest.<DataJson<String>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                .createNetworkDevice(account.getToken(), new AddDeviceDto(serial, account.getCloud().getUid()), cb));
    }
}
