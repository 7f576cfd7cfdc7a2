package com.dorlenex.inspot;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.rest.RestController;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.model.Cloud;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.CreateAccountDto;
import com.dorlenex.inspot.main.view.chart.ChartActivity;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.inspot.stub.server.StandInServer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in once and points the app at it; runs the main looper until a condition
 * holds, since Volley answers through it.
 */
public final class TestSupport {

    private static StandInServer server;

    private TestSupport() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty(RestController.SERVER_PROPERTY, server.getBaseUrl());
        return server;
    }

    /**
     * The host's part of a start: a SIM in a German network, the launcher intent, and, when the
     * app asks, the Google account picker answered with the given name (null: no picker expected).
     */
    public static IntroActivity launch(String accountName) {
        server();
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkCountryIso("de");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        if (accountName != null) {
            ShadowActivity shadow = shadowOf(intro);
            waitFor("the account picker", () -> shadow.peekNextStartedActivityForResult() != null);
            Intent picker = shadow.getNextStartedActivityForResult().intent;
            shadow.getNextStartedActivity();
            shadow.receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
        }
        return intro;
    }

    /** The host's part: the phone loses or regains its connection. */
    public static void setNetwork(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent nextStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        waitFor("a started activity", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Starts the chart of the intent; checks that it shows Traffic in and Traffic out, each with entries. */
    public static void assertShowsTraffic(Intent intent) {
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        LineChart lineChart = chart.findViewById(R.id.line_chart);
        waitFor("the chart", () -> lineChart.getData() != null);
        List<ILineDataSet> sets = lineChart.getData().getDataSets();
        assertEquals(Set.of("Traffic in", "Traffic out"), Set.of(sets.get(0).getLabel(), sets.get(1).getLabel()));
        assertFalse(sets.get(0).getEntries().isEmpty() || sets.get(1).getEntries().isEmpty());
    }

    /** Sends a request through the app's RestController; waits for the answer or the VolleyError. */
    @SuppressWarnings("unchecked")
    public static <T> T send(Function<VelesCallback<T>, Request<T>> build) {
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

    /** Signs the email in at the server stand-in and stores it as the active account. */
    public static Account signIn(String email) {
        CreateAccountDto dto = new CreateAccountDto(email, "de");
        dto.setAuthCode("code");
        CreateAccountDto signed = TestSupport.<DataJson<CreateAccountDto>>send(
                cb -> AppController.getInstance().getAccountRest().googleAuthentication(dto, cb)).getData();
        Account account = new Account(email, signed.getToken(), new Cloud(signed.getCloudId()));
        AppController.getInstance().getDataStore().saveAccount(account, true);
        return account;
    }

    /** Idles the main looper until the condition holds; fails after twenty seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
