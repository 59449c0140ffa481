/*
 * Declares the device, platform and Google Play services facts the kit reads, plus debug logging
 * and a way to turn an exception into an id. In CJDataHelperImpl, initGooglePlayServiceInformation
 * must succeed before getAdvertisingId or isLimitAdTrackingEnabled is called.
 */
package com.cj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.math.BigDecimal;
import java.util.Date;

interface CJDataHelper {
    void initGooglePlayServiceInformation(Context context);

    String getAdvertisingId();

    Boolean isLimitAdTrackingEnabled();

    String getHardware();

    String getOS();

    Date getDate();

    String getSdkVersion();

    Boolean isNetworkAvailable(Activity activity);

    int googlePlayServicesStatus(Activity activity);

    Long getInstallationTime(Context applicationContext);

    Dialog getGooglePlayErrorDialog(Activity activity, int status);

    String manufacturer();

    String product();

    String brand();

    String device();

    String display();

    BigDecimal screenSize(Activity activity);

    void logMessage(String tag, String message);

    /**
     * The implementation returns a numeric string built from the exception's message and its
     * com.cj stack frames.
     */
    String idFor(Exception e);
}
