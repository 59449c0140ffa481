package com.cj;

/**
 * getSdkVersion joins these as "1.0.1" + "_" + "dev_build", giving "1.0.1_dev_build".
 */
class BuildInfo {

    /**
     * The version of CJEventKit.
     */
    public static final String SDK_VERSION = "1.0.1";

    /**
     * Tag appended to SDK_VERSION when reporting the SDK version.
     */
    public static final String BUILD_TAG = "dev_build";

}
