/*
 * Follows the example activity's appStarted through the install report: the query it sends, the
 * keys stored in the "CJEventKit" preferences, and the server's answers of a thank-you page, "0",
 * "1" or no body. Further tests cover missing Play services: a dialog, a pending-upgrade time good
 * for two minutes, and a report without aaid on cancel or when the user is not asked. State passes
 * between calls only through preferences, the package manager and the network set up by KitTest.
 */
package com.cj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import example.ExampleActivity;

public class InstallReportTest extends KitTest {

    @Test
    public void startingTheExampleReportsTheInstall() throws Exception {
        installPlayServices();
        startExample();

        String report = nextReport();
        // The aaid the kit must send is the one the AdvertisingIdClient stub keeps in its own
        // preferences.
        String aaid = RuntimeEnvironment.getApplication()
                .getSharedPreferences("AdvertisingIdClient", Context.MODE_PRIVATE).getString("id", null);
        assertTrue(report, report.startsWith("GET /m/v?app=" + RuntimeEnvironment.getApplication().getPackageName() + "&"));
        assertTrue(report, report.contains("&aaid=" + aaid + "&"));
        assertTrue(report, report.contains("&sdk-version=1.0.1_dev_build&"));
        // The success flag is written after the answer arrives, off the test thread, so it is
        // awaited rather than read at once.
        assertTrue(await(() -> prefs().getBoolean("CJ integration success", false)));
    }

    @Test
    public void theInstallIsReportedOnce() throws Exception {
        installed();
        startExample();
        // The install record from installed() stops a second start from reporting again.
        assertNull(server.nextReport(500));
    }

    @Test
    public void withoutNetworkNothingIsSentButLaterEventsAreAllowed() throws Exception {
        installPlayServices();
        setOnline(false);
        Activity activity = startExample();
        // Offline, the flag is still written, as false, and no request goes out.
        assertTrue(await(() -> prefs().contains("CJ integration success")));
        assertFalse(prefs().getBoolean("CJ integration success", true));
        assertNull(server.nextReport(500));

        setOnline(true);
        // An appStarted run offline is enough for later events to be sent, unlike the test in
        // InAppEventTest where appStarted never ran.
        CJEventKit.reportInAppEvent(activity, new InAppEvent.Builder("purchase", "order-1").build());
        assertTrue(nextReport().contains("&event=purchase&"));
    }

    @Test
    public void theThankYouPageOpensInTheBrowser() throws Exception {
        // The server answers an app install report, one without an event parameter, with this URL,
        // which the kit opens as an ACTION_VIEW intent.
        startServer(RuntimeEnvironment.getApplication().getPackageName(), "https://thanks.example/installed");
        installPlayServices();
        Activity activity = startExample();

        assertTrue(nextReport().startsWith("GET /m/v?"));
        // The browser intent is started later on the main looper, so it is awaited.
        assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://thanks.example/installed", browser.getDataString());
    }

    @Test
    public void anAnswerWithoutBodyCountsAsSuccess() throws Exception {
        // An empty page makes the server answer 204 with no body; installed() still requires the
        // success flag to be true.
        startServer(RuntimeEnvironment.getApplication().getPackageName(), "");
        installed();
    }

    @Test
    public void anAppTheServerDoesNotKnowIsStoredAsNoSuccess() throws Exception {
        // The server knows only com.example.other, so it answers "1" to this app.
        startServer("com.example.other", null);
        installPlayServices();
        startExample();

        assertTrue(nextReport().startsWith("GET /m/v?"));
        assertTrue(await(() -> prefs().contains("Install time")));
        // The default of true makes the check fail if the flag was never stored.
        assertFalse(prefs().getBoolean("CJ integration success", true));
    }

    @Test
    public void missingPlayServicesAskTheUserAndReportWithoutAaidOnCancel() throws Exception {
        // Play services are not installed here, so the one-argument appStarted shows the error
        // dialog and stores the pending-upgrade time instead of reporting.
        ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        Dialog dialog = awaitDialog();
        assertTrue(prefs().contains("Google upgrade pending"));
        assertNull(server.nextReport(300));

        // activityDestroyed dismisses the dialog; back within two minutes, it is shown again
        first.destroy();
        assertFalse(dialog.isShowing());
        startExample();
        Dialog again = awaitDialog();
        // A second start within two minutes builds a new dialog rather than reusing the dismissed
        // one.
        assertNotSame(dialog, again);

        // Cancelling sends the report without aaid and stores that the user cancelled.
        again.cancel();
        String report = nextReport();
        assertTrue(report, report.startsWith("GET /m/v?"));
        assertFalse(report, report.contains("aaid"));
        assertTrue(prefs().getBoolean("User cancelled the dialog", false));
    }

    @Test
    public void aPendingUpgradeOlderThanTwoMinutesReportsWithoutPlayServices() throws Exception {
        // the stored time reads back to the same second
        Date withSeconds = new Date(1_700_000_000_000L);
        // The round trip shows the stored format keeps whole seconds, so the time written below
        // reads back close enough for the two-minute comparison.
        assertEquals(withSeconds, CJConfig.CJLIB_DATE_FORMAT.parse(CJConfig.CJLIB_DATE_FORMAT.format(withSeconds)));

        // 150000 ms is two and a half minutes ago, past the two-minute window; commit writes it
        // before startExample reads it.
        prefs().edit().putString("Google upgrade pending",
                CJConfig.CJLIB_DATE_FORMAT.format(new Date(System.currentTimeMillis() - 150_000))).commit();
        startExample();

        String report = nextReport();
        assertFalse(report, report.contains("aaid"));
        assertNull(ShadowDialog.getLatestDialog());
        // The expired pending time is removed, no dialog is shown, and the report goes out without
        // aaid.
        assertFalse(prefs().contains("Google upgrade pending"));
    }

    @Test
    public void notAskingTheUserReportsWithoutAaid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without Play services and told not to ask, the kit reports at once without aaid.
        CJEventKit.appStarted(activity, PlayServicesStrategy.DO_NOT_ASK_USER_TO_UPGRADE);

        String report = nextReport();
        assertFalse(report, report.contains("aaid"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static Dialog awaitDialog() throws InterruptedException {
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }
}
