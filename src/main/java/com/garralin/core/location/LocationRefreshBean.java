package com.garralin.core.location;

/**
 * One position fix: WGS84 longitude and latitude, and its accuracy in metres.
 */
public class LocationRefreshBean {
    private final double lon;
    private final double lat;
    private final float accuracy;

    public LocationRefreshBean(double lon, double lat, float accuracy) {
        this.lon = lon;
        this.lat = lat;
        this.accuracy = accuracy;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
