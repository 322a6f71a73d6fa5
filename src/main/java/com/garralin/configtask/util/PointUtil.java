package com.garralin.configtask.util;

import com.garralin.core.bean.GeoPoint;
import com.garralin.mobile.core.MapPos;

import java.util.List;

public class PointUtil {
    /** The centre (mean) of a shape's distinct WGS84 points; null when there are none. */
    public static GeoPoint getCenterGeoPos(List<MapPos> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        double lon = 0;
        double lat = 0;
        for (MapPos point : points) {
            lon += point.getX();
            lat += point.getY();
        }
        return new GeoPoint(lat / points.size(), lon / points.size());
    }
}
