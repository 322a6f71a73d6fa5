package com.garralin.configtasklib.config;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;

import java.io.File;

/** Where the signed-in user's task databases lie. */
public class Common {
    /** The folder of lowertask.db and the task databases; empty before a user signs in. */
    public static String getConfigTaskDbPath() {
        if (CommonArgs.USERID == null) {
            return "";
        }
        return PathConstant.getUserPath() + File.separator + "configtask";
    }

    /** The folder of the upload copies; empty before a user signs in. */
    public static String getSubDbPath() {
        String path = getConfigTaskDbPath();
        return path.isEmpty() ? "" : path + File.separator + "sub";
    }
}
