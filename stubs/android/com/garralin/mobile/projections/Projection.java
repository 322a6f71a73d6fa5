/*
 * Stand-in for the maker's map SDK (not served): a map projection, converting its positions to and
 * from WGS84 longitude and latitude.
 */
package com.garralin.mobile.projections;

import com.garralin.mobile.core.MapPos;

public abstract class Projection {
    public abstract MapPos fromWgs84(MapPos wgs84);

    public abstract MapPos toWgs84(MapPos pos);
}
