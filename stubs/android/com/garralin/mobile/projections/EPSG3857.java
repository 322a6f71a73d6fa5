/*
 * Stand-in for the maker's map SDK (not served): spherical web mercator in metres, the map's
 * default base projection.
 */
package com.garralin.mobile.projections;

import com.garralin.mobile.core.MapPos;

public class EPSG3857 extends Projection {
    public static final double EARTH_RADIUS = 6378137.0;

    @Override
    public MapPos fromWgs84(MapPos wgs84) {
        double x = Math.toRadians(wgs84.getX()) * EARTH_RADIUS;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(wgs84.getY()) / 2)) * EARTH_RADIUS;
        return new MapPos(x, y);
    }

    @Override
    public MapPos toWgs84(MapPos pos) {
        double lon = Math.toDegrees(pos.getX() / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(pos.getY() / EARTH_RADIUS)) - Math.PI / 2);
        return new MapPos(lon, lat);
    }
}
