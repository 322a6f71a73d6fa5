/*
 * Turns WGS84 JTS geometries and positions into a given map projection, passing each position
 * through wgs84ToGcj02 first when the polygon methods ask for it or when Common.is_gcj02 is set.
 * toPolygons walks the geometry's parts and toPoses converts one ring at a time, so shells and
 * holes go through the same steps. The mercator pair uses one shared EPSG3857, and the GeoPoint
 * pair only swaps longitude and latitude order.
 */
package com.garralin.core.util;

import android.util.Log;

import com.garralin.core.Common;
import com.garralin.core.bean.GeoPoint;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.projections.EPSG3857;
import com.garralin.mobile.projections.Projection;
import com.garralin.mobile.vectorelements.Polygon;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Conversions between WGS84 positions, web mercator, GCJ-02 and the map's shapes.
 */
public class MapUtil {
    private static final EPSG3857 MERCATOR = new EPSG3857();
    /** The Krasovsky ellipsoid GCJ-02 is reckoned on. */
    private static final double GCJ_A = 6378245.0;
    /**
     * Used as the ellipsoid's eccentricity squared in the curvature radii of wgs84ToGcj02.
     */
    private static final double GCJ_EE = 0.00669342162296594323;

    /**
     * The map polygons of a WGS84 geometry's polygons, in the map's projection.
     */
    public static List<Polygon> getPolygonListFromGeom(Projection projection, Geometry geom, int fillColor, int lineColor) {
        return toPolygons(projection, geom, fillColor, lineColor, false);
    }

    /**
     * As getPolygonListFromGeom, for a base map drawn in GCJ-02: the positions are shifted first.
     */
    public static List<Polygon> getGcj02PolygonListFromGeom(Projection projection, Geometry geom, int fillColor, int lineColor) {
        return toPolygons(projection, geom, fillColor, lineColor, true);
    }

    /**
     * A WGS84 position in the map's projection, shifted to GCJ-02 when the base map is.
     */
    public static MapPos getPosOnMapFrom84(Projection projection, MapPos pos) {
        // The flag is read on every call, so changing Common.is_gcj02 changes the next result with
        // no reset.
        return projection.fromWgs84(Common.is_gcj02 ? wgs84ToGcj02(pos) : pos);
    }

    /**
     * The distinct positions of a WKT's geometry; none for a WKT that cannot be read.
     */
    public static List<MapPos> getListPoints(String wkt) {
        List<MapPos> points = new ArrayList<>();
        try {
            // JTS Coordinate equality looks at x and y only, so the set drops repeats and keeps
            // first-seen order: a closed square ring of five coordinates gives four positions. A
            // null or unreadable WKT is logged and yields an empty list.
            for (Coordinate c : new LinkedHashSet<>(Arrays.asList(new WKTReader().read(wkt).getCoordinates()))) {
                points.add(new MapPos(c.x, c.y));
            }
        } catch (Exception e) {
            Log.e("MapUtil", "getListPoints: " + wkt, e);
        }
        return points;
    }

    public static GeoPoint MapPos84ToGeoPoint(MapPos pos) {
        // GeoPoint gets latitude (y) first, then longitude (x).
        return new GeoPoint(pos.getY(), pos.getX());
    }

    public static MapPos GeoPointToMapPos84(GeoPoint geoPoint) {
        return new MapPos(geoPoint.getLon(), geoPoint.getLat());
    }

    public static MapPos MapPos84ToPosMec(MapPos pos) {
        return MERCATOR.fromWgs84(pos);
    }

    public static MapPos MapPosMecToPos84(MapPos pos) {
        return MERCATOR.toWgs84(pos);
    }

    private static List<Polygon> toPolygons(Projection projection, Geometry geom, int fillColor, int lineColor, boolean gcj02) {
        List<Polygon> list = new ArrayList<>();
        for (int i = 0; i < geom.getNumGeometries(); i++) {
            // Points and lines in a collection are skipped; a lone Polygon counts as its own
            // single part.
            if (geom.getGeometryN(i) instanceof com.vividsolutions.jts.geom.Polygon) {
                com.vividsolutions.jts.geom.Polygon part = (com.vividsolutions.jts.geom.Polygon) geom.getGeometryN(i);
                List<List<MapPos>> holes = new ArrayList<>();
                for (int h = 0; h < part.getNumInteriorRing(); h++) {
                    holes.add(toPoses(projection, part.getInteriorRingN(h), gcj02));
                }
                list.add(new Polygon(toPoses(projection, part.getExteriorRing(), gcj02), holes, fillColor, lineColor));
            }
        }
        return list;
    }

    private static List<MapPos> toPoses(Projection projection, LineString ring, boolean gcj02) {
        Coordinate[] coordinates = ring.getCoordinates();
        List<MapPos> poses = new ArrayList<>();
        // The ring's closing coordinate repeats its first: the map polygon closes itself.
        for (int i = 0; i < coordinates.length - 1; i++) {
            MapPos pos = new MapPos(coordinates[i].x, coordinates[i].y);
            poses.add(projection.fromWgs84(gcj02 ? wgs84ToGcj02(pos) : pos));
        }
        return poses;
    }

    /**
     * WGS84 to GCJ-02, the offset coordinates of maps published in China; outside China the
     * position is kept.
     */
    private static MapPos wgs84ToGcj02(MapPos pos) {
        double lon = pos.getX();
        double lat = pos.getY();
        // A rectangle in degrees is the only test, so every position inside it is shifted, and for
        // any other the same object comes back.
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return pos;
        }
        double x = lon - 105.0;
        double y = lat - 35.0;
        // Both offsets come out in metres from a polynomial in the distances from 105°E, 35°N plus
        // the sine terms of waves; latitude feeds waves with y, longitude with x.
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + waves(x, y, 160.0, 320.0);
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + waves(x, x, 150.0, 300.0);
        double radLat = Math.toRadians(lat);
        double magic = 1 - GCJ_EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Dividing by the meridian radius of curvature a(1−e²)/(1−e²sin²φ)^1.5 turns metres into
        // radians, and ×180/π into degrees.
        dLat = (dLat * 180.0) / ((GCJ_A * (1 - GCJ_EE)) / (magic * sqrtMagic) * Math.PI);
        // N·cos φ is the radius of the parallel, so one metre is more longitude toward the poles:
        // at 60° latitude cos φ is 0.5 and the degree change roughly doubles against the equator.
        dLon = (dLon * 180.0) / (GCJ_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new MapPos(lon + dLon, lat + dLat);
    }

    private static double waves(double x, double t, double a, double b) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(t * Math.PI) + 40.0 * Math.sin(t / 3.0 * Math.PI)) * 2.0 / 3.0
                + (a * Math.sin(t / 12.0 * Math.PI) + b * Math.sin(t / 30.0 * Math.PI)) * 2.0 / 3.0;
    }
}
