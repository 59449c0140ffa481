/*
 * Unlike the real class, this stub never reports an outdated version, and its error dialog offers
 * no upgrade and ignores requestCode.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil, which can't be had here. It answers
 * from the device: whether the package com.google.android.gms is installed and enabled.
 */
public final class GooglePlayServicesUtil {
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    static final int SUCCESS = 0;
    static final int SERVICE_MISSING = 1;
    static final int SERVICE_DISABLED = 3;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            boolean enabled = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0).enabled;
            return enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        String problem = status == SERVICE_DISABLED ? "disabled" : status == SERVICE_MISSING ? "missing" : "unavailable (status " + status + ")";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are " + problem + " on this device.")
                .setCancelable(true)
                .create();
    }
}
