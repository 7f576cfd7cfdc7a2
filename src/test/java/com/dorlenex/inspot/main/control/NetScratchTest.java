package com.dorlenex.inspot.main.control;

import android.content.Intent;
import com.dorlenex.inspot.TestSupport;
import com.dorlenex.inspot.stub.server.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetScratchTest {
    @Test
    public void acra() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer s = TestSupport.server();
        AppController app = AppController.getInstance();
        app.sendReportToVeles();
        for (int i = 0; i < 50; i++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("STARTED " + started + " extras " + (started != null ? started.getExtras() : null));
        if (started != null) {
            Robolectric.buildService(org.acra.sender.SenderService.class, started).create().startCommand(0, 1);
            TestSupport.waitFor("report", () -> !s.getCrashReports().isEmpty());
            System.out.println("REPORTS " + s.getCrashReports().get(0).substring(0, 300));
        }
    }
}
