/*
 * Latitude and longitude pair, with latitude first in the constructor. There are no setters, so
 * the values never change after construction.
 */
package com.garralin.core.bean;

/**
 * A position in degrees.
 */
public class GeoPoint {
    private double lat;
    private double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
