/*
 * Stand-in for the maker's map SDK (not served): a line element through its positions.
 */
package com.garralin.mobile.vectorelements;

import com.garralin.mobile.core.MapPos;

import java.util.ArrayList;
import java.util.List;

public class Line extends VectorElement {
    private final List<MapPos> poses;
    private final int color;

    public Line(List<MapPos> poses, int color) {
        this.poses = new ArrayList<>(poses);
        this.color = color;
    }
}
