/*
 * Unavailable Play services give an IOException in this stub, whereas the real library throws
 * GooglePlayServicesNotAvailableException, and the stub also accepts calls on the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient, which can't be had here. The device's
 * advertising id is a random UUID kept in this stand-in's own preferences from its first call on,
 * beside the limit-ad-tracking setting (false unless set there).
 */
public final class AdvertisingIdClient {
    private static final String PREFERENCES = "AdvertisingIdClient";
    private static final String ID = "id";
    private static final String LIMIT_AD_TRACKING = "limitAdTracking";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != 0) {
            throw new IOException("Google Play services are not available, status " + status);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!prefs.contains(ID)) {
            prefs.edit().putString(ID, UUID.randomUUID().toString()).commit();
        }
        return new Info(prefs.getString(ID, null), prefs.getBoolean(LIMIT_AD_TRACKING, false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
