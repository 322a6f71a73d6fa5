package com.garralin.configtasklib.config.bean;

/** A WGS84 position in degrees. */
public class GeoPoint {
    public double mLat;
    public double mLon;

    public GeoPoint(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }
}
