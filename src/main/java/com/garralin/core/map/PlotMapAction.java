package com.garralin.core.map;

import com.garralin.mobile.core.MapPos;

/**
 * Drawing contract for a map plot. adjust is overloaded, so the argument list chooses
 * the behaviour.
 */
public interface PlotMapAction {
    void start();

    void multi();

    void revoke();

    void clear();

    void setWkt(String wkt);

    void adjust(String wkt);

    void adjust();

    void endAdjust();

    void addPos(MapPos pos);

    MapPos getCenter(DrawType drawType);

    String[] getWkt(DrawType drawType);

    String getWkt();

    boolean input(String wkt);

    void removeAll();

    /**
     * 移动引导点， 参考 MoveOrientation
     * @param moveOrientation
     * @param step
     */
    void moveAdjustPos(MoveOrientation moveOrientation, int step);
}
