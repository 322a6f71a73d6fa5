/*
 * Holds the intent extra key and the int codes that select which view to show (patrol, statistics,
 * task, map), plus statically shared location-helper and map-load id values.
 */
package com.garralin.configtask;

import com.garralin.core.location.AMapLocationUtil;

public class ConfigCommon {
    public static final String EXTRA_SHOW_VIEW = "show_view";
    public static final int SHOW_PATROL = 1;
    public static final int SHOW_STATISTIC = 2;
    public static final int SHOW_TASK = 3;
    public static final int SHOW_MAP = 4;
    /**
     * Process-wide and null until some code assigns it, so readers must handle null.
     */
    public static AMapLocationUtil aMapUtil = null;
    public static String mapLoaduuid;
}
