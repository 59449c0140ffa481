/*
 * Calls the one-argument appStarted from onCreate and activityDestroyed from onDestroy before
 * super, so the kit can dismiss a dialog shown over this activity.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.cj.CJEventKit;

/**
 * The example: an app's activity that uses the kit through its public calls only.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CJEventKit.appStarted(this);
    }

    @Override
    protected void onDestroy() {
        CJEventKit.activityDestroyed(this);
        super.onDestroy();
    }
}
