package com.garralin.core;

/**
 * Settings shared by the core map code.
 */
public class Common {
    /**
     * True when the base map is drawn in GCJ-02 coordinates, so WGS84 shapes and positions are
     * shifted before they go on it.
     */
    public static boolean is_gcj02 = false;
}
