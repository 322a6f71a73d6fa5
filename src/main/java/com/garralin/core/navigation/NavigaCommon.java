/*
 * Holds the shared navigation constants: plugin category keys, their display names and apk file
 * names, and the package and fully qualified class names that ARouterManager sets on explicit
 * intents. getPluginName and getPluginApkName map a category key to text by switching on these
 * keys. PLUGIN_PATH and pluginLoaded are the only mutable statics, and both are shared across the
 * whole process.
 */
package com.garralin.core.navigation;

import android.os.Environment;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * PLUGIN_PATH above is computed once, when this class first loads, from the external storage root
 * and the "landprotect_cq" folder.
 */
public class NavigaCommon {

    /* 相关常量*/
    public static String PLUGIN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "landprotect_cq";
    /**
     * These keys work as switch labels below because they are compile-time constant strings.
     */
    public static final String PLUGIN_CONFIG = "config";
    public static final String PLUGIN_CLOUD = "cloud";
    public static final String PLUGIN_CONTACTS = "contacts";
    public static final String PLUGIN_TASK = "task";
    public static final String PLUGIN_REPORT = "report";
    public static final String PLUGIN_WORK = "work";

    /**
     * Unlike the other keys this one is upper case, and neither lookup below has a case for it or
     * for PLUGIN_TASK, so both return "" for them.
     */
    public static final String PLUGIN_NEWS = "NEWS";

    public static final String PLUGIN_SEARCH = "cloud_search";

    /**
     * Process-wide Hashtable, so it rejects null keys and values.
     */
    public static Map<String, Boolean> pluginLoaded = new Hashtable<String, Boolean>();

    /**
     * Returns "" for a null category as well as for any unmatched key, so callers cannot tell the
     * two apart. The null check is needed because switching on a null String throws
     * NullPointerException.
     */
    public static final String getPluginName(String category) {
        if (category == null) return "";
        switch (category) {
            case NavigaCommon.PLUGIN_CLOUD:
                return "云查询";
            case NavigaCommon.PLUGIN_CONFIG:
                return "巡查";
            case NavigaCommon.PLUGIN_CONTACTS:
                return "工作圈";
            case NavigaCommon.PLUGIN_REPORT:
                return "举报";

            case NavigaCommon.PLUGIN_WORK:
                return "办事";
            case NavigaCommon.PLUGIN_SEARCH:
                return "查询";
            default:
                return "";
        }
    }

    /**
     * Same key set and null handling as getPluginName. For example, PLUGIN_CLOUD ("cloud") gives
     * "Cloud.apk", and "task" gives "".
     */
    public static final String getPluginApkName(String category) {
        if (category == null) return "";
        switch (category) {
            case NavigaCommon.PLUGIN_CLOUD:
                return "Cloud.apk";
            case NavigaCommon.PLUGIN_CONFIG:
                return "Config.apk";
            case NavigaCommon.PLUGIN_CONTACTS:
                return "Contacts.apk";
            case NavigaCommon.PLUGIN_REPORT:
                return "Report.apk";

            case NavigaCommon.PLUGIN_WORK:
                return "Work.apk";
            case NavigaCommon.PLUGIN_SEARCH:
                return "Search.apk";
            default:
                return "";
        }
    }

    /* plugin 包名*/
    public static final String NEWS_PACKAGE = "com.garralin.news";

    /**
     * All four package constants share one value, so every explicit intent built from them targets
     * a single installed application. Its components are the classes named below, which sit in
     * various Java packages.
     */
    public static final String CONFIG_TASK_PACKAGE = "com.garralin.landprotect_guiyang";
    public static final String CLOUD_QUERY_PACKAGE = "com.garralin.landprotect_guiyang";
    public static final String CONTACTS_PACKAGE = "com.garralin.landprotect_guiyang";
    public static final String APP_PACKAGE = "com.garralin.landprotect_guiyang";


    /* plugin 跳转actvitiy*/
    public static final String NEWS_MAIN = "com.garralin.news.NewsFragment";

    public static final String CONFIG_TASK_MAIN = "com.garralin.configtask.ui.MainActivity";
    public static final String APP_MAIN = "com.garralin.landprotect_guiyang.ui.MainActivity";

    public static final String CLOUD_QUERY_MAIN = "com.garralin.cloudquery2.ui.MainActivity";
    public static final String CLOUD_QUERY_DECLARE = "com.garralin.cloudquery2.ui.CloudDeclareActivity";
    /**
     * Sync, preview and accept requests all go to this one service and are told apart by their
     * "tag" extra.
     */
    public static final String CLOUD_SYN_SERVICE = "com.garralin.cloudquery2.service.SynCloudService";
    public static final String CONTACTS_CHAT = "com.garralin.cq_contacts.ui.ChatActivity";
    public static final String CONTACTS_CAPTURE = "com.garralin.zxing.android.CaptureActivity";
    public static final String CONTACTS_SELECT_PERSON = "com.garralin.cq_contacts.ui.PersonnelSelectionTaskSharedActivity";
    /**
     * Loaded by name through reflection in startToChat, together with CONTACTS_CONFIG in
     * startToScanQR. Renaming either class breaks those intents without any compile error.
     */
    public static final String CONTACTS_BEAN_PERSONAL = "com.garralin.cq_contacts.bean.Personal";
    public static final String CONTACTS_CONFIG = "com.garralin.zxing.bean.ZxingConfig";
    public static final String CONFIG_TASK_TUBAN_PREVIEW = "com.garralin.configtask.ui.TestTubanPreviewActivity";
    public static final String CONFIG_TASK_TUBAN_SELECT_LIST = "com.garralin.configtask.ui.TestTubanListSelectActivity";
    public static final String CONFIG_TASK_TUBAN = "com.garralin.configtasklib.config.bean.TaskTuban";
    public static final String CONFIG_TASK_SYN_SERVICE = "com.garralin.configtasklib.service.SynConfigTaskService";

    public static final String CLOUD_SERVICE = "com.garralin.cloudquery2.service.CloudService";
    public static final String CLOUD_RESULT_SERVICE = "com.garralin.cloudquery2.service.CloudResultService";
    public static final String CLOUD_RELOGIN_SERVICE = "com.garralin.cloudquery2.service.ReLoginService";
    public static final String CONFIG_TASK_RELOGIN_SERVICE = "com.garralin.configtask.service.ReLoginService";

    public static final String SNAP_RELOGIN_SERVICE = "com.garralin.snap.service.ReLoginService";




    /**
     * Key names for snap queries; the code here only declares them.
     */
    public static class SnapParameters {
        public static final String FILTERSQL = "FILTERSQL";
        public static final String PAGERSIZE = "PAGERSIZE";
    }


}
