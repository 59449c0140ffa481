/*
 * Holds process-wide settings for the kit: shared constants for dialog text, the library name,
 * date formats and crash-report limits, plus one changeable tracking-server host. The host lives
 * on a single instance created when the class loads, so every caller of getInstance reads and
 * writes the same value. A static block sets the lexical date format to UTC once, at class load.
 */
package com.cj;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

class CJConfig {
    public static final int GOOGLE_PLAY_REQUEST_CODE = 8675309;

    public static final String APP_UNKNOWN = "1";

    public static final String USER_CANCELLED_DIALOG = "User cancelled the dialog";

    public static final String LIB_NAME = "CJEventKit";

    public static final String INSTALL_TIME = "Install time";

    public static final String CJ_WILL_KNOW_AAID = "CJ integration success";

    public static final String GOOGLE_UPGRADE_PENDING = "Google upgrade pending";

    /**
     * Also returned by CJDataHelperImpl.getInstallationTime when the app's own package info cannot
     * be found.
     */
    public static final Long NO_NETWORK_AT_INSTALL_TIME = -1L;

    public static final SimpleDateFormat CJLIB_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    static final SimpleDateFormat LEXICAL_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

    public static final String CRASH_REPORTS_PENDING = "CrashReportsPending";
    public static final int MAX_ERROR_REPORTS_TO_KEEP = 3;

    static{
        // Without this, the lexical format would print times in the device's default time zone.
        CJConfig.LEXICAL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * This is the default host until setCjMobileTrackServer replaces it, and the change is seen
     * through the shared instance.
     */
    private String CJ_MOBILE_TRACK_SERVER = "www.tracking-server.example";

    public void setCjMobileTrackServer(String cjTrackServer) {
        CJ_MOBILE_TRACK_SERVER = cjTrackServer;
    }

    public String getCjMobileTrackServer() {
        return CJ_MOBILE_TRACK_SERVER;
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CJConfig instance = new CJConfig();

    private CJConfig(){
    }

    public static CJConfig getInstance(){
        return instance;
    }
}
