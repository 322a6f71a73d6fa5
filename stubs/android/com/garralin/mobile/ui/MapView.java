/*
 * Stand-in for the maker's map SDK (not served): a map view that keeps its settings, layers,
 * focus position and zoom, and turns a tap into a map position for its MapEventListener. It draws
 * nothing: there is no rendering engine.
 */
package com.garralin.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.garralin.mobile.components.Options;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.layers.Layers;
import com.garralin.mobile.projections.EPSG3857;
import com.garralin.mobile.projections.Projection;

public class MapView extends View {
    /** Tiles are 256 dp wide; at zoom 0 one tile shows the whole world. */
    private static final double TILE_SIZE = 256;
    private static final EPSG3857 MERCATOR = new EPSG3857();

    private final Options options = new Options();
    private final Layers layers = new Layers();
    private MapPos focusPos = new MapPos(0, 0);
    private float zoom = 0;
    private MapEventListener mapEventListener;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Options getOptions() {
        return options;
    }

    public Layers getLayers() {
        return layers;
    }

    /** The position in the base projection to show at the centre; the duration is not animated. */
    public void setFocusPos(MapPos pos, float durationSeconds) {
        focusPos = pos;
    }

    public MapPos getFocusPos() {
        return focusPos;
    }

    public void setZoom(float zoom, float durationSeconds) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }

    public void setMapEventListener(MapEventListener mapEventListener) {
        this.mapEventListener = mapEventListener;
    }

    /** The base projection's position under a point of the view, in pixels from its top left. */
    public MapPos screenToMap(float x, float y) {
        Projection projection = options.getBaseProjection();
        MapPos center = MERCATOR.fromWgs84(projection.toWgs84(focusPos));
        double metresPerPixel = 2 * Math.PI * EPSG3857.EARTH_RADIUS
                / (TILE_SIZE * Math.pow(2, zoom) * getResources().getDisplayMetrics().density);
        MapPos pos = new MapPos(center.getX() + (x - getWidth() / 2.0) * metresPerPixel,
                center.getY() - (y - getHeight() / 2.0) * metresPerPixel);
        return projection.fromWgs84(MERCATOR.toWgs84(pos));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                performClick();
                if (mapEventListener != null) {
                    mapEventListener.onMapClicked(screenToMap(event.getX(), event.getY()));
                }
            }
        }
        return true;
    }
}
