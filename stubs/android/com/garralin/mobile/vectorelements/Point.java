/*
 * Stand-in for the maker's map SDK (not served): a point element.
 */
package com.garralin.mobile.vectorelements;

import com.garralin.mobile.core.MapPos;

public class Point extends VectorElement {
    private MapPos pos;
    private final int color;

    public Point(MapPos pos, int color) {
        this.pos = pos;
        this.color = color;
    }

    public MapPos getPos() {
        return pos;
    }

    public void setPos(MapPos pos) {
        this.pos = pos;
    }
}
