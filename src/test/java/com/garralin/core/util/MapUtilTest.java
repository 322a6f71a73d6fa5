/*
 * Checks MapUtil's conversions between WKT geometry, map projections and WGS84. It turns a JTS
 * MULTIPOLYGON into one map Polygon per part, with optional GCJ-02 shifting that applies only
 * inside China. It also lists a shape's distinct positions. Distances in metres come from
 * Spatialcalculate after turning WGS84 MapPos values into GeoPoints.
 */
package com.garralin.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.projections.EPSG3857;
import com.garralin.mobile.projections.EPSG4326;
import com.garralin.mobile.vectorelements.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {
    /**
     * Takes WGS84 positions (x = longitude, y = latitude) and returns their distance in metres.
     */
    private static double metres(MapPos a, MapPos b) {
        return Spatialcalculate.toMeters(MapUtil.MapPos84ToGeoPoint(a), MapUtil.MapPos84ToGeoPoint(b));
    }

    @Test
    public void shapesGoOnTheMapInItsProjectionShiftedForGcj02OnlyInChina() throws Exception {
        String wkt = "MULTIPOLYGON (((106.5 29.5, 106.6 29.5, 106.6 29.6, 106.5 29.5)), ((2 48, 3 48, 3 49, 2 48)))";
        // One Polygon per WKT part, each without the ring's closing repeat, in the projection's
        // coordinates: here EPSG:3857 metres, converted back to check the corner at 106.6,29.5.
        List<Polygon> plain = MapUtil.getPolygonListFromGeom(new EPSG3857(), new WKTReader().read(wkt), 0, 0);
        assertEquals(2, plain.size());
        assertEquals(3, plain.get(0).getPoses().size());
        MapPos mec = plain.get(0).getPoses().get(1);
        assertEquals(106.6, new EPSG3857().toWgs84(mec).getX(), 1e-9);
        assertEquals(29.5, MapUtil.MapPosMecToPos84(mec).getY(), 1e-9);

        // Shifted to GCJ-02, the corner inside China moves between 100 and 700 m. The one at 2,48,
        // outside China, is not moved at all.
        List<Polygon> shifted = MapUtil.getGcj02PolygonListFromGeom(new EPSG4326(), new WKTReader().read(wkt), 0, 0);
        double inChina = metres(new MapPos(106.5, 29.5), shifted.get(0).getPoses().get(0));
        assertTrue(String.valueOf(inChina), inChina > 100 && inChina < 700);
        assertEquals(0, metres(new MapPos(2, 48), shifted.get(1).getPoses().get(0)), 0);
    }

    @Test
    public void listPointsAreTheDistinctPositionsOfAShape() {
        // The closing repeat of the ring is dropped, so four WKT positions give three. Text that
        // is not WKT gives an empty list.
        List<MapPos> points = MapUtil.getListPoints("POLYGON ((0 0, 1 0, 1 1, 0 0))");
        assertEquals(3, points.size());
        assertEquals(0, MapUtil.getListPoints("nonsense").size());
        // One degree of longitude on the equator is about 111319.5 m.
        assertEquals(111319.5, metres(new MapPos(0, 0), new MapPos(1, 0)), 0.1);
    }
}
