/*
 * Stand-in for the maker's map SDK (not served): WGS84 longitude and latitude itself.
 */
package com.garralin.mobile.projections;

import com.garralin.mobile.core.MapPos;

public class EPSG4326 extends Projection {
    @Override
    public MapPos fromWgs84(MapPos wgs84) {
        return wgs84;
    }

    @Override
    public MapPos toWgs84(MapPos pos) {
        return pos;
    }
}
