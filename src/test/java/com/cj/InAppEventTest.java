/*
 * Checks how the kit turns InAppEvents into GET /m/v queries on the local tracking server, when it
 * sends nothing, and how a caught exception becomes a POST /m/errorLog crash report. Most tests
 * start from installed(), which has already taken the install report, so the next report is the
 * event's own. The offline crash test shows reports kept in the kit's preferences, at most three,
 * and sent ahead of the install report by the next start.
 */
package com.cj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InAppEventTest extends KitTest {

    @Test
    public void aSaleIsReported() throws Exception {
        Activity activity = installed();
        // The expected amount=2.001 for 2.0005 shows a total written with three decimals and the
        // half rounded up, since rounding to even would give 2.000.
        CJEventKit.reportInAppEvent(activity, new InAppEvent.Builder("purchase", "order-7")
                .withSaleInfo(new BasicSaleInfo(new BigDecimal("2.0005")))
                .withDiscount(new BigDecimal("0.5"))
                .withCoupon("SAVE 10")
                .withCurrency("USD")
                .build());

        String report = nextReport();
        assertTrue(report, report.startsWith("GET /m/v?app=" + activity.getPackageName() + "&event=purchase&aaid="));
        // The space in the coupon arrives form-encoded as "+", and oid follows the sale fields.
        assertTrue(report, report.contains("&amount=2.001&discount=0.5&coupon=SAVE+10&currency=USD&oid=order-7&"));
    }

    @Test
    public void lineItemsAreNumberedAndUnsetValuesLeftOut() throws Exception {
        Activity activity = installed();
        CJEventKit.reportInAppEvent(activity, new InAppEvent.Builder("basket", "order-8")
                .withSaleInfo(new ItemizedSaleInfo(Arrays.asList(
                        new LineItem.Builder("sku-1").withQuantity(2).withPerItemAmount(new BigDecimal("5.00"))
                                .withDiscount(new BigDecimal("1")).build(),
                        new LineItem.Builder("sku-2").build())))
                .build());

        String report = nextReport();
        assertTrue(report, report.contains("&event=basket&aaid="));
        // Line items are numbered from 1, and amt1 keeps 5.00 as given rather than being written
        // with three decimals like the total.
        assertTrue(report, report.contains("&item1=sku-1&qty1=2&amt1=5.00&dcnt1=1&item2=sku-2&oid=order-8&"));
        // A value left unset is dropped as a whole parameter, never sent empty, so sku-2 yields
        // item2 alone.
        for (String unset : new String[] {"amount", "discount", "coupon", "currency", "qty2", "amt2", "dcnt2"}) {
            assertFalse(report, report.contains("&" + unset + "="));
        }
    }

    @Test
    public void eventsAreOnlyLoggedUntilInstalledOnlineWithPlayServices() throws Exception {
        InAppEvent event = new InAppEvent.Builder("purchase", "order-9").build();
        // A plain Activity never calls appStarted, so the kit has no install record yet.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        installPlayServices();
        CJEventKit.reportInAppEvent(activity, event);
        // A 300 ms wait that returns null is how these tests show that nothing was sent.
        assertNull(server.nextReport(300));

        activity = installed();
        setOnline(false);
        CJEventKit.reportInAppEvent(activity, event);
        assertNull(server.nextReport(300));

        setOnline(true);
        // With the package gone, GooglePlayServicesUtil.isGooglePlayServicesAvailable answers
        // SERVICE_MISSING.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        CJEventKit.reportInAppEvent(activity, event);
        assertNull(server.nextReport(300));
    }

    @Test
    public void aCaughtExceptionIsPostedAsACrashReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The null event fails inside the kit and is not thrown to the caller, because the test
        // goes on to the next line and finds the failure posted as a crash report.
        CJEventKit.reportInAppEvent(activity, null);

        String report = nextReport();
        assertTrue(report, report.startsWith("POST /m/errorLog {"));
        JSONObject json = new JSONObject(report.substring("POST /m/errorLog ".length()));
        assertTrue(json.getString("error"), json.getString("error").startsWith("java.lang.NullPointerException"));
        assertEquals("1.0.1_dev_build", json.getString("sdkVersion"));
        assertFalse(json.getString("id").isEmpty());
        assertTrue(json.getString("errorTime").endsWith(" UTC"));
        // Four fields joined by "|"; the pipe is escaped because split takes a regular expression.
        assertEquals(4, json.getString("platform").split("\\|").length);
    }

    @Test
    public void offlineCrashReportsAreKeptAndUploadedByTheNextStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setOnline(false);
        for (int i = 1; i <= 4; i++) {
            CJEventKit.injectError(activity, "failure " + i);
        }
        // Four failures while offline leave three pending reports; getStringSet with a null
        // default would throw here if the key were never written.
        assertEquals(3, prefs().getStringSet("CrashReportsPending", null).size());
        assertNull(server.nextReport(300));

        setOnline(true);
        installPlayServices();
        startExample();
        for (int i = 0; i < 3; i++) {
            assertTrue(nextReport().startsWith("POST /m/errorLog {"));
        }
        // The three crash reports arrive before the install report that startExample sends.
        assertTrue(nextReport().startsWith("GET /m/v?"));
        assertTrue(prefs().getStringSet("CrashReportsPending", null).isEmpty());
    }
}
