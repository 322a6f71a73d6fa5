package com.garralin.configtasklib.config.bean;

public class Constant {
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    /** A compass direction (degrees clockwise from north) as the nearest of eight points and its degrees, e.g. "东北 40°". */
    public static String formatAzimuth(double azimuthDeg) {
        double deg = (azimuthDeg % 360 + 360) % 360;
        return DIRECTIONS[(int) Math.round(deg / 45) % 8] + " " + (int) deg + "°";
    }
}
