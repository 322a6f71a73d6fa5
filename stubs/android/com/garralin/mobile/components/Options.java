/*
 * Stand-in for the maker's map SDK (not served): a map view's settings. The stand-in keeps them;
 * only the base projection changes what the view does.
 */
package com.garralin.mobile.components;

import com.garralin.mobile.projections.EPSG3857;
import com.garralin.mobile.projections.Projection;

public class Options {
    private Projection baseProjection = new EPSG3857();
    private int tileThreadPoolSize = 1;
    private boolean zoomViewEnble = true;
    private boolean rotatable = true;

    public Projection getBaseProjection() {
        return baseProjection;
    }

    public void setBaseProjection(Projection baseProjection) {
        this.baseProjection = baseProjection;
    }

    public void setTileThreadPoolSize(int tileThreadPoolSize) {
        this.tileThreadPoolSize = tileThreadPoolSize;
    }

    public void setZoomViewEnble(boolean zoomViewEnble) {
        this.zoomViewEnble = zoomViewEnble;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }
}
