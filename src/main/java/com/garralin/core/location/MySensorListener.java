package com.garralin.core.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Hands the compass azimuth (degrees from north, of an orientation sensor) to the location overlay.
 */
public class MySensorListener implements SensorEventListener {
    private MapLocationOverlay overlay;

    public void setMapLocationOverlay(MapLocationOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (overlay != null) {
            overlay.onRefreshAzimuth(event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
