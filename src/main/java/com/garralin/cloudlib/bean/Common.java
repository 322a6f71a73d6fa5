package com.garralin.cloudlib.bean;

import com.garralin.base.PathConstant;

import java.io.File;
import java.util.UUID;

public class Common {
    /**
     * From the manifest meta-data CLOUDKEY and APPSECRET (CloudManager.initContext).
     */
    public static String APPKEY;
    public static String APPSECRET;
    /**
     * The key of the query map's config layer.
     */
    public static String mapLoaduuid = UUID.randomUUID().toString();

    /**
     * The signed-in user's cloud database.
     */
    public static String getCloudDbPath() {
        return PathConstant.getUserPath() + File.separator + "cloud.db";
    }
}
