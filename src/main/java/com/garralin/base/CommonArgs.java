package com.garralin.base;

/**
 * What the signed-in session holds; filled at sign-in and read by every module.
 */
public class CommonArgs {
    public static String USERID;
    public static String USERNAME;
    public static String PHONE;
    public static String REGIONNAME;
    /** The sign-in's token, sent with each call to the server. */
    public static String TOKEN;
    /** The server's address, read from the manifest's meta-data at start. */
    public static String BASEURL;
}
