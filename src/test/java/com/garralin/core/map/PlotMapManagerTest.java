/*
 * Exercises PlotMapManager, through its PlotMapAction interface, on an 800×800 MapView centred on
 * 106.5,29.5. Positions come from screen taps or addPos, and revoke, multi and clear change the
 * positions drawn. getWkt returns the drawn shapes as WKT and getCenter as a vertex mean. adjust
 * shifts every shape in metre steps until endAdjust. input and setWkt load shapes from text and
 * leave the current drawing as it is when the text cannot be read. setUp starts drawing and
 * tearDown calls removeAll, so each test begins with an empty drawing layer.
 */
package com.garralin.core.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.garralin.core.bean.GeoPoint;
import com.garralin.core.mapload.MapHelper;
import com.garralin.core.util.Spatialcalculate;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.projections.EPSG3857;
import com.garralin.mobile.ui.MapView;
import com.garralin.mobile.vectorelements.Polygon;
import com.garralin.mobile.vectorelements.VectorElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlotMapManagerTest {
    /**
     * A square 0.01° wide whose first corner is the map's focus position. WKT repeats that corner
     * to close the ring.
     */
    private static final String SQUARE = "POLYGON ((106.5 29.5, 106.51 29.5, 106.51 29.51, 106.5 29.51, 106.5 29.5))";
    /**
     * The same singleton under two types: the manager for canAdjust and isAdjust, the interface
     * for everything else.
     */
    private final PlotMapManager manager = PlotMapManager.getInstance();
    private final PlotMapAction action = manager;
    private MapView mapView;

    /**
     * The view is laid out before focusing, so screen point 400,400 is its centre and maps back to
     * 106.5,29.5, as the first test asserts.
     */
    @Before
    public void setUp() {
        mapView = new MapView(RuntimeEnvironment.getApplication());
        mapView.layout(0, 0, 800, 800);
        mapView.setFocusPos(new EPSG3857().fromWgs84(new MapPos(106.5, 29.5)), 0);
        mapView.setZoom(15, 0);
        MapHelper.init(RuntimeEnvironment.getApplication(), mapView);
        action.start();
    }

    @After
    public void tearDown() {
        action.removeAll();
        MapHelper.onDestroy();
    }

    /**
     * A down and an up 10 ms apart at the same point make one tap. It returns the WGS84 position
     * under the point so expected WKT can be built from the actual taps.
     */
    private MapPos tap(float x, float y) {
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        return new EPSG3857().toWgs84(mapView.screenToMap(x, y));
    }

    /**
     * Builds a closed polygon WKT by appending the first position again. For a, b, c it gives
     * "POLYGON ((ax ay, bx by, cx cy, ax ay))".
     */
    private static String ring(MapPos... poses) {
        StringBuilder sb = new StringBuilder("POLYGON ((");
        for (MapPos p : poses) {
            sb.append(p.getX()).append(' ').append(p.getY()).append(", ");
        }
        return sb.append(poses[0].getX()).append(' ').append(poses[0].getY()).append("))").toString();
    }

    @Test
    public void tapsDrawAPolygonAndRevokeTakesTheLastBack() {
        MapPos a = tap(400, 400);
        assertEquals(106.5, a.getX(), 1e-9);
        assertEquals(29.5, a.getY(), 1e-9);
        MapPos b = tap(600, 400);
        // With two positions there is no polygon yet: no WKT, no centre, and adjusting is not
        // offered.
        assertFalse(manager.canAdjust());
        assertEquals(0, action.getWkt(DrawType.TYPE_POLYGON).length);
        assertNull(action.getCenter(DrawType.TYPE_POLYGON));
        MapPos c = tap(600, 200);
        assertTrue(manager.canAdjust());
        tap(400, 200);
        // Removes the fourth tap, leaving the triangle a, b, c.
        action.revoke();

        assertArrayEquals(new String[]{ring(a, b, c)}, action.getWkt(DrawType.TYPE_POLYGON));
        MapPos center = action.getCenter(DrawType.TYPE_POLYGON);
        // The centre is the mean of the three distinct vertices; the closing repeat is not
        // counted.
        assertEquals((a.getX() + b.getX() + c.getX()) / 3, center.getX(), 1e-9);
        assertEquals((a.getY() + b.getY() + c.getY()) / 3, center.getY(), 1e-6);

        // The map shows it: the drawing layer above the base map holds the polygon.
        int layers = mapView.getLayers().count();
        // The drawing layer is the topmost layer. It holds one polygon of three positions, again
        // without the closing repeat.
        List<VectorElement> shown = ((VectorLayer) mapView.getLayers().get(layers - 1)).getDataSource().getAll();
        assertEquals(1, shown.size());
        assertEquals(3, ((Polygon) shown.get(0)).getPoses().size());

        // Leaving the map: the layer goes and taps no longer draw.
        action.removeAll();
        // removeAll takes the drawing layer off the map and stops taps from drawing, so the tap
        // below leaves getWkt null.
        assertEquals(layers - 1, mapView.getLayers().count());
        tap(500, 500);
        assertNull(action.getWkt());
    }

    @Test
    public void multiClosesThePolygonAndRevokeGoesBackIntoThePreviousOne() {
        // addPos adds positions directly, in whatever coordinates are passed, without going
        // through taps.
        action.addPos(new MapPos(0, 0));
        action.addPos(new MapPos(2, 0));
        action.multi();                      // two positions: nothing to close yet
        action.addPos(new MapPos(2, 2));
        // With three positions, multi closes the triangle and the following positions start a new
        // polygon.
        action.multi();
        action.addPos(new MapPos(10, 10));
        action.addPos(new MapPos(12, 10));
        action.addPos(new MapPos(12, 12));

        assertArrayEquals(new String[]{"POLYGON ((0 0, 2 0, 2 2, 0 0))", "POLYGON ((10 10, 12 10, 12 12, 10 10))"},
                action.getWkt(DrawType.TYPE_POLYGON));
        // With more than one polygon, getWkt() with no type joins them into a MULTIPOLYGON.
        assertEquals("MULTIPOLYGON (((0 0, 2 0, 2 2, 0 0)), ((10 10, 12 10, 12 12, 10 10)))", action.getWkt());
        MapPos center = action.getCenter(DrawType.TYPE_POLYGON);
        // The mean of all six vertices: x = (0+2+2+10+12+12)/6 = 19/3 and y = (0+0+2+10+10+12)/6 =
        // 17/3.
        assertEquals(19.0 / 3, center.getX(), 1e-9);
        assertEquals(17.0 / 3, center.getY(), 1e-9);

        // Three revokes empty the second polygon. The fourth goes back into the first and removes
        // (2,2), leaving two open positions, so no polygon is listed.
        for (int i = 0; i < 4; i++) {
            action.revoke();
        }
        assertEquals(0, action.getWkt(DrawType.TYPE_POLYGON).length);
        action.addPos(new MapPos(0, 2));
        // The new position joins the reopened (0,0),(2,0), giving a triangle again.
        assertEquals("POLYGON ((0 0, 2 0, 0 2, 0 0))", action.getWkt());

        action.clear();
        assertNull(action.getWkt());
    }

    @Test
    public void adjustMovesEveryShapeOneMetrePerStepAndIgnoresTaps() {
        // Asking to adjust with nothing drawn does not enter adjust mode.
        action.adjust();
        assertFalse(manager.isAdjust());     // nothing drawn yet
        action.setWkt(SQUARE);
        MapPos before = action.getCenter(DrawType.TYPE_POLYGON);
        action.adjust();
        assertTrue(manager.isAdjust());

        // While adjusting, a tap adds no position; the single polygon checked below shows this.
        tap(100, 100);
        // Three steps north and one south give 2 m north; three east and one west give 2 m east.
        // The centre therefore moves sqrt(2²+2²) = sqrt(8) ≈ 2.83 m.
        for (int i = 0; i < 3; i++) {
            action.moveAdjustPos(MoveOrientation.TOP, 1);
            action.moveAdjustPos(MoveOrientation.RIGHT, 1);
        }
        action.moveAdjustPos(MoveOrientation.BOTTOM, 1);
        action.moveAdjustPos(MoveOrientation.LEFT, 1);
        MapPos after = action.getCenter(DrawType.TYPE_POLYGON);
        assertTrue(after.getX() > before.getX() && after.getY() > before.getY());
        assertEquals(Math.sqrt(8), Spatialcalculate.toMeters(new GeoPoint(before.getY(), before.getX()),
                new GeoPoint(after.getY(), after.getX())), 0.01);
        assertEquals(1, action.getWkt(DrawType.TYPE_POLYGON).length);
        // 2 m east at latitude 29.5 is about 0.00002°, so the first corner's longitude becomes
        // 106.50002….
        assertTrue(action.getWkt().startsWith("POLYGON ((106.50002"));

        // After endAdjust, a further step must leave the centre where it was.
        action.endAdjust();
        action.moveAdjustPos(MoveOrientation.TOP, 1);
        assertEquals(after.getY(), action.getCenter(DrawType.TYPE_POLYGON).getY(), 1e-12);
    }

    @Test
    public void inputDrawsCoordinateTextAndRefusesWhatItCannotRead() {
        // Accepts "lon,lat" pairs separated by ';' or a newline, with spaces around them
        // tolerated. Here the ring is the SQUARE, closed by repeating its first corner.
        assertTrue(action.input("106.5,29.5;106.51,29.5\n106.51,29.51; 106.5,29.51;106.5,29.5"));
        assertEquals(SQUARE, action.getWkt());
        MapPos center = action.getCenter(DrawType.TYPE_POLYGON);
        // 106.505,29.505 is the mean of the four distinct corners. The next check shows the map is
        // also re-centred there.
        assertEquals(106.505, center.getX(), 1e-9);
        assertEquals(29.505, center.getY(), 1e-9);
        MapPos focus = new EPSG3857().toWgs84(mapView.getFocusPos());
        assertEquals(106.505, focus.getX(), 1e-9);

        // Refused: non-numeric text, a pair missing its latitude, a ring with only two distinct
        // positions, a longitude of 186.51 (beyond 180), and null. Each refusal keeps the square
        // drawn before.
        for (String bad : new String[]{"abc", "106.5,29.5;106.51,29.5;106.51", "106.5,29.5;106.51,29.5;106.5,29.5",
                "106.5,29.5;186.51,29.5;106.51,29.51", null}) {
            assertFalse(bad, action.input(bad));
        }
        assertEquals(SQUARE, action.getWkt());

        action.setWkt("MULTIPOLYGON (((0 0, 2 0, 2 2, 0 0)), ((10 10, 12 10, 12 12, 10 10)))");
        assertEquals(2, action.getWkt(DrawType.TYPE_POLYGON).length);
        // Text that is not WKT leaves the two polygons loaded just before.
        action.setWkt("not a shape");
        assertEquals(2, action.getWkt(DrawType.TYPE_POLYGON).length);
    }
}
