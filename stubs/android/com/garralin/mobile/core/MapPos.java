/*
 * Stand-in for the maker's map SDK (not served): a position on the map, x east and y north in the
 * units of its projection (longitude and latitude in WGS84).
 */
package com.garralin.mobile.core;

public class MapPos {
    private final double x;
    private final double y;

    public MapPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "MapPos [x=" + x + ", y=" + y + "]";
    }
}
