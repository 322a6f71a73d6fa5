package com.garralin.landprotect_cq;

/**
 * The app's shared settings.
 */
public class Common {
    /** The signed-in user's cache folder, set by MainActivity. */
    public static String CACHEPATH;
    /** True once the app's modules are loaded, so that their services may start. */
    public static boolean isFristLoadPluginFinish;
    /** The region the app serves, the root of the region choice. */
    public static String AREACODE = "520100";
    /** WeChat's OAuth service, read from the manifest's meta-data WXBASEURL at start. */
    public static String WXBASEURL;

    /** The password an account is given when it is made for the user, to be changed at once. */
    private static final String INITIAL_PASSWORD = "123456";

    public static boolean isInitialPassword(String plainPwd) {
        return INITIAL_PASSWORD.equals(plainPwd);
    }
}
