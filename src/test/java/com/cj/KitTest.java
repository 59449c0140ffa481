/*
 * Base of the kit tests under Robolectric: before each test CJConfig is pointed at localhost and a
 * fresh TrackingServer is started, and after it the server is drained briefly and stopped. Helpers
 * set up the device, with installPlayServices adding the package the GooglePlayServicesUtil stub
 * looks up and setOnline swapping the active network. The two waits idle the main looper between
 * polls, since kit work queued there must run before a report or preference appears, and both give
 * up after 250 rounds.
 */
package com.cj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleActivity;
import trackingserver.TrackingServer;

/**
 * Common setup: the stand-in tracking server on localhost, the kit pointed at it, and the
 * example activity that an app would write.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTest {
    /**
     * Replaced whenever a test calls startServer with another known app or thank-you page.
     */
    TrackingServer server;
    private NetworkInfo network;

    @Before
    public void startServer() throws Exception {
        // Has to be set before any kit call, since the kit sends its reports to this host.
        CJConfig.getInstance().setCjMobileTrackServer("localhost");
        startServer(RuntimeEnvironment.getApplication().getPackageName(), null);
    }

    void startServer(String knownApp, String thankYouPage) throws Exception {
        // The old server is stopped first so the new one can bind the same fixed ports.
        if (server != null) server.stop();
        server = new TrackingServer(knownApp, thankYouPage);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // lets the kit's background tasks of this test finish before the next test starts
        server.nextReport(300);
        server.stop();
    }

    void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        // The stub reads getApplicationInfo(...).enabled, and a new ApplicationInfo starts
        // enabled, so this package counts as available.
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is remembered on the first call, so going back online restores the
        // same NetworkInfo; null means no active network.
        if (network == null) network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    ExampleActivity startExample() {
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    /** The example started online with Play services, its install report taken. */
    Activity installed() throws Exception {
        installPlayServices();
        Activity activity = startExample();
        assertTrue(nextReport().startsWith("GET /m/v?"));
        assertTrue(await(() -> prefs().getBoolean("CJ integration success", false)));
        return activity;
    }

    SharedPreferences prefs() {
        // The kit's own preferences file, whose keys the tests read and seed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CJEventKit", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of a 20 ms sleep come to about five seconds, plus the time spent idling.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The next report the server gets within five seconds, while the main looper runs. */
    String nextReport() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each round idles the looper first, so callbacks that send reports get to run, then
            // polls for 20 ms.
            String report = server.nextReport(20);
            if (report != null) return report;
        }
        return null;
    }
}
