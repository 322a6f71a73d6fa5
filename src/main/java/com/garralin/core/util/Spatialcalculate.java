/*
 * Computes the haversine great-circle distance between two latitude-longitude points on a sphere
 * with the WGS84 equatorial radius.
 */
package com.garralin.core.util;

import com.garralin.core.bean.GeoPoint;

/**
 * Distances on the earth.
 */
public class Spatialcalculate {
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * The great-circle distance between two WGS84 points, in metres.
     */
    public static double toMeters(GeoPoint a, GeoPoint b) {
        double dLat = Math.toRadians(b.getLat() - a.getLat());
        double dLon = Math.toRadians(b.getLon() - a.getLon());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.getLat())) * Math.cos(Math.toRadians(b.getLat())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min clamps a rounding excess above 1 that would make asin return NaN; one degree of
        // latitude gives about 111319 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
