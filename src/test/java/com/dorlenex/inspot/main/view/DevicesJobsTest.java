package com.dorlenex.inspot.main.view;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.main.view.devices.InspotDevicesActivity;
import com.dorlenex.inspot.stub.server.StandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest {
    private StandInServer server;
    private String token;
    private String cloudId;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("inspot.server", server.getBaseUrl());
        JsonNode a = call("POST", "/account/google", "{\"email\":\"dev@example.com\",\"authCode\":\"x\"}").get("data");
        token = a.get("token").asText();
        cloudId = a.get("cloudId").asText();
        call("POST", "/nd", "{\"serialNumber\":\"AAAAAA000001\",\"cloudId\":\"" + cloudId + "\"}");
        call("POST", "/nd", "{\"serialNumber\":\"AAAAAA000002\",\"cloudId\":\"" + cloudId + "\"}");
        AppController.getInstance().getDataStore().saveAccount(new Account("dev@example.com", token, new Cloud(cloudId)), true);
    }

    @After
    public void tearDown() {
        System.clearProperty("inspot.server");
        server.stop();
    }

    private JsonNode call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/server/rest/android" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("auth-token", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return new ObjectMapper().readTree(c.getInputStream());
    }

    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void list() throws Exception {
        InspotDevicesActivity act = Robolectric.buildActivity(InspotDevicesActivity.class).setup().get();
        settle(1500);
        ListView list = ((ListViewProgress) act.findViewById(R.id.inspot_devices_list)).getListView();
        assertEquals(3, list.getAdapter().getCount());
        System.out.println(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.inspot_device_row_item_name)).getText());
    }
}
