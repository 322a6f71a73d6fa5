package com.garralin.core.map;

import android.util.Log;

import com.garralin.core.mapload.MapHelper;
import com.garralin.core.util.MapUtil;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.datasources.LocalSpatialIndexType;
import com.garralin.mobile.datasources.LocalVectorDataSource;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.projections.EPSG4326;
import com.garralin.mobile.ui.MapEventListener;
import com.garralin.mobile.ui.MapView;
import com.garralin.mobile.vectorelements.Line;
import com.garralin.mobile.vectorelements.Point;
import com.garralin.mobile.vectorelements.Polygon;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The drawing tool of the map last loaded through MapHelper: each tap adds a position to the
 * polygon being drawn, multi closes it and starts another. Positions are kept in WGS84; in adjust
 * mode taps are ignored and the arrows move every shape drawn.
 */
public class PlotMapManager implements PlotMapAction, MapEventListener {
    private static final String TAG = "PlotMapManager";
    private static final int FILL_COLOR = 0x553385ff;
    private static final int LINE_COLOR = 0xff3385ff;
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final PlotMapManager instance = new PlotMapManager();

    private final GeometryFactory factory = new GeometryFactory();
    /** The polygons drawn; the last one is the one being drawn. */
    private final List<List<MapPos>> polygons = new ArrayList<>();
    private MapView mapView;
    private VectorLayer layer;
    private LocalVectorDataSource dataSource;
    private boolean isAdjust;

    private PlotMapManager() {
        polygons.add(new ArrayList<>());
    }

    public static PlotMapManager getInstance() {
        return instance;
    }

    /**
     * Draws on the map on screen from now on, showing what is drawn so far.
     */
    @Override
    public void start() {
        detach();
        mapView = MapHelper.getMapView();
        if (mapView == null) {
            Log.e(TAG, "start: no map loaded");
            return;
        }
        dataSource = new LocalVectorDataSource(new EPSG4326(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        layer = new VectorLayer(dataSource);
        mapView.getLayers().add(layer);
        mapView.setMapEventListener(this);
        refresh();
    }

    @Override
    public void onMapClicked(MapPos pos) {
        if (!isAdjust) {
            addPos(mapView.getOptions().getBaseProjection().toWgs84(pos));
        }
    }

    @Override
    public void addPos(MapPos pos) {
        current().add(pos);
        refresh();
    }

    @Override
    public void multi() {
        if (current().size() >= 3) {
            polygons.add(new ArrayList<>());
        }
    }

    /**
     * Takes back the last position; once the polygon being drawn is empty, the one before it is
     * drawn on again.
     */
    @Override
    public void revoke() {
        if (current().isEmpty() && polygons.size() > 1) {
            polygons.remove(polygons.size() - 1);
        }
        List<MapPos> poses = current();
        if (!poses.isEmpty()) {
            poses.remove(poses.size() - 1);
        }
        refresh();
    }

    @Override
    public void clear() {
        setPolygons(new ArrayList<>());
    }

    /**
     * Loads a shape (POLYGON or MULTIPOLYGON in WGS84) in place of what is drawn.
     */
    @Override
    public void setWkt(String wkt) {
        try {
            setPolygons(toPolygons(new WKTReader().read(wkt)));
            focus();
        } catch (Exception e) {
            Log.e(TAG, "setWkt: " + wkt, e);
        }
    }

    @Override
    public void adjust(String wkt) {
        setWkt(wkt);
        adjust();
    }

    @Override
    public void adjust() {
        isAdjust = canAdjust();
    }

    @Override
    public void endAdjust() {
        isAdjust = false;
    }

    public boolean isAdjust() {
        return isAdjust;
    }

    /**
     * True once a polygon of at least three positions has been drawn.
     */
    public boolean canAdjust() {
        return !closedPolygons().isEmpty();
    }

    /**
     * Moves every shape drawn step metres in the given direction (up is north). Only in adjust mode.
     */
    @Override
    public void moveAdjustPos(MoveOrientation moveOrientation, int step) {
        if (!isAdjust) {
            return;
        }
        double dx = moveOrientation == MoveOrientation.LEFT ? -step : moveOrientation == MoveOrientation.RIGHT ? step : 0;
        double dy = moveOrientation == MoveOrientation.BOTTOM ? -step : moveOrientation == MoveOrientation.TOP ? step : 0;
        for (List<MapPos> poses : polygons) {
            for (int i = 0; i < poses.size(); i++) {
                MapPos mec = MapUtil.MapPos84ToPosMec(poses.get(i));
                // Mercator metres grow by 1/cos(latitude) away from the equator.
                double scale = 1 / Math.cos(Math.toRadians(poses.get(i).getY()));
                poses.set(i, MapUtil.MapPosMecToPos84(new MapPos(mec.getX() + dx * scale, mec.getY() + dy * scale)));
            }
        }
        refresh();
    }

    /**
     * The centre (centroid) of all polygons drawn, in WGS84; null when none is.
     */
    @Override
    public MapPos getCenter(DrawType drawType) {
        List<List<MapPos>> closed = closedPolygons();
        if (closed.isEmpty()) {
            return null;
        }
        Coordinate c = toGeometry(closed).getCentroid().getCoordinate();
        return new MapPos(c.x, c.y);
    }

    /**
     * One WGS84 WKT for each polygon of at least three positions.
     */
    @Override
    public String[] getWkt(DrawType drawType) {
        List<List<MapPos>> closed = closedPolygons();
        String[] wkts = new String[closed.size()];
        for (int i = 0; i < wkts.length; i++) {
            wkts[i] = toPolygon(closed.get(i)).toText();
        }
        return wkts;
    }

    /**
     * All polygons drawn as one WKT (a POLYGON, or a MULTIPOLYGON for several); null when none is.
     */
    @Override
    public String getWkt() {
        List<List<MapPos>> closed = closedPolygons();
        return closed.isEmpty() ? null : toGeometry(closed).toText();
    }

    /**
     * Draws the polygon given as coordinate text: longitude and latitude pairs, in any separators
     * ("106.5,29.5;106.6,29.5;..." or one pair a line). False, drawing nothing, on text that does
     * not give at least three positions in range.
     */
    @Override
    public boolean input(String wkt) {
        if (wkt == null) {
            return false;
        }
        List<Double> numbers = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(wkt);
        while (matcher.find()) {
            numbers.add(Double.parseDouble(matcher.group()));
        }
        if (numbers.size() % 2 != 0) {
            return false;
        }
        List<MapPos> poses = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i += 2) {
            double lon = numbers.get(i);
            double lat = numbers.get(i + 1);
            if (Math.abs(lon) > 180 || Math.abs(lat) > 90) {
                return false;
            }
            poses.add(new MapPos(lon, lat));
        }
        dropClosingPos(poses);
        if (poses.size() < 3) {
            return false;
        }
        List<List<MapPos>> list = new ArrayList<>();
        list.add(poses);
        setPolygons(list);
        focus();
        return true;
    }

    /**
     * Clears what is drawn and leaves the map: its layer goes and taps no longer draw.
     */
    @Override
    public void removeAll() {
        isAdjust = false;
        polygons.clear();
        polygons.add(new ArrayList<>());
        detach();
    }

    private void detach() {
        if (mapView != null) {
            mapView.getLayers().remove(layer);
            mapView.setMapEventListener(null);
        }
        mapView = null;
        layer = null;
        dataSource = null;
    }

    private List<MapPos> current() {
        return polygons.get(polygons.size() - 1);
    }

    private void setPolygons(List<List<MapPos>> list) {
        polygons.clear();
        polygons.addAll(list);
        if (polygons.isEmpty()) {
            polygons.add(new ArrayList<>());
        }
        refresh();
    }

    private List<List<MapPos>> closedPolygons() {
        List<List<MapPos>> closed = new ArrayList<>();
        for (List<MapPos> poses : polygons) {
            if (poses.size() >= 3) {
                closed.add(poses);
            }
        }
        return closed;
    }

    /**
     * Shows each polygon on the map: a point, a line, or the polygon once it has three positions.
     */
    private void refresh() {
        if (dataSource == null) {
            return;
        }
        dataSource.clear();
        for (List<MapPos> poses : polygons) {
            if (poses.size() >= 3) {
                dataSource.add(new Polygon(poses, null, FILL_COLOR, LINE_COLOR));
            } else if (poses.size() == 2) {
                dataSource.add(new Line(poses, LINE_COLOR));
            } else if (poses.size() == 1) {
                dataSource.add(new Point(poses.get(0), LINE_COLOR));
            }
        }
    }

    private void focus() {
        MapPos center = getCenter(DrawType.TYPE_POLYGON);
        if (mapView != null && center != null) {
            mapView.setFocusPos(mapView.getOptions().getBaseProjection().fromWgs84(center), 0.5f);
        }
    }

    private com.vividsolutions.jts.geom.Polygon toPolygon(List<MapPos> poses) {
        Coordinate[] coordinates = new Coordinate[poses.size() + 1];
        for (int i = 0; i < poses.size(); i++) {
            coordinates[i] = new Coordinate(poses.get(i).getX(), poses.get(i).getY());
        }
        coordinates[poses.size()] = coordinates[0];
        return factory.createPolygon(factory.createLinearRing(coordinates), null);
    }

    private Geometry toGeometry(List<List<MapPos>> closed) {
        if (closed.size() == 1) {
            return toPolygon(closed.get(0));
        }
        com.vividsolutions.jts.geom.Polygon[] array = new com.vividsolutions.jts.geom.Polygon[closed.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = toPolygon(closed.get(i));
        }
        return factory.createMultiPolygon(array);
    }

    private static List<List<MapPos>> toPolygons(Geometry geometry) {
        List<List<MapPos>> list = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof com.vividsolutions.jts.geom.Polygon) {
                List<MapPos> poses = new ArrayList<>();
                for (Coordinate c : ((com.vividsolutions.jts.geom.Polygon) part).getExteriorRing().getCoordinates()) {
                    poses.add(new MapPos(c.x, c.y));
                }
                dropClosingPos(poses);
                list.add(poses);
            }
        }
        return list;
    }

    private static void dropClosingPos(List<MapPos> poses) {
        int last = poses.size() - 1;
        if (last > 0 && poses.get(0).getX() == poses.get(last).getX() && poses.get(0).getY() == poses.get(last).getY()) {
            poses.remove(last);
        }
    }
}
