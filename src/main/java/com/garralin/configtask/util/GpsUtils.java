/*
 * Keeps the GNSS receiver's latest satellite counts (used in the fix, and seen) in one
 * application-wide instance. addSatelliteListener registers with the platform: GnssStatus on API
 * 24 and up, GpsStatus below. Each report stores the counts and notifies the registered
 * OnSatelliteListeners. refreshSatellite then paints an indicator from those counts;
 * removeSatelliteListener undoes the registration.
 */
package com.garralin.configtask.util;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The satellites the device's GNSS receiver sees and uses for its fix, for the satellite indicator:
 * the icon is selected from MIN_FIX_SATELLITES used on, the text reads used/seen.
 */
public class GpsUtils {
    private static final String TAG = "GpsUtils";
    /** A fix needs at least four satellites. */
    private static final int MIN_FIX_SATELLITES = 4;
    /**
     * Built from the application context, so the singleton holds no activity.
     */
    private static GpsUtils instance;

    private final LocationManager locationManager;
    /**
     * A copy-on-write list lets listeners add or remove themselves while a report is being
     * delivered.
     */
    private final List<OnSatelliteListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the GnssStatus.Callback or the GpsStatus.Listener that was registered; non-null means
     * registered.
     */
    private Object statusListener;
    /**
     * Both counts stay 0 until the first report arrives.
     */
    private int usedCount;
    private int seenCount;

    public interface OnSatelliteListener {
        void onSatelliteChange();
    }

    public static synchronized GpsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GpsUtils(context.getApplicationContext());
        }
        return instance;
    }

    private GpsUtils(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Shows the latest satellite counts on the indicator. */
    public static void refreshSatellite(ImageView ivSatellite, TextView tvSatellite) {
        // Before getInstance has ever run it shows 0/0 with the icon not selected.
        int used = instance == null ? 0 : instance.usedCount;
        int seen = instance == null ? 0 : instance.seenCount;
        // The icon is selected from four used satellites on, e.g. "3/9" leaves it unselected and
        // "4/9" selects it.
        ivSatellite.setSelected(used >= MIN_FIX_SATELLITES);
        tvSatellite.setText(used + "/" + seen);
    }

    public void addOnSatelliteListener(OnSatelliteListener listener) {
        listeners.add(listener);
    }

    public void removeOnSatelliteListener(OnSatelliteListener listener) {
        listeners.remove(listener);
    }

    /** Starts listening to the receiver's satellite status. */
    public void addSatelliteListener() {
        // A second call while registered does nothing, so a status listener is never registered
        // twice.
        if (statusListener != null) {
            return;
        }
        try {
            // GnssStatus.Callback needs API 24 (N); older devices use the GpsStatus listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GnssStatus.Callback callback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        int used = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) used++;
                        }
                        onSatellites(used, status.getSatelliteCount());
                    }
                };
                // Reports are delivered on the main looper, so counts and listener calls happen on
                // the UI thread.
                locationManager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
                statusListener = callback;
            } else {
                GpsStatus.Listener listener = event -> {
                    // Only satellite-status events carry counts; other GPS events are ignored.
                    if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) return;
                    int used = 0;
                    int seen = 0;
                    // The seen count is how many satellites the status lists, and the used count
                    // is how many of them were used in the fix.
                    for (GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites()) {
                        seen++;
                        if (satellite.usedInFix()) used++;
                    }
                    onSatellites(used, seen);
                };
                locationManager.addGpsStatusListener(listener);
                statusListener = listener;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "没有定位权限", e);
        }
    }

    public void removeSatelliteListener() {
        // Unregisters with whichever API was used to register, then clears the field so
        // addSatelliteListener can register again.
        if (statusListener instanceof GpsStatus.Listener) {
            locationManager.removeGpsStatusListener((GpsStatus.Listener) statusListener);
        } else if (statusListener != null) {
            locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) statusListener);
        }
        statusListener = null;
    }

    /**
     * Counts are stored before listeners run, so a listener calling refreshSatellite sees the new
     * values.
     */
    private void onSatellites(int used, int seen) {
        usedCount = used;
        seenCount = seen;
        for (OnSatelliteListener listener : listeners) {
            listener.onSatelliteChange();
        }
    }
}
