/*
 * Turns an exception into a JSON crash report and either posts it to the tracking server in the
 * background or, when offline, parks it in shared preferences. reportException gathers id, stack
 * trace, SDK version, time and platform, then postErrorReport checks connectivity. Parked reports
 * share one string-set key: postErrorReport adds to it and uploadErrorsIfAny drains it while the
 * network stays up.
 */
package com.cj;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter {
    HttpClient httpClient = new DefaultHttpClient();
    CJDataHelper cjDataHelper = new CJDataHelperImpl();

    void reportException(Activity activity, Exception exception) {
        try {
            JSONObject jsonObject = new JSONObject();
            String id = cjDataHelper.idFor(exception);
            Log.d(CJConfig.LIB_NAME, "stack trace id is <" + id + ">");
            jsonObject.put("id", id);
            jsonObject.put("error", stackTraceString(exception));
            jsonObject.put("sdkVersion", cjDataHelper.getSdkVersion());
            jsonObject.put("errorTime", CJConfig.LEXICAL_DATE_FORMAT.format(cjDataHelper.getDate()));
            jsonObject.put("platform", buildPlatformString());
            postErrorReport(activity, jsonObject);
        } catch (IOException e) {

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins brand, OS, hardware and product in that fixed order with '|', so there are always four
     * fields and three separators, even when a field is empty.
     */
    private String buildPlatformString() {
        return cjDataHelper.brand() +
                "|" + cjDataHelper.getOS() +
                "|" + cjDataHelper.getHardware() +
                "|" + cjDataHelper.product();
    }

    private void postErrorReport(final Activity activity, final JSONObject jsonObject) throws IOException {
        if (cjDataHelper.isNetworkAvailable(activity)) {
            sendSingleReport(jsonObject.toString());
        } else {
            // Offline: keep a few reports for a later upload
            SharedPreferences prefs = activity.getSharedPreferences(CJConfig.LIB_NAME, Activity.MODE_PRIVATE);
            // The set that getStringSet returns must not be modified, so it is copied before a
            // report is added.
            Set<String> stringSet = new HashSet<String>(prefs.getStringSet(CJConfig.CRASH_REPORTS_PENDING, new HashSet<String>()));
            // Once the limit is reached, new offline reports are not stored and the kept ones
            // stay. Identical report strings collapse into one set entry.
            if (stringSet.size() < CJConfig.MAX_ERROR_REPORTS_TO_KEEP) {
                stringSet.add(jsonObject.toString());
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet(CJConfig.CRASH_REPORTS_PENDING, stringSet);
                editor.commit();
            }
        }
    }

    private void sendSingleReport(final String reportString) {
        // Runs the POST on a background thread, since Android forbids network calls on the main
        // thread, so the caller returns before the request finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpPost httpPost = new HttpPost("http://" + CJConfig.getInstance().getCjMobileTrackServer() + "/m/errorLog");
                    httpPost.setEntity(new StringEntity(reportString, "UTF-8"));
                    // The handler reads the answer, which frees the connection for the next report.
                    httpClient.execute(httpPost, new BasicResponseHandler());

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    private String stackTraceString(Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean autoflush = false;
        PrintWriter printWriter = new PrintWriter(baos, autoflush);
        e.printStackTrace(printWriter);
        // With autoflush off, closing is what flushes the trace into the buffer. Reading the
        // buffer before this could give a partial or empty string.
        printWriter.close();
        return new String(baos.toByteArray());
    }

    void uploadErrorsIfAny(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(CJConfig.LIB_NAME, Activity.MODE_PRIVATE);
        final Queue<String> strings = new LinkedList<String>(prefs.getStringSet(CJConfig.CRASH_REPORTS_PENDING, new HashSet<String>()));
        String m = strings.poll();
        // The report is polled before the connectivity check. If the network is down, the loop
        // ends and preferences, which still hold every entry, are left as they were.
        while (m != null && cjDataHelper.isNetworkAvailable(activity)) {
            sendSingleReport(m);
            // The rest of the queue is written back after each hand-off, so a report already
            // passed to a send is not picked up again by a later call.
            prefs.edit().putStringSet(CJConfig.CRASH_REPORTS_PENDING, new HashSet<String>(strings)).commit();
            m = strings.poll();
        }
    }
}
