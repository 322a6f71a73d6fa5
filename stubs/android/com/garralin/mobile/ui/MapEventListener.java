/*
 * Stand-in for the maker's map SDK (not served): told of a tap on the map, at a position in the
 * map's base projection.
 */
package com.garralin.mobile.ui;

import com.garralin.mobile.core.MapPos;

public interface MapEventListener {
    void onMapClicked(MapPos pos);
}
