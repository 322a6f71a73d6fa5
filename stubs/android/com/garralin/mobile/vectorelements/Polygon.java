/*
 * Stand-in for the maker's map SDK (not served): a polygon element: its outer ring (not closed:
 * the last position is not the first again), its holes, a fill and a line colour.
 */
package com.garralin.mobile.vectorelements;

import com.garralin.mobile.core.MapPos;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends VectorElement {
    private List<MapPos> poses;
    private final List<List<MapPos>> holes;
    private final int fillColor;
    private final int lineColor;

    public Polygon(List<MapPos> poses, List<List<MapPos>> holes, int fillColor, int lineColor) {
        this.poses = new ArrayList<>(poses);
        this.holes = holes == null ? new ArrayList<>() : holes;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
    }

    public List<MapPos> getPoses() {
        return poses;
    }

    public void setPoses(List<MapPos> poses) {
        this.poses = new ArrayList<>(poses);
    }
}
