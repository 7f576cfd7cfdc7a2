package com.dorlenex.inspot.main.control;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.*;
import com.dorlenex.veles.version.home.pdc.*;
import com.dorlenex.veles.version.*;
import com.dorlenex.inspot.common.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class NetScratchTest {
    @SuppressWarnings({"unchecked","rawtypes"}) static Object run(String what, Function<VelesCallback, Request> make) {
        final Object[] out = new Object[1];
        Request r = make.apply(new VelesCallback() {
            public void onResponse(Object t) { out[0] = t == null ? "null" : t; }
            public void onErrorResponse(VolleyError e) { out[0] = e; }
        });
        AppController.getInstance().getRestController().addToRequestQueue(r, "scratch");
        TestSupport.waitFor(what, () -> out[0] != null);
        Object o = out[0];
        if (o instanceof DataJson) o = "err=" + ((DataJson) o).getError() + " data=" + ((DataJson) o).getData();
        System.out.println("RUN " + what + " -> " + o);
        return out[0];
    }

    @SuppressWarnings("unchecked") @Test
    public void all() {
        TestSupport.server();
        AppController app = AppController.getInstance();
        CreateAccountDto acc = new CreateAccountDto("scratch@example.com", "SK");
        acc.setAuthCode("gauth:x");
        DataJson<CreateAccountDto> d = (DataJson<CreateAccountDto>) run("google", cb -> app.getAccountRest().googleAuthentication(acc, cb));
        String t = d.getData().getToken(); String cloud = d.getData().getCloudId();
        DataJson<String> at = (DataJson<String>) run("access_token", cb -> app.getAccountRest().requestAccessToken(cb, t));
        run("test", cb -> app.getAccountRest().test(cb));
        UserInfo ui = (UserInfo) run("userinfo", cb -> app.getGoogleRest().getUserInfo(at.getData(), cb));
        System.out.println("picture " + ui.getPicture());
        DataJson<CloudDto> c = (DataJson<CloudDto>) run("cloud", cb -> app.getCloudRest().getCloud(t, cloud, cb));
        CloudDto upd = new CloudDto(); upd.setId(cloud); upd.setBlockInternet(true);
        run("cloud update", cb -> app.getCloudRest().updateCloud(t, upd, cb));
        VirtualAccessPointDto vap = new VirtualAccessPointDto(); vap.setId(c.getData().getVap().getId()); vap.setEnabled(true);
        run("free wifi", cb -> app.getCloudRest().updateFreeWifi(t, vap, cb));
        DataJson<String> nd = (DataJson<String>) run("nd create", cb -> app.getNetworkDeviceRest().createNetworkDevice(t, new AddDeviceDto("ABCDEF123456", cloud), cb));
        String id = nd.getData();
        run("nd get", cb -> app.getNetworkDeviceRest().getNetworkDevice(t, id, cb));
        run("nds", cb -> app.getNetworkDeviceRest().getNetworkDevicesByCloud(t, cloud, cb));
        run("nd status", cb -> app.getNetworkDeviceRest().getNetworkDeviceStatus(t, id, cb));
        NetworkDeviceDto n = new NetworkDeviceDto(); n.setId(id); n.setName("Living");
        run("nd update", cb -> app.getNetworkDeviceRest().updateNetworkDevice(t, n, cb));
        run("nd restart", cb -> app.getNetworkDeviceRest().restartNetworkDevice(t, id, cb));
        run("nds count", cb -> app.getNetworkDeviceRest().getNumberOfNetworkDevices(t, cloud, cb));
        long now = System.currentTimeMillis();
        run("stats", cb -> app.getStatisticsRest().getStatistics(t, new StatisticsOption(now - 3 * 3600_000L, now, Arrays.asList(StatisticsDataType.CPU), id, "scratch@example.com"), cb));
        CloudStatisticsOption o = new CloudStatisticsOption(); o.setId(cloud); o.setStatisticsFlag(CloudStatisticsOption.StatisticsFlag.ALL_OPTS);
        run("stats cloud", cb -> app.getStatisticsRest().getCloudStatistics(t, o, cb));
        UserDeviceDto u = new UserDeviceDto(); u.setMac("AA:BB:CC:DD:EE:FF"); u.setName("phone"); u.setCloud(new ObjectReference(cloud, null));
        run("ud update", cb -> app.getUserDeviceRest().updateUserDevice(t, u, cb));
        run("uds", cb -> app.getUserDeviceRest().getUserDevicesByCloud(t, cloud, cb));
        WifiCredentialsDto w = new WifiCredentialsDto(); w.setSsid(c.getData().getName());
        run("wifis", cb -> app.getWifiRest().getWifiCredentials(t, w, cb));
        run("nd delete", cb -> app.getNetworkDeviceRest().deleteNetworkDevice(t, id, cb));
    }
}
