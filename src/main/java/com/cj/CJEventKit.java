/*
 * Reports an app install and later in-app events to a tracking server as HTTPS GET requests,
 * reached through static entry points that share one lazily created instance. For an install,
 * appStarted runs a background task that reads the library's SharedPreferences, checks the network
 * and the Play services status, and then does one of three things: sends the report with the
 * advertising id, sends it without the id, or shows a Play services dialog and retries after the
 * user acts on it. Presence of the CJ_WILL_KNOW_AAID key records that the install was handled.
 * In-app events are sent only after that key exists. Exceptions from the entry points go to the
 * crash reporter instead of reaching the app.
 */
package com.cj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CJEventKit {

	/**
	 * Preference key written together with CJ_WILL_KNOW_AAID=false whenever the install report
	 * must go without the advertising id; the sending task checks only whether the key is present,
	 * not its value.
	 */
	private String FLAG_CANNOT_USE_GOOGLE_PLAY_SERVICES = "FLAG_CANNOT_USE_GOOGLE_PLAY_SERVICES"; 
	
	// Google Play Services status codes the user can fix by installing, updating or enabling the services
	private static final Set<Integer> CORRECTABLE_GOOGLE_STATUS_ERRORS = new HashSet<Integer>(Arrays.asList(3, 1, 2));
	/**
	 * Created on first use by getInstance; every static entry point works on this one instance and
	 * its fields.
	 */
	private static CJEventKit cjEventKit = null;

	/**
	 * Holds the activity from the latest install report; the background task and the dialog
	 * callbacks read this field rather than their own parameter.
	 */
	private Activity currentActivity;
	/**
	 * Every device, network, Play services and logging query goes through this helper;
	 * setCjDataHelper replaces it.
	 */
	private CJDataHelper cjDataHelper = new CJDataHelperImpl(); 
	/**
	 * The Play services dialog last shown, kept so that wipeDialogs can dismiss it when an
	 * activity is destroyed.
	 */
	private Dialog currentDialog;
	private CrashReporter crashReporter = new CrashReporter();

	public static void appStarted(Activity activity){
		appStarted(activity, PlayServicesStrategy.ASK_USER_TO_UPGRADE_IF_NEEDED);
	}
	
	/**
	 * The strategy decides whether a correctable Play services problem is shown to the user as a
	 * dialog or the install is reported without the advertising id.
	 */
	public static void appStarted(Activity activity, PlayServicesStrategy whatToDoWhenPlayServicesAreUnavailable) {
		getInstance().doReportInstallToCj(activity, whatToDoWhenPlayServicesAreUnavailable);
	}

	CJEventKit() {
	}

	static CJEventKit getInstance() {
		if (cjEventKit == null) {
			cjEventKit = new CJEventKit();
		}
		return cjEventKit;
	}

	public static void activityDestroyed(Activity activity) {
		getInstance().doActivityDestroyed(activity);
	}

	void doActivityDestroyed(Activity activity) {
		try {
			logMessage("activity being destroyed");
			wipeDialogs(activity);
		} catch (Exception e) {
			// eat all exceptions
			crashReporter.reportException(activity, e);
		}
	}

	public static void reportInAppEvent(Activity activity, InAppEvent event) {
		getInstance().doReportInAppEvent(activity, event);
	}

	/**
	 * Dismisses the stored dialog only while it is showing; the reference itself is kept.
	 */
	void wipeDialogs(Activity activity) {
		if (currentDialog != null) {
			if (currentDialog.isShowing()) {
				currentDialog.dismiss();
			}
		}
	}

	/**
	 * The dialog's cancel handler calls this overload to retry with the default strategy; it also
	 * uploads queued errors through the two-argument overload.
	 */
	void doReportInstallToCj(Activity activity) {
		try {
			doReportInstallToCj(activity, PlayServicesStrategy.ASK_USER_TO_UPGRADE_IF_NEEDED);
		} catch (Exception e) {
			// eat all exceptions
			crashReporter.reportException(activity, e);
		}
	}

	
	void doReportInstallToCj(Activity activity, PlayServicesStrategy fixOrNot) {
		
		// Queued crash reports are uploaded at the start of every install-report attempt,
		// including retries after a dialog is cancelled.
		crashReporter.uploadErrorsIfAny(activity);
		try {
			realDoReportInstallToCj(activity, fixOrNot);
		} catch (Exception e) {
			// eat all exceptions
			crashReporter.reportException(activity, e);
		}
	}
	
	
	

	private void realDoReportInstallToCj(Activity activity, PlayServicesStrategy fixOrNot) {
		currentActivity = activity;
		// Preference access, the network check and the Play services query run off the UI thread;
		// only the dialog is posted back to the UI thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				/**
				 * possibilities: 1. this is the first run for this app.
				 * report as normal. 2. we've run already. we assume we have
				 * successfully reported. abort. 3. we previously told the user
				 * we needed to fix something, usually because google play
				 * services is too old. 4. google play services cannot be used.
				 * report without it.
				 */

				debug("enter doReportInstallToCj(...)");
				logMessage("appStarted()");

				final SharedPreferences sharedPref = currentActivity.getSharedPreferences(CJConfig.LIB_NAME, Context.MODE_PRIVATE);

				// The key counts whether it holds true or false, so once any path below writes it,
				// every later appStarted stops here.
				if (alreadyTriedToReport(sharedPref)) {
					// possibility 2
					debug("CJ relationship issue is settled");
					return null;
				}

				// Without a network the key is written as false and nothing is sent, so the
				// install is marked handled and later launches do not try again.
				if (!cjDataHelper.isNetworkAvailable(currentActivity)) {
					cjDataHelper.logMessage(CJConfig.LIB_NAME, "Network is unavailable on first call.  we'll just not send aaid");
					// this is the first run and
					// we don't have network availability
					// we just don't send in an aaid
					sharedPref.edit().putBoolean(CJConfig.CJ_WILL_KNOW_AAID,false).commit();
					clearGoogleUpgradePending(sharedPref);
					return null;
				}

				// A status of 0 means fully available; codes in CORRECTABLE_GOOGLE_STATUS_ERRORS
				// may lead to a dialog; any other code is reported without the advertising id.
				int googlePlayServicesStatusCode = cjDataHelper.googlePlayServicesStatus(currentActivity);


				if (0 == googlePlayServicesStatusCode) {

					// first call.  all systems go.
					debug("First call, all systems go.  Send in aaid.");
					clearGoogleUpgradePending(sharedPref);
					getAndSendDataAsynchronously(currentActivity, sharedPref);

				} else if (CORRECTABLE_GOOGLE_STATUS_ERRORS.contains(googlePlayServicesStatusCode)) {

					// Only the ASK strategy can show a dialog; the other strategy reports without
					// Play services straight away.
					if(fixOrNot.equals(PlayServicesStrategy.ASK_USER_TO_UPGRADE_IF_NEEDED)) {
						Boolean isUpgradeRecommended = false;

						// Time the dialog was last offered; null when it was never offered, was
						// cleared, or cannot be parsed.
						Date upgradePendingDate = googleUpgradePending(sharedPref);
						// After the user has cancelled the dialog once, it is not offered again,
						// and the report then goes out without the advertising id.
						if (sharedPref.contains(CJConfig.USER_CANCELLED_DIALOG)) {
							isUpgradeRecommended = false;
						} else {
							if (upgradePendingDate == null) {
								isUpgradeRecommended = true;
							} else {
								
								// Elapsed milliseconds converted to minutes. For example, a mark
								// stored 90 seconds ago gives 1.5, which is under 2, so the dialog
								// is shown again; after 3 minutes the value is 3.0, the mark is
								// cleared and the install is sent without the id.
								double minutes = (cjDataHelper.getDate().getTime() - upgradePendingDate.getTime()) / 1000d / 60d;
								debug("elapsed time is " + minutes + " minutes");
								if (minutes < 2d) {
									debug("recovering the dialog");
									isUpgradeRecommended = true;
								} else {
									debug("it's been too long.");
									clearGoogleUpgradePending(sharedPref);
								}
							}

						}

						
						if (isUpgradeRecommended) {
							// The mark is stored before showing the dialog, so an appStarted call
							// within two minutes shows it again. No CJ_WILL_KNOW_AAID is written
							// on this path, so the next appStarted goes through all of these
							// checks again.
							reportGoogleUpgradePending(sharedPref);
							debug("asking user to fix problem");
							// The dialog is built and shown on the UI thread because this code
							// runs on the AsyncTask's worker thread.
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Dialog dialog = cjDataHelper.getGooglePlayErrorDialog(currentActivity, googlePlayServicesStatusCode);
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											debug("user has cancelled the dialog.  try to report again.");
											// Stored before the retry, so the retry finds
											// USER_CANCELLED_DIALOG, skips the dialog and reports
											// without the advertising id.
											sharedPref.edit().putBoolean(CJConfig.USER_CANCELLED_DIALOG, true).commit();
											doReportInstallToCj(currentActivity);
											return;
										}
									});
									dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface dialog) {
											debug("user has dismissed the dialog.  either taking an action or cancelled.");
											debug("if cancelled, then the cancel handler will take care of it.  if the user is taking an action, when the activity resumes we'll be called again.");
										}
									});

									currentDialog = dialog;
									dialog.show();
								}
							});
						} else {
							// The flag is committed before the sending task starts, so that task
							// skips the advertising id lookup.
							sharedPref.edit().putBoolean(CJConfig.CJ_WILL_KNOW_AAID,false).putBoolean(FLAG_CANNOT_USE_GOOGLE_PLAY_SERVICES, true).commit();
							getAndSendDataAsynchronously(currentActivity, sharedPref);
						}
					} else {
						// recommendation was not to ask the user to upgrade
						sharedPref.edit().putBoolean(CJConfig.CJ_WILL_KNOW_AAID,false).putBoolean(FLAG_CANNOT_USE_GOOGLE_PLAY_SERVICES, true).commit();
						getAndSendDataAsynchronously(currentActivity, sharedPref);

					}
				} else {
					// device is not correctable. 
					sharedPref.edit().putBoolean(CJConfig.CJ_WILL_KNOW_AAID, false).putBoolean(FLAG_CANNOT_USE_GOOGLE_PLAY_SERVICES, true).commit();
					getAndSendDataAsynchronously(currentActivity, sharedPref);
				}
				return null;
			}
		}.execute();

	}

	

	/**
	 * Double-brace initialization creates an anonymous HashMap subclass; concatenating an empty
	 * string turns whatever screenSize returns into text.
	 */
	private static Map<String, String> toExtraDataActivityMap(
			final Activity activity, final CJDataHelper cjDataHelper) {
		return new HashMap<String, String>() {{
			put("MANUFACTURER" , cjDataHelper.manufacturer());
			put("PRODUCT"      , cjDataHelper.product());
			put("BRAND"        , cjDataHelper.brand());
			put("DEVICE"       , cjDataHelper.device());
			put("DISPLAY"      , cjDataHelper.display());
			put("ScreenSize", cjDataHelper.screenSize(activity) + "");
		}};		
	}
	
	/**
	 * The event is logged every time but sent only when shouldReportInAppEventToCJ allows it; the
	 * data is built and sent on a background task.
	 */
	void doReportInAppEvent(Activity activity, InAppEvent event) {
		try {
			displayInAppEventRequest(activity, event);

			Boolean isReportable = shouldReportInAppEventToCJ(activity);
			if(!isReportable) return;

			new AsyncTask<Context, Void, Void>() {

				protected Void doInBackground(
						Context... backgroundListOfParameters) {
					CJTrackInfo info = getCjTrackInfo(activity, event);

					// If Play services initialization throws CJLibRuntimeException, sendToCj is
					// skipped, so the event is dropped rather than sent without an id.
					try {
						cjDataHelper.initGooglePlayServiceInformation(activity);
						info.aaid = cjDataHelper.getAdvertisingId();
						info.isLimitAdTrackingEnabled = cjDataHelper
								.isLimitAdTrackingEnabled();
						sendToCj(info);
					} catch (CJLibRuntimeException e) {
						// reporting this event is "best effort"
						debug("something unexpected.  cannot initialize google play services");
					}
					return null;
				}

			}.execute();
		} catch (Exception e) {
			// eat all exceptions
			crashReporter.reportException(activity, e);
		}
	}

	private void logMessage(String s) {
		cjDataHelper.logMessage(CJConfig.LIB_NAME, s);
	}

	/**
	 * Used only for log output, so null values show as blanks.
	 */
	private String nullFormatter(Object a) {
		String out;
		if (a == null) {
			out = "";
		} else {
			out = a.toString();
		}
		return out;
	}

	
	private void displayInAppEventRequest(Activity activity, InAppEvent event) {
		logMessage("---IN APP EVENT CAPTURED---");

		logMessage("    event discriminator: " + event.eventDiscriminator

		);
		logMessage("               currency: " + nullFormatter(event.currency));
		logMessage("                orderId: " + event.orderId);
		logMessage("               discount: " + nullFormatter(event.discount));
		logMessage("                 coupon: " + nullFormatter(event.coupon));

		// When details is non-null, the per-item values are logged instead of the total.
		List<LineItem> items = event.details;
		if (items == null) {
			logMessage("                  total: "+ nullFormatter(event.total));
		} else {
			for (int n = 0; n < items.size(); n++) {
				LineItem item = items.get(n);
				// Numbering starts at 1, matching item1, qty1 and so on in CJTrackInfo's query
				// string.
				int x = n + 1;
				logMessage("            sku (item" + x + "): " + item.sku);
				logMessage("       quantity (item" + x + "): "
						+ nullFormatter(item.quantity));
				logMessage("         amount (item" + x + "): "
						+ nullFormatter(item.amount));
				logMessage("       discount (item" + x + "): "
						+ nullFormatter(item.discount));
			}
		}
	}

	/**
	 * Fills the same base fields as the install report plus the event's order data; the caller
	 * adds the advertising id and the ad-tracking flag.
	 */
	private CJTrackInfo getCjTrackInfo(Activity activity, InAppEvent event) {
		CJTrackInfo trackInfo = new CJTrackInfo();
		
		trackInfo.installTimeMillis = cjDataHelper.getInstallationTime(activity);
		trackInfo.bundleId = activity.getPackageName();
		trackInfo.lang = Locale.getDefault().getLanguage();
		trackInfo.sdkVersion = cjDataHelper.getSdkVersion();

		trackInfo.eventDiscriminator = event.eventDiscriminator;

		trackInfo.amount = event.total;
		trackInfo.lineItems = event.details;
		trackInfo.discount = event.discount;
		trackInfo.coupon = event.coupon;
		trackInfo.currency = event.currency;
		trackInfo.orderId = event.orderId;
		
		trackInfo.hw = cjDataHelper.getHardware();
		trackInfo.os = cjDataHelper.getOS();
		
		trackInfo.extraDeviceInfo = toExtraDataActivityMap(activity, cjDataHelper);
		
		return trackInfo;
	}

	/**
	 * Three gates, in order: an install report was attempted (the key exists, with any value), the
	 * network is up, and the Play services status is 0. An app that never called appStarted gets
	 * false even with full connectivity.
	 */
	Boolean shouldReportInAppEventToCJ(Activity activity) {
		final SharedPreferences sharedPref = activity.getSharedPreferences(CJConfig.LIB_NAME, Context.MODE_PRIVATE);
		
		boolean hasReported = sharedPref.contains(CJConfig.CJ_WILL_KNOW_AAID);
		if (!hasReported) {
			// appStarted() was never called
			// we need to not send this
			return false;
		}
		
		// ensure connectivity
	    if(!cjDataHelper.isNetworkAvailable(activity)){
	        cjDataHelper.logMessage(CJConfig.LIB_NAME,  "Network unavailable.  Message not sent.");
	        return false;
	    }

	    // ensure google play services working
	    int googlePlayServicesStatusCode = cjDataHelper.googlePlayServicesStatus(activity);
	    if(googlePlayServicesStatusCode != 0){
	        cjDataHelper.logMessage(CJConfig.LIB_NAME,  "Google play services unavailable.  Message not sent.");
	        return false;
	    }

	    return true;
	}
	
	private void debug(String s) {
	}

	/**
	 * Builds the install info in the background, sends it, and stores the send result and the
	 * install time. Back on the UI thread, it then opens any URL the server returned.
	 */
	private void getAndSendDataAsynchronously(final Activity activity, final SharedPreferences sharedPref) {
		debug("entering the getAndSendDataAsynchronously(...)");
		new AsyncTask<Context, Void, CJTrackInfo>() {

			protected CJTrackInfo doInBackground(Context... backgroundListOfParameters) {
				debug("async task started");
				CJTrackInfo info = new CJTrackInfo();
				info.installTimeMillis = cjDataHelper.getInstallationTime(activity);
				info.bundleId = activity.getPackageName();
				info.lang = Locale.getDefault().getLanguage();
				info.sdkVersion = cjDataHelper.getSdkVersion();
				if (sharedPref.contains(FLAG_CANNOT_USE_GOOGLE_PLAY_SERVICES)) {
					// skip google play services info
					debug("skipping google play info");
				} else {
					debug("accessing google play info");
					try {
						cjDataHelper.initGooglePlayServiceInformation(activity);
						info.aaid = cjDataHelper.getAdvertisingId();
						info.isLimitAdTrackingEnabled = cjDataHelper.isLimitAdTrackingEnabled();
					} catch (CJLibRuntimeException e) {
						// no aaid will be sent for this install
						debug("initializing google play failed!  registering this install as untrackable");
						// The send result written after the request replaces this value.
						sharedPref.edit().putBoolean(CJConfig.CJ_WILL_KNOW_AAID, false).commit();
					}
				}
				info.hw = cjDataHelper.getHardware();
				info.os = cjDataHelper.getOS();
				
				info.extraDeviceInfo = toExtraDataActivityMap(activity, cjDataHelper);
				
				Boolean success = sendToCj(info);
				
				// Either value marks the install as handled, so after a failed send
				// alreadyTriedToReport still stops later attempts.
				sharedPref.edit().putBoolean(CJConfig.CJ_WILL_KNOW_AAID,success).commit();

				recordReportComplete(sharedPref, info.installTimeMillis);
				
				return info;
			}

			@Override
			protected void onPostExecute(CJTrackInfo cjTrackInfo) {
				// sendToCj sets this only when the response body starts with "http".
				if(cjTrackInfo.cjThankYouHandlerTarget != null) {
					final Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(cjTrackInfo.cjThankYouHandlerTarget));
					Log.d(CJConfig.LIB_NAME, "About to request browser open");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.startActivity(browserIntent);
						}
					});
					Log.d(CJConfig.LIB_NAME, "Returned from browser open");
				}
			}
		}.execute();
	}

	private void recordReportComplete(SharedPreferences sharedPref,
			Long installTime) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(CJConfig.INSTALL_TIME, installTime);
		editor.commit();
		
		// commit() persists the data before returning

		debug("recorded that we reported.  install time is " + installTime);
	}

	/**
	 * Any stored value, true or false, counts as an attempt.
	 */
	private boolean alreadyTriedToReport(SharedPreferences sharedPrefs) {
		return sharedPrefs.contains(CJConfig.CJ_WILL_KNOW_AAID);
	}
	
	/**
	 * Stores the current time formatted with CJLIB_DATE_FORMAT; googleUpgradePending parses it
	 * back with the same format.
	 */
	private void reportGoogleUpgradePending(SharedPreferences sharedPrefs) {
		sharedPrefs.edit().putString(
				CJConfig.GOOGLE_UPGRADE_PENDING,
				CJConfig.CJLIB_DATE_FORMAT.format(cjDataHelper.getDate()))
				.commit();
	}

	private void clearGoogleUpgradePending(SharedPreferences sharedPrefs) {
		sharedPrefs.edit()
				.remove(CJConfig.GOOGLE_UPGRADE_PENDING)
				.commit();
	}

	/**
	 * A missing key reads as "" and returns null. An unparseable value also returns null, which
	 * the caller treats as a dialog never shown, so the dialog is offered.
	 */
	private Date googleUpgradePending(SharedPreferences sharedPrefs) {
		String dateString = sharedPrefs.getString(
				CJConfig.GOOGLE_UPGRADE_PENDING, "");
		if (!dateString.isEmpty()) {
			Date date = null;
			try {
				date = CJConfig.CJLIB_DATE_FORMAT.parse(dateString);
			} catch (ParseException e) {
				// intentionally ignore
				// user will get a new dialog
			}
			return date;
		}
		return null;
	}

	/**
	 * Replaces the helper on the shared instance, so the change affects every later call.
	 */
	void setCjDataHelper(CJDataHelper cjDataHelper) {
		this.cjDataHelper = cjDataHelper;
	}
	
	/**
	 * Shared by install and event reports; setHttpClient replaces it.
	 */
	private HttpClient client = new DefaultHttpClient();
	
	void setHttpClient(HttpClient c) {
		client = c;
	}

	/**
	 * sends the track information off to CJ
	 * 
	 * @return false if a 1 is returned or the request fails, true otherwise
	 */
	private boolean sendToCj(CJTrackInfo info) {
		// Compact mode omits null optional fields from the query.
		String url = getUrlString(info, true);

		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Accept-Language", info.lang);
	
		HttpResponse response = null;
		Integer httpStatus = null;
		
		try {
			response = client.execute(httpGet);
			httpStatus = response.getStatusLine().getStatusCode();
			// Reading the whole entity consumes it, which lets the client reuse the connection. An
			// answer without a body, such as 204 No Content, reads as an empty body.
			String result = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			cjDataHelper.logMessage(CJConfig.LIB_NAME, "got as a result: " + result);
			// A body starting with "http" is kept as the URL to open; a body equal to APP_UNKNOWN
			// returns false. Any other body returns true whatever httpStatus is, because the
			// status is only logged.
			if(result.startsWith("http")) {
				info.cjThankYouHandlerTarget = result;
			} else if(CJConfig.APP_UNKNOWN.equals(result)) {
				
				return false;
			}
		} catch (IOException e) {
			// A failed request returns false, which the install flow stores under
			// CJ_WILL_KNOW_AAID.
			cjDataHelper.logMessage(CJConfig.LIB_NAME, "sendToCj: something bad: " + e.getMessage());
			return false;
		}

		cjDataHelper.logMessage(CJConfig.LIB_NAME, "status is " + httpStatus);		
		
		return true;
	}


	private String getUrlString(CJTrackInfo info, Boolean compactMode) {
		// The host comes from CJConfig, and the query string begins with "?app=".
		return "https://" + CJConfig.getInstance().getCjMobileTrackServer() + "/m/v" + info.getCjQueryString(compactMode);
	}



    void setCrashReporter(CrashReporter crashReporter) {
        this.crashReporter = crashReporter;
    }

    /**
     * Sends a made-up exception carrying the given message through the crash reporter of the
     * shared instance.
     */
    static void injectError(Activity activity, String message) {
         getInstance().crashReporter.reportException(activity, new Exception(message));
    }


}
