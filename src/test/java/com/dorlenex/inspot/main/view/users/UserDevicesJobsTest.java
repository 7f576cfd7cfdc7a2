package com.dorlenex.inspot.main.view.users;

import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.view.ListViewProgress;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.CreateAccountDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static com.dorlenex.inspot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserDevicesJobsTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void list() {
        signIn("user@example.com");
        UserDevicesActivity activity = Robolectric.buildActivity(UserDevicesActivity.class).setup().get();
        ListView list = ((ListViewProgress) activity.findViewById(R.id.user_devices_list)).getListView();
        waitFor("devices", () -> list.getAdapter().getCount() > 1);
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.user_device_row_item_name)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.user_device_row_item_status)).getText());
        }
        System.out.println("MAC " + AppController.getInstance().getMacAddress());
        int i = 1;
        android.view.View row = list.getChildAt(i - list.getFirstVisiblePosition());
        System.out.println("row " + row + " children " + list.getChildCount());
        row.findViewById(R.id.user_device_row_item_more_btn).performClick();
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("popup " + popup + " " + popup.getContentView());
        ListView menu = (ListView) popup.getContentView();
        com.dorlenex.inspot.main.view.menu.PopupMenuAdapter a = (com.dorlenex.inspot.main.view.menu.PopupMenuAdapter) menu.getAdapter();
        for (int k = 0; k < a.getCount(); k++) System.out.println("item " + a.getItem(k).getName());
        a.getView(2, null, menu).performClick();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("x", () -> false);
    }

    static Account signIn(String email) {
        CreateAccountDto dto = new CreateAccountDto(email, "de");
        dto.setAuthCode("code");
        AtomicReference<Object> out = new AtomicReference<>();
        AppController app = AppController.getInstance();
        app.getRestController().addToRequestQueue(app.getAccountRest().googleAuthentication(dto,
                new VelesCallback<DataJson<CreateAccountDto>>() {
                    @Override
                    public void onResponse(DataJson<CreateAccountDto> response) {
                        out.set(response.getData());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        out.set(error);
                    }
                }), "test");
        waitFor("sign-in", () -> out.get() != null);
        CreateAccountDto signed = (CreateAccountDto) out.get();
        Account account = new Account(email, signed.getToken(), new Cloud(signed.getCloudId()));
        app.getDataStore().saveAccount(account, true);
        return account;
    }
}
