/*
 * Builds a map inside a clickable FrameLayout, loads a base map into it through MapHelper, and
 * draws the given tubans' WKT shapes as polygons on a vector layer. After drawing, the map centres
 * on the envelope of all the shapes at zoom 16. showTubans may be called before the view exists:
 * it only stores the list, and onCreateView then draws it. The map's cache is released by the uuid
 * loadNewMap returned.
 */
package com.garralin.configtasklib.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.core.Common;
import com.garralin.core.mapload.MapHelper;
import com.garralin.core.util.MapUtil;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.datasources.LocalSpatialIndexType;
import com.garralin.mobile.datasources.LocalVectorDataSource;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.projections.EPSG4326;
import com.garralin.mobile.projections.Projection;
import com.garralin.mobile.ui.MapView;
import com.garralin.mobile.vectorelements.Polygon;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.util.Collections;
import java.util.List;

/**
 * A map of a task's tubans: the tuban it is opened for (the plot screen the manifest's CONFIG_PLOT
 * names is this or a subclass), or the tubans it is shown; the map centres on their shapes.
 */
public class PlotMapFragment extends Fragment {
    /**
     * The fill uses the line colour's RGB with a lower alpha byte (0x55 against 0xff), so the map
     * shows through the shapes.
     */
    private static final int FILL_COLOR = 0x557cfc00;
    private static final int LINE_COLOR = 0xff7cfc00;

    protected final String bizId;
    protected final TaskTuban tuban;
    protected MapView mapView;
    private String mapUuid;
    private LocalVectorDataSource dataSource;
    /**
     * Holds the latest list given, so that onCreateView draws it even when showTubans ran before
     * the view existed.
     */
    private List<TaskTuban> tubans;

    public PlotMapFragment(String bizId, TaskTuban tuban) {
        this.bizId = bizId;
        this.tuban = tuban;
        // A null tuban gives an empty list, so nothing is drawn until showTubans is called.
        tubans = tuban == null ? Collections.emptyList() : Collections.singletonList(tuban);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());
        // A clickable layout takes the touches that reach it, so they do not pass to views beneath
        // it.
        layout.setClickable(true);
        mapView = new MapView(getContext());
        mapView.getOptions().setBaseProjection(new EPSG4326());
        layout.addView(mapView);
        mapUuid = MapHelper.loadNewMap(mapView, true);
        // The source uses the map's own base projection, the same one the polygons are built with
        // below, so they line up.
        dataSource = new LocalVectorDataSource(mapView.getOptions().getBaseProjection(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        mapView.getLayers().add(new VectorLayer(dataSource));
        showTubans(tubans);
        return layout;
    }

    /** Draws these tubans' shapes (SHAPE1, else SHAPE) in place of those drawn before. */
    public void showTubans(List<TaskTuban> tubans) {
        this.tubans = tubans;
        // Before onCreateView there is no map or data source; the list is drawn later.
        if (mapView == null) {
            return;
        }
        dataSource.clear();
        Projection projection = mapView.getOptions().getBaseProjection();
        // A new Envelope starts null and grows with each shape read; if no shape is read it stays
        // null and the map does not move.
        Envelope extent = new Envelope();
        for (TaskTuban tb : tubans) {
            String shape = TextUtils.isEmpty(tb.getShape1()) ? tb.getShape() : tb.getShape1();
            if (TextUtils.isEmpty(shape)) {
                continue;
            }
            try {
                Geometry geometry = new WKTReader().read(shape);
                // When core's is_gcj02 flag is set, the shapes go through MapUtil's Gcj02 builder
                // instead of the plain one.
                List<Polygon> polygons = Common.is_gcj02
                        ? MapUtil.getGcj02PolygonListFromGeom(projection, geometry, FILL_COLOR, LINE_COLOR)
                        : MapUtil.getPolygonListFromGeom(projection, geometry, FILL_COLOR, LINE_COLOR);
                for (Polygon polygon : polygons) {
                    dataSource.add(polygon);
                }
                // A shape that fails to parse throws before this line, so the catch skips it and
                // it leaves the extent unchanged.
                extent.expandToInclude(geometry.getEnvelopeInternal());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!extent.isNull()) {
            // The extent is in the shapes' own coordinates and getPosOnMapFrom84 converts its
            // centre. For example, envelopes spanning x 110..111 and 112..113 give a centre x of
            // 111.5.
            mapView.setFocusPos(MapUtil.getPosOnMapFrom84(projection, new MapPos(extent.centre().x, extent.centre().y)), 0.5f);
            mapView.setZoom(16f, 0.5f);
        }
    }

    @Override
    public void onDestroyView() {
        // Releases what MapHelper holds for this map; mapUuid comes from loadNewMap in
        // onCreateView.
        MapHelper.clearCache(mapUuid);
        super.onDestroyView();
    }
}
