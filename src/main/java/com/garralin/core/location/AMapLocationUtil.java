package com.garralin.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's position, from the device's GPS and network providers. Each fix goes to the listeners
 * and, as the core RxBus action "refreshLocation" with a LocationRefreshBean, to every screen
 * registered for it; the "startLocation" action asks for a fresh fix.
 */
public class AMapLocationUtil implements LocationListener {
    private static final String TAG = "AMapLocationUtil";
    private static final long INTERVAL_MS = 2000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static AMapLocationUtil instance;

    private final LocationManager locationManager;
    private final List<OnAMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationRefreshBean lastLocation;
    private boolean isFirstLoc = true;

    public interface OnAMapLocationListener {
        void onAMapLocationSuccess(LocationRefreshBean locationRefreshBean, boolean isFirstLoc);

        void onAMapLocationFail(String errorInfo);
    }

    /**
     * The one instance; the first call starts locating.
     */
    public static synchronized AMapLocationUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AMapLocationUtil(context.getApplicationContext());
        }
        return instance;
    }

    private AMapLocationUtil(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        RxBus.getInstance().register(this);
        requestUpdates();
    }

    public void addOnAMapLocationListener(OnAMapLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * The latest fix; null before the first.
     */
    public LocationRefreshBean getLastLocation() {
        return lastLocation;
    }

    /**
     * Stops locating; the next getInstance starts again.
     */
    public void onDestroy() {
        locationManager.removeUpdates(this);
        RxBus.getInstance().unRegister(this);
        listeners.clear();
        synchronized (AMapLocationUtil.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Asks again for updates (a permission may have been granted since) and hands on at once the
     * newest fix the device already has.
     */
    @RegisterRxBus(method = "startLocation")
    private void startLocation() {
        locationManager.removeUpdates(this);
        if (!requestUpdates()) {
            return;
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            onLocationChanged(newest);
        }
    }

    /**
     * Listens to each enabled provider; false, telling the listeners, when none can be used.
     */
    private boolean requestUpdates() {
        boolean any = false;
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, this, Looper.getMainLooper());
                    any = true;
                }
            }
        } catch (SecurityException e) {
            fail("没有定位权限");
            return false;
        }
        if (!any) {
            fail("定位服务未开启");
        }
        return any;
    }

    private void fail(String errorInfo) {
        Log.e(TAG, errorInfo);
        for (OnAMapLocationListener listener : listeners) {
            listener.onAMapLocationFail(errorInfo);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationRefreshBean bean = new LocationRefreshBean(location.getLongitude(), location.getLatitude(), location.getAccuracy());
        lastLocation = bean;
        boolean first = isFirstLoc;
        isFirstLoc = false;
        for (OnAMapLocationListener listener : listeners) {
            listener.onAMapLocationSuccess(bean, first);
        }
        RxBus.getInstance().sendDataActoin(bean, "refreshLocation");
    }

    // Before Android 10 these have no default body.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
