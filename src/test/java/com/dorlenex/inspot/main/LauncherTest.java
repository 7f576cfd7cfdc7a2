package com.dorlenex.inspot.main;

import android.content.Intent;

import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.inspot.main.view.addinspot.AddInspotActivity;
import com.dorlenex.inspot.main.view.dashboard.DashboardActivity;
import com.dorlenex.inspot.main.view.intro.IntroActivity;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.home.AddDeviceDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The app started from its launcher intent against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void newAccountReachesTheAddAnInspotScreen() {
        IntroActivity intro = TestSupport.launch("launch-new@example.com");

        // nextStarted keeps idling the main looper until an intent appears, because the choice
        // waits on the server's answer.
        Intent next = TestSupport.nextStarted(intro);
        assertEquals(AddInspotActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("launch-new@example.com", AppController.getInstance().getDataStore().getActiveAccount().getEmail());
    }

    @Test
    public void returningAccountWithADeviceReachesTheDashboard() {
        IntroActivity first = TestSupport.launch("launch-back@example.com");
        // Waiting for the first start ensures sign-in is done and the account stored before it is
        // read.
        TestSupport.nextStarted(first);
        Account account = AppController.getInstance().getDataStore().getActiveAccount();
        // Registers serial ABCDEF123456 under the account's cloud. Any answer ends the wait, and
        // the body is not checked.
        TestSupport.<DataJson<String>>send(cb -> AppController.getInstance().getNetworkDeviceRest()
                .createNetworkDevice(account.getToken(), new AddDeviceDto("ABCDEF123456", account.getCloud().getUid()), cb));

        // A null name means no picker is answered: the account stored by the first launch is
        // reused.
        IntroActivity again = TestSupport.launch(null);
        Intent next = TestSupport.nextStarted(again);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }
}
