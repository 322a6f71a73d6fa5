package com.garralin.core.mapload;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garralin.core.R;
import com.garralin.mobile.datasources.LocalSpatialIndexType;
import com.garralin.mobile.datasources.LocalVectorDataSource;
import com.garralin.mobile.layers.TileLayer;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.projections.EPSG4326;
import com.garralin.mobile.ui.MapView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Loads the app's maps: each map view handed to it gets a base map (streets or satellite imagery)
 * and, when asked, the config layer, and is known by the uuid it is given; the map init was given
 * is also known by a null uuid. The config layer (WGS84) is meant for the shapes of the user's
 * area; nothing puts any on it.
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
     * Would show the extent of the config layer's shapes of the user's area; nothing puts such
     * shapes on that layer, so there is no area to show: false.
     */
    public boolean locateToMyArea(MapView mapView) {
        return false;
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
