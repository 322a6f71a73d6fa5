package com.garralin.core.map;

/**
 * What a plot is drawn as.
 */
public enum DrawType {
    TYPE_POLYGON
}
