package com.garralin.core.mapload;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garralin.core.R;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.datasources.LocalSpatialIndexType;
import com.garralin.mobile.datasources.LocalVectorDataSource;
import com.garralin.mobile.layers.TileLayer;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.projections.EPSG3857;
import com.garralin.mobile.projections.EPSG4326;
import com.garralin.mobile.ui.MapView;
import com.garralin.mobile.vectorelements.Line;
import com.garralin.mobile.vectorelements.Point;
import com.garralin.mobile.vectorelements.Polygon;
import com.garralin.mobile.vectorelements.VectorElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Loads the app's maps: each map view handed to it gets a base map (streets or satellite imagery)
 * and, when asked, the config layer, and is known by the uuid it is given; the map init was given
 * is also known by a null uuid. The config layer holds the shapes of the user's area (WGS84), and
 * locateToMyArea shows their extent.
 */
public class MapHelper {
    public static final String BASE_VECTOR = "矢量";
    public static final String BASE_SATELLITE = "影像";
    private static final MapHelper instance = new MapHelper();

    private final Map<String, LoadedMap> maps = new LinkedHashMap<>();
    private Context context;
    private String mainUuid;

    private static class LoadedMap {
        final MapView mapView;
        TileLayer baseLayer;
        VectorLayer configLayer;

        LoadedMap(MapView mapView) {
            this.mapView = mapView;
        }
    }

    public static MapHelper getInstance() {
        return instance;
    }

    public static boolean isInit() {
        return instance.context != null;
    }

    /**
     * Sets the helper up with the app's first map, which gets the config layer.
     */
    public static void init(Context context, MapView mapView) {
        instance.context = context;
        instance.mainUuid = loadNewMap(mapView, true);
    }

    /**
     * Loads one more map on the street base map; its uuid names it in the other calls.
     */
    public static String loadNewMap(MapView mapView, boolean withConfigLayer) {
        String uuid = UUID.randomUUID().toString();
        LoadedMap map = new LoadedMap(mapView);
        instance.maps.put(uuid, map);
        instance.setBaseLayer(map, BASE_VECTOR);
        if (withConfigLayer) {
            instance.initConfigLayer(uuid);
        }
        return uuid;
    }

    /**
     * The map loaded last, the one on screen; null when none is loaded.
     */
    public static MapView getMapView() {
        List<LoadedMap> list = new ArrayList<>(instance.maps.values());
        return list.isEmpty() ? null : list.get(list.size() - 1).mapView;
    }

    public void initSatellite(String uuid) {
        LoadedMap map = get(uuid);
        if (map != null) {
            setBaseLayer(map, BASE_SATELLITE);
        }
    }

    public void initConfigLayer(String uuid) {
        LoadedMap map = get(uuid);
        if (map != null && map.configLayer == null) {
            map.configLayer = new VectorLayer(new LocalVectorDataSource(new EPSG4326(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE));
            map.mapView.getLayers().add(map.configLayer);
        }
    }

    public void clearConfigLayer(String uuid) {
        LoadedMap map = get(uuid);
        if (map != null && map.configLayer != null) {
            map.mapView.getLayers().remove(map.configLayer);
            map.configLayer = null;
        }
    }

    /**
     * A list under the anchor to choose the base map of the map named by uuid.
     */
    public void showChosePop(View anchor, String uuid) {
        LoadedMap map = get(uuid);
        if (map == null) {
            return;
        }
        Context c = anchor.getContext();
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        PopupWindow pop = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        for (String source : new String[]{BASE_VECTOR, BASE_SATELLITE}) {
            TextView item = new TextView(c);
            int padding = (int) (12 * c.getResources().getDisplayMetrics().density);
            item.setPadding(padding, padding, padding, padding);
            item.setText(source);
            item.setTextColor(source.equals(map.baseLayer.getSource()) ? c.getResources().getColor(R.color.blue) : Color.BLACK);
            item.setOnClickListener(v -> {
                setBaseLayer(map, source);
                pop.dismiss();
            });
            list.addView(item);
        }
        pop.showAsDropDown(anchor);
    }

    /**
     * Centres the map on the extent of the config layer's shapes and zooms to show it all. False
     * when the map has no such shapes.
     */
    public boolean locateToMyArea(MapView mapView) {
        LoadedMap map = null;
        for (LoadedMap m : maps.values()) {
            if (m.mapView == mapView) {
                map = m;
            }
        }
        if (map == null || map.configLayer == null) {
            return false;
        }
        List<MapPos> poses = new ArrayList<>();
        for (VectorElement element : map.configLayer.getDataSource().getAll()) {
            if (element instanceof Polygon) {
                poses.addAll(((Polygon) element).getPoses());
            } else if (element instanceof Line) {
                poses.addAll(((Line) element).getPoses());
            } else if (element instanceof Point) {
                poses.add(((Point) element).getPos());
            }
        }
        if (poses.isEmpty()) {
            return false;
        }
        EPSG3857 mercator = new EPSG3857();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (MapPos pos : poses) {
            MapPos mec = mercator.fromWgs84(pos);
            minX = Math.min(minX, mec.getX());
            minY = Math.min(minY, mec.getY());
            maxX = Math.max(maxX, mec.getX());
            maxY = Math.max(maxY, mec.getY());
        }
        MapPos center = mercator.toWgs84(new MapPos((minX + maxX) / 2, (minY + maxY) / 2));
        mapView.setFocusPos(mapView.getOptions().getBaseProjection().fromWgs84(center), 0.5f);
        // At zoom z the 256 dp world tile spans 256 * 2^z dp; fit the larger side of the extent.
        double worldMetres = 2 * Math.PI * EPSG3857.EARTH_RADIUS;
        double sizeDp = Math.max(mapView.getWidth(), mapView.getHeight()) / mapView.getResources().getDisplayMetrics().density;
        double extent = Math.max(Math.max(maxX - minX, maxY - minY), 1);
        mapView.setZoom((float) Math.min(18, Math.log(worldMetres / extent * Math.max(sizeDp, 256) / 256) / Math.log(2)), 0.5f);
        return true;
    }

    /**
     * Forgets the map named by uuid and takes the layers it put on it away.
     */
    public static void clearCache(String uuid) {
        LoadedMap map = instance.maps.remove(uuid);
        if (map != null) {
            map.mapView.getLayers().remove(map.baseLayer);
            map.mapView.getLayers().remove(map.configLayer);
        }
    }

    public static void onDestroy() {
        for (String uuid : new ArrayList<>(instance.maps.keySet())) {
            clearCache(uuid);
        }
        instance.context = null;
        instance.mainUuid = null;
    }

    private LoadedMap get(String uuid) {
        return maps.get(uuid == null ? mainUuid : uuid);
    }

    private void setBaseLayer(LoadedMap map, String source) {
        if (map.baseLayer != null) {
            map.mapView.getLayers().remove(map.baseLayer);
        }
        map.baseLayer = new TileLayer(source);
        map.mapView.getLayers().insert(0, map.baseLayer);
    }
}
