package com.garralin.landprotect_cq.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * What an APK file says of itself.
 */
public class AppInfoUtil {
    /** The APK's versionName; "" when the file is missing or no APK. */
    public static String getVersionName(Context context, String apkFilePath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFilePath, 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }
}
