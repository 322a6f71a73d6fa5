package com.garralin.base;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files: one root, one folder under it per user.
 */
public class PathConstant {
    public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "garralin";

    public static String getUserPath() {
        return ROOT_PATH + File.separator + CommonArgs.USERID;
    }
}
