package com.garralin.core.map;

/**
 * The directions an adjusted shape can be moved in: up is north.
 */
public enum MoveOrientation {
    TOP, BOTTOM, LEFT, RIGHT
}
