/*
 * Collects device and install facts for the kit from Android's Build fields, system services and
 * Google Play services. initGooglePlayServiceInformation fetches the advertising-id info once into
 * a field. getAdvertisingId and isLimitAdTrackingEnabled then read that field, so they depend on
 * that earlier call having succeeded. The class also writes debug log lines and reduces an
 * exception to a repeatable numeric id.
 */
package com.cj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

final class CJDataHelperImpl implements CJDataHelper {
    /**
     * This stays null until initGooglePlayServiceInformation succeeds, and both advertising
     * getters dereference it directly.
     */
    private AdvertisingIdClient.Info adInfo;

    public void initGooglePlayServiceInformation(Context applicationContext) {
        try{
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
        }catch(Exception e){
            // Any failure, checked or unchecked, is rethrown wrapped in CJLibRuntimeException, so
            // callers deal with one unchecked type.
            throw new CJLibRuntimeException(e);
        }
    }

    public String getAdvertisingId() {
        return adInfo.getId();
    }

    public Boolean isLimitAdTrackingEnabled() {
        return adInfo.isLimitAdTrackingEnabled();
    }

    public String getHardware() {
        // Spaces become underscores, so a model "Model X1" yields "Model_X1".
        return Build.MODEL.replace(' ', '_');
    }

    public String getOS() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    public Date getDate() {
        return new Date();
    }

    public String getSdkVersion() {
        // With the current BuildInfo values this yields "1.0.1_dev_build".
        return BuildInfo.SDK_VERSION + "_" + BuildInfo.BUILD_TAG;
    }

    public Boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which is treated as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public int googlePlayServicesStatus(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    }

    public Long getInstallationTime(Context applicationContext) {
        try {
            PackageManager pm = applicationContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(applicationContext.getPackageName(), 0);
            // firstInstallTime is in milliseconds since the epoch.
            return pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the -1 value is returned instead of a
            // time.
            return CJConfig.NO_NETWORK_AT_INSTALL_TIME;
        }
    }

    public Dialog getGooglePlayErrorDialog(Activity activity, int status) {
        // The request code is what the activity receives back when the dialog's resolution flow
        // returns a result.
        return GooglePlayServicesUtil.getErrorDialog(status, activity, CJConfig.GOOGLE_PLAY_REQUEST_CODE);
    }

    private BigDecimal getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by densityDpi give each side in inches, and the diagonal is the
        // hypotenuse. For example, 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, sqrt(5.0625+16)
        // is about 4.59, and rounding gives 4.6.
        double x = Math.pow((double) dm.widthPixels / dm.densityDpi, 2);
        double y = Math.pow((double) dm.heightPixels / dm.densityDpi, 2);
        double screenInches = Math.sqrt(x + y);
        // new BigDecimal(double) keeps the full binary fraction, and setScale then rounds it
        // half-up to one decimal place.
        BigDecimal bdSI = new BigDecimal(screenInches);

        return bdSI.setScale(1, BigDecimal.ROUND_HALF_UP);
    }

    public String brand() {
        return Build.BRAND;
    }

    public String device() {
        return Build.DEVICE;
    }

    public String display() {
        return Build.DISPLAY;
    }

    public String manufacturer() {
        return Build.MANUFACTURER;
    }

    public String product() {
        return Build.PRODUCT;
    }

    public BigDecimal screenSize(Activity activity) {
        return getScreenSize(activity);
    }

    public void logMessage(String tag, String message){
        Log.d(tag,message);
    }

    public String idFor(Exception exception){
        // The list holds the message and then class:method for each com.cj frame in stack order,
        // so the same failure path gives the same id.
        List idMaker = new ArrayList<String>();
        // A null message is added as a null element, which Arrays.hashCode counts as 0.
        idMaker.add(exception.getMessage());
        for( StackTraceElement ste: exception.getStackTrace() ){
            if(ste.getClassName().startsWith("com.cj")){
                idMaker.add( ste.getClassName()+":"+ste.getMethodName());
            }
        }
        
        // Adding Integer.MAX_VALUE in long arithmetic cannot overflow and maps the int hash onto
        // -1..4294967294. For example, a hash of -1 gives 2147483646.
        long base = Integer.MAX_VALUE;
        return "" + (base+Arrays.hashCode(idMaker.toArray()));
    }
}
