package com.garralin.core.location;

import android.content.Context;

import com.garralin.core.util.MapUtil;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.datasources.LocalSpatialIndexType;
import com.garralin.mobile.datasources.LocalVectorDataSource;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.ui.MapView;
import com.garralin.mobile.vectorelements.Point;
import com.garralin.mobile.vectorelements.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's position on a map: a point, and a sector pointing along the compass azimuth whose
 * radius is the fix's accuracy. Either can be hidden; both show once a fix has come.
 */
public class MapLocationOverlay {
    private static final int COLOR = 0xff1e88e5;
    private static final int SECTOR_FILL = 0x551e88e5;
    /** The sector's opening, in degrees, and its smallest radius in metres. */
    private static final double SECTOR_ANGLE = 60;
    private static final double MIN_RADIUS = 10;

    private final MapView mapView;
    private final LocalVectorDataSource dataSource;
    private boolean showLocation = true;
    private boolean showSector = true;
    private Point point;
    private Polygon sector;
    private double lon;
    private double lat;
    private double accuracy;
    private float azimuth;

    public MapLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        dataSource = new LocalVectorDataSource(mapView.getOptions().getBaseProjection(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        mapView.getLayers().add(new VectorLayer(dataSource));
    }

    public void showLocationOverlay(boolean show) {
        showLocation = show;
        refresh();
    }

    public void showSectorOverlay(boolean show) {
        showSector = show;
        refresh();
    }

    /**
     * A new fix: WGS84 position and accuracy in metres.
     */
    public void onRefreshAccuracy(double lon, double lat, float accuracy) {
        this.lon = lon;
        this.lat = lat;
        this.accuracy = accuracy;
        if (point == null) {
            point = new Point(null, COLOR);
            dataSource.add(point);
        }
        point.setPos(MapUtil.getPosOnMapFrom84(mapView.getOptions().getBaseProjection(), new MapPos(lon, lat)));
        refresh();
    }

    public void onRefreshAzimuth(float azimuth) {
        this.azimuth = azimuth;
        refresh();
    }

    private void refresh() {
        if (point == null) {
            return;
        }
        point.setVisible(showLocation);
        // The sector's corners are reckoned in mercator metres, which grow by 1/cos(latitude).
        MapPos center = MapUtil.MapPos84ToPosMec(new MapPos(lon, lat));
        double radius = Math.max(accuracy, MIN_RADIUS) / Math.cos(Math.toRadians(lat));
        List<MapPos> poses = new ArrayList<>();
        poses.add(point.getPos());
        for (int i = 0; i <= 6; i++) {
            double a = azimuth - SECTOR_ANGLE / 2 + i * SECTOR_ANGLE / 6;
            MapPos edge = new MapPos(center.getX() + radius * Math.sin(Math.toRadians(a)), center.getY() + radius * Math.cos(Math.toRadians(a)));
            poses.add(MapUtil.getPosOnMapFrom84(mapView.getOptions().getBaseProjection(), MapUtil.MapPosMecToPos84(edge)));
        }
        if (sector == null) {
            sector = new Polygon(poses, null, SECTOR_FILL, COLOR);
            dataSource.add(sector);
        }
        sector.setPoses(poses);
        sector.setVisible(showSector);
    }
}
