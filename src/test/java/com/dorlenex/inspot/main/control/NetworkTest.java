/*
 * Runs the app's network parts under Robolectric against the server from TestSupport.server(): the
 * Wi-Fi credential service bound through its intent, the websocket service and its DeliverySlave,
 * AuthenticationManager sign-in, ACRA crash sending, ErrorHandler notices and the statistics
 * cache. setUp fetches the server handle and the AppController singleton before each test. The
 * helpers at the bottom then carry the requests: signIn creates an account and makes it active,
 * call queues a Volley request built around a collecting callback and blocks until that callback
 * fires, and await returns the next outcome appended by an AuthenticationManager listener.
 * Assertions read the collected replies or the server's own records.
 */
package com.dorlenex.inspot.main.control;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.common.WifiSecurity;
import com.dorlenex.inspot.common.model.WifiCredentials;
import com.dorlenex.inspot.main.control.network.ErrorHandler;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.control.network.websocket.DeliverySlave;
import com.dorlenex.inspot.main.control.network.websocket.IWebsocketService;
import com.dorlenex.inspot.main.control.network.websocket.WebsocketService;
import com.dorlenex.inspot.main.control.network.websocket.stomp.Subscribe;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.inspot.sharerlib.control.WifiServiceConnector;
import com.dorlenex.inspot.stub.server.StandInServer;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;
import com.dorlenex.veles.version.home.AddDeviceDto;
import com.dorlenex.veles.version.home.CloudDto;
import com.dorlenex.veles.version.home.CreateAccountDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPacket;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;
import com.dorlenex.veles.version.home.pdc.StatisticsOption;
import com.google.android.gms.common.AccountPicker;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network jobs without a screen, through the app's own classes against the server stand-in:
 * the Wi-Fi password service, the websocket service, sign-in, crash reports, the error paths and
 * the statistics cache.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * failNext(code) is called right before a request that the test expects to end with that HTTP
     * status.
     */
    private StandInServer server;
    private AppController app;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = AppController.getInstance();
    }

    @Test
    public void wifiPasswordReachesTheCallerThroughTheProviderAndAnUnknownNetworkGetsTheErrorCode() throws Exception {
        Account account = signIn("net-wifi@example.com");
        // The cloud's name and Wi-Fi password fetched here are the values the credential provider
        // must hand back below.
        DataJson<CloudDto> reply = call("cloud", cb -> app.getCloudRest().getCloud(account.getToken(), account.getCloud().getUid(), cb));
        CloudDto cloud = reply.getData();
        Intent bind = new Intent("com.dorlenex.inspot.main.ACTION_BIND").setPackage("com.dorlenex.inspot.main");
        // The service class is found by resolving the bind action, so the test follows whatever
        // service the manifest declares for it.
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // The binder is kept so it can be registered with the shadow for getAccess and also
        // wrapped in a Messenger for the hand-built request further down.
        IBinder binder = Robolectric.buildService(type, bind).create().get().onBind(bind);
        // Robolectric hands a bound connection the binder registered for the intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
        // Each Message is copied with Message.obtain because the original is recycled once its
        // handler returns.
        List<Message> replies = new ArrayList<>();
        Messenger caller = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));

        // getAccess binds through the intent registered above and asks by SSID only; the reply's
        // obj is a Bundle with the credentials under "credentials".
        new WifiServiceConnector(app).getAccess(new WifiCredentials(cloud.getName()), caller);
        TestSupport.waitFor("password", () -> !replies.isEmpty());
        Bundle bundle = (Bundle) replies.get(0).obj;
        WifiCredentials credentials = bundle.getParcelable("credentials");
        assertEquals(cloud.getName(), credentials.getSsid());
        assertEquals(cloud.getWifiPassword(), credentials.getPassword());
        assertEquals(WifiSecurity.WPA, credentials.getSecurity());

        // The connector only logs an error reply, so the code is read from the provider's Messenger.
        Bundle unknown = new Bundle();
        unknown.putParcelable("credentials", new WifiCredentials("not-ours"));
        // Message.obtain(null, what 1, arg1 77, arg2 0, bundle); the reply must carry what 2 with
        // the same 77 in arg1 and 1 in arg2.
        Message ask = Message.obtain(null, 1, 77, 0, unknown);
        ask.replyTo = caller;
        new Messenger(binder).send(ask);
        TestSupport.waitFor("error code", () -> replies.size() == 2);
        assertEquals(2, replies.get(1).what);
        assertEquals(77, replies.get(1).arg1);
        assertEquals(1, replies.get(1).arg2);
    }

    @Test
    public void websocketClientThatSubscribedGetsWhatAnotherStompClientSendsThere() throws Exception {
        signIn("net-ws@example.com");
        List<Message> received = new ArrayList<>();
        // "test" is both the customer tag given here under CSTMRKEY and the tag passed to
        // subscribe, and WS_MESSENGER is the Messenger that deliveries for it reach.
        Intent bind = new Intent(app, WebsocketService.class).putExtra("CSTMRKEY", "test")
                .putExtra("WS_MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m)))));
        ServiceController<WebsocketService> controller = Robolectric.buildService(WebsocketService.class, bind).create();
        // onBind returns a MyBinder whose getService exposes the IWebsocketService used for
        // subscribing and the connection check.
        IWebsocketService service = ((WebsocketService.MyBinder) controller.get().onBind(bind)).getService();
        // subscribe is only called after isConnected turns true, so the subscription goes out on
        // an open connection.
        TestSupport.waitFor("websocket", service::isConnected);
        service.subscribe(new Subscribe("sub-1", "/topic/cloud"), "test");

        // A second, plain client joins the same endpoint; replacing "http" with "ws" in the base
        // URL gives the websocket scheme (an https base would become wss).
        WebSocketClient sender = new WebSocketClient(URI.create(server.getBaseUrl().replace("http", "ws") + "/server/ws/android")) {
            public void onOpen(ServerHandshake handshake) {
                // A STOMP CONNECT frame: command line, headers, a blank line, then the NUL
                // terminator.
                send("CONNECT\naccept-version:1.2\nhost:127.0.0.1\n\n\0");
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        assertTrue(sender.connectBlocking());
        // A one-element array because the lambda below cannot assign a captured local.
        int[] polls = {0};
        // Sent again now and then until it arrives: the subscription may still be on its way.
        TestSupport.waitFor("message", () -> {
            // The counter only advances while nothing has arrived, so the frame is sent on polls
            // 0, 20, 40 and so on until the first delivery.
            if (received.isEmpty() && polls[0]++ % 20 == 0) {
                sender.send("SEND\ndestination:/topic/cloud\ncontent-type:text/plain\n\ncloud changed\0");
            }
            return !received.isEmpty();
        });
        sender.closeBlocking();
        // The service's Messenger delivery carries what 1 and the frame body as obj.
        assertEquals(1, received.get(0).what);
        assertEquals("cloud changed", received.get(0).obj);
        // Destroying the service lets it close its connection before the next test.
        controller.destroy();
    }

    @Test
    public void websocketServiceTakesASubscriptionAndADestroyRightAfterItStarts() {
        signIn("net-ws-early@example.com");
        // Twenty create/destroy rounds; odd rounds subscribe straight after create, before a
        // connection can exist. The test passes as long as none of this throws.
        for (int i = 0; i < 20; i++) {
            Intent bind = new Intent(app, WebsocketService.class).putExtra("CSTMRKEY", "test")
                    .putExtra("WS_MESSENGER", new Messenger(new Handler(Looper.getMainLooper())));
            ServiceController<WebsocketService> controller = Robolectric.buildService(WebsocketService.class, bind).create();
            if (i % 2 == 1) {
                ((WebsocketService.MyBinder) controller.get().onBind(bind)).getService().subscribe(new Subscribe("s" + i, "/topic/cloud"), "test");
            }
            controller.destroy();
        }
    }

    @Test
    public void websocketMessageSkipsATagWithoutAMessengerAndReachesTheNextOne() {
        List<Message> received = new ArrayList<>();
        // Used without the service. "gone" is registered first and never gets a Messenger, and the
        // delivery must still reach "test".
        DeliverySlave slave = new DeliverySlave();
        slave.addCustomerDestination("gone", "/topic/cloud");
        slave.addCustomerDestination("test", "/topic/cloud");
        slave.registerCustomer("test", new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m)))));
        slave.deliverMessage("/topic/cloud", "cloud changed");
        TestSupport.waitFor("message", () -> !received.isEmpty());
        assertEquals("cloud changed", received.get(0).obj);
    }

    @Test
    public void signInRegistersANewAccountLogsInAReturningOneAndRetriesAStaleTokenWithAFreshGoogleCode() {
        // setup() takes the activity through create, start and resume, so it can host the fragment
        // and start the picker.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Object> outcomes = new ArrayList<>();
        AuthenticationManager manager = authManager(activity, outcomes);

        // Without an email the manager starts the Google account picker; the name fed back through
        // onActivityResult supplies the account.
        manager.authenticate(new CreateAccountDto(null, "SK"));
        assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        manager.onActivityResult(AuthenticationManager.PICK_ACCOUNT_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "net-signin@example.com"));
        CreateAccountDto created = (CreateAccountDto) await(outcomes);
        assertEquals("net-signin@example.com", created.getEmail());
        assertNotNull(created.getCloudId());

        // With the email and the earlier token the returning user is logged in; the server issues
        // a new token for the same cloud.
        manager.authenticate(new CreateAccountDto(created.getEmail(), "SK", created.getToken()));
        CreateAccountDto returning = (CreateAccountDto) await(outcomes);
        assertEquals(created.getCloudId(), returning.getCloudId());
        assertNotEquals(created.getToken(), returning.getToken());

        // The first token is stale now.
        manager.authenticate(new CreateAccountDto(created.getEmail(), "SK", created.getToken()));
        CreateAccountDto retried = (CreateAccountDto) await(outcomes);
        assertEquals(created.getCloudId(), retried.getCloudId());
        assertNotEquals(returning.getToken(), retried.getToken());
    }

    @Test
    public void aFailedSignInRequestEndsTheFlowSoTheLockWorksAndTheNextTryRuns() {
        List<Object> outcomes = new ArrayList<>();
        AuthenticationManager manager = authManager(Robolectric.buildActivity(FragmentActivity.class).setup().get(), outcomes);
        // The failure must end the flow and switch isEnabledCheck back on, as the assertion below
        // checks.
        server.failNext(500);
        manager.authenticate(new CreateAccountDto("net-fail@example.com", "SK"));
        assertEquals(ErrorMessage.SUN_ERR_SERVER, await(outcomes));
        assertTrue(app.getPasscodeManager().isEnabledCheck());

        // This second authenticate must run and succeed, so the failed one did not leave the flow
        // counted as still running.
        manager.authenticate(new CreateAccountDto("net-fail@example.com", "SK"));
        assertEquals("net-fail@example.com", ((CreateAccountDto) await(outcomes)).getEmail());
    }

    /** An AuthenticationManager on a fragment of the activity; each outcome goes to the list. */
    private static AuthenticationManager authManager(FragmentActivity activity, List<Object> outcomes) {
        Fragment fragment = new Fragment();
        // commitNow adds the fragment synchronously, so it is attached before
        // AuthenticationManager starts activities through it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "auth").commitNow();
        // Each callback appends a distinct kind of value, so a test can tell a success DTO, an
        // ErrorMessage and the two strings apart.
        return new AuthenticationManager(new AuthenticationManager.AuthenticationFlowAware() {
            public void onAuthenticationSuccess(CreateAccountDto dto) {
                outcomes.add(dto);
            }

            public void onAuthenticationFailed(ErrorMessage error) {
                outcomes.add(error);
            }

            public void onGooglePlayServicesUnavailabilityException() {
                outcomes.add("play services");
            }

            public void onAccountPickerCanceled() {
                outcomes.add("canceled");
            }

            public void onActivityResult(int requestCode, int resultCode, Intent data) {
            }
        }, fragment);
    }

    @Test
    public void crashReportReachesTheServer() throws Exception {
        // ACRA keeps the first Application it is given for the whole JVM, and Robolectric makes one
        // per test, maybe before inspot.server was set: this test's AppController sets ACRA up again.
        Field initialised = ACRA.class.getDeclaredField("mApplication");
        initialised.setAccessible(true);
        initialised.set(null, null);
        app.onCreate();
        // Counting first means a report left by an earlier test cannot satisfy the wait.
        int before = server.getCrashReports().size();

        app.sendReportToVeles();
        // Android would run ACRA's sender service; Robolectric only records that it was started.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service intent is taken as ACRA's and run by hand, with flags 0 and
        // start id 1.
        Robolectric.buildService(SenderService.class, started.get(started.size() - 1)).create().startCommand(0, 1);
        TestSupport.waitFor("crash report", () -> server.getCrashReports().size() > before);
        // The stored report body must contain a JSON "REPORT_ID" key.
        assertTrue(server.getCrashReports().get(before).contains("\"REPORT_ID\""));
    }

    @Test
    public void serverErrorsReachErrorHandlerAndAnExpectedCodesBodyReachesOnResponse() {
        List<String> notices = new ArrayList<>();
        app.getErrorHandler().listenForNetworkErrors(new ErrorHandler.ErrorHandlerListener() {
            public void onNetworkTimeout() {
                notices.add("timeout");
            }

            public void onServiceUnavailable() {
                notices.add("503");
            }

            public void onNetworkSuccess() {
                notices.add("success");
            }

            public void onInternalServerError() {
                notices.add("500");
            }
        });
        Object reply = null;
        // Three 503 replies in a row must give exactly one "503" notice. The last reply is a
        // DataJson with SUN_ERR_SERVER, so the 503 body came to onResponse.
        for (int i = 0; i < 3; i++) {
            server.failNext(503);
            reply = call("503", cb -> app.getAccountRest().requestAccessToken(cb, "none"));
        }
        assertEquals(ErrorMessage.SUN_ERR_SERVER, ((DataJson<?>) reply).getError());
        assertEquals(Collections.singletonList("503"), notices);
        // The 500 replies instead come back as a VolleyError carrying the status, and add a single
        // "500" notice after the "503".
        for (int i = 0; i < 3; i++) {
            server.failNext(500);
            reply = call("500", cb -> app.getAccountRest().requestAccessToken(cb, "none"));
        }
        assertEquals(500, ((VolleyError) reply).networkResponse.statusCode);
        assertEquals(Arrays.asList("503", "500"), notices);
    }

    @Test
    public void deviceStatisticsAskedTwiceAreAnsweredFromTheCacheTheSecondTime() {
        Account account = signIn("net-stats@example.com");
        DataJson<String> device = call("device", cb -> app.getNetworkDeviceRest().createNetworkDevice(account.getToken(),
                new AddDeviceDto("STATS0000001", account.getCloud().getUid()), cb));
        long hour = 3_600_000L;
        // The current time rounded down to a whole hour, e.g. 10:37 becomes 10:00, so the
        // five-hour range is fixed for the test; six CPU values are expected for it below.
        long end = System.currentTimeMillis() / hour * hour;
        StatisticsOption option = new StatisticsOption(end - 5 * hour, end,
                Collections.singletonList(StatisticsDataType.CPU), device.getData(), account.getEmail());

        // A failed answer must not be cached: the identical request after it still goes to the
        // server and gets data.
        server.failNext(503);
        DataJson<StatisticsDataPacket> failed = call("stats error", cb -> app.getStatisticsRest().getStatistics(account.getToken(), option, cb));
        assertTrue(failed.hasError());
        DataJson<StatisticsDataPacket> first = call("stats", cb -> app.getStatisticsRest().getStatistics(account.getToken(), option, cb));
        assertEquals(6, first.getData().getDataForType(StatisticsDataType.CPU).size());

        List<DataJson<StatisticsDataPacket>> cached = new ArrayList<>();
        // A null return means no Request was built because the cache answered. The callback ran
        // synchronously, since cached is read at once without waiting.
        assertNull(app.getStatisticsRest().getStatistics(account.getToken(), option, callback(cached)));
        assertEquals(first.getData().getData(), cached.get(0).getData().getData());
    }

    /** Signs in through AccountRest with a Google code and stores the account as the active one. */
    private Account signIn(String email) {
        CreateAccountDto dto = new CreateAccountDto(email, "SK");
        // The code is built from the email, so each test account signs in with its own code.
        dto.setAuthCode("gauth:" + email);
        DataJson<CreateAccountDto> signed = call("sign-in", cb -> app.getAccountRest().googleAuthentication(dto, cb));
        // Only the token and cloud id are kept from the reply; the cloud's other fields are left
        // for later calls to fetch.
        Account account = new Account(email, signed.getData().getToken(), new Cloud(signed.getData().getCloudId()));
        app.getDataStore().saveAccount(account, true);
        return account;
    }

    /** Queues the request and returns what reached its callback: the reply, or the VolleyError. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> T call(String what, Function<VelesCallback, Request<?>> request) {
        List<Object> results = new ArrayList<>();
        // The caller's function builds the Request around the collecting callback; the test
        // instance itself is the queue tag.
        app.getRestController().addToRequestQueue(request.apply(callback(results)), this);
        TestSupport.waitFor(what, () -> !results.isEmpty());
        // Unchecked: the caller's T must match what arrived, a reply or a VolleyError, or a
        // ClassCastException follows where it is used.
        return (T) results.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> VelesCallback<T> callback(List<T> results) {
        return new VelesCallback<T>() {
            public void onResponse(T response) {
                results.add(response);
            }

            public void onErrorResponse(VolleyError error) {
                ((List<Object>) results).add(error);
            }
        };
    }

    private static Object await(List<Object> outcomes) {
        // Keeping the size before waiting returns only the next new outcome: with two already in
        // the list, it waits for a third and returns index 2.
        int count = outcomes.size();
        TestSupport.waitFor("sign-in", () -> outcomes.size() > count);
        return outcomes.get(count);
    }
}
