/*
 * Drives AMapLocationUtil through Robolectric's location manager. A simulated or last-known fix
 * reaches both the listener added in start() and the RxBus "refreshLocation" handler. The bean
 * sent on the bus is the one the util keeps as its last location. With every provider off, only
 * the listener's failure call happens. setUp and tearDown pair the bus registration, so each test
 * starts with only this instance receiving.
 */
package com.garralin.core.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMapLocationUtilTest {
    private final List<String> calls = new ArrayList<>();
    private final List<LocationRefreshBean> refreshed = new ArrayList<>();
    private ShadowLocationManager shadowLocationManager;
    private AMapLocationUtil util;

    /**
     * Receives the bean the util sends on the bus, so tests can compare it with the listener's
     * calls and with getLastLocation().
     */
    @RegisterRxBus(method = "refreshLocation")
    private void refreshLocation(LocationRefreshBean bean) {
        refreshed.add(bean);
    }

    /**
     * Every test starts with both location permissions granted and GPS enabled. The network
     * provider is left as Robolectric has it unless a test turns it on.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowLocationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RxBus.getInstance().register(this);
    }

    @After
    public void tearDown() {
        RxBus.getInstance().unRegister(this);
        // util is set only by start(), so a test that never calls it has nothing to destroy.
        if (util != null) {
            util.onDestroy();
        }
    }

    /**
     * Gets the singleton and records each callback as text, a success as "lon,lat isFirstLoc" and
     * a failure as its message, so the order of calls can be asserted as one list.
     */
    private void start() {
        util = AMapLocationUtil.getInstance(RuntimeEnvironment.getApplication());
        util.addOnAMapLocationListener(new AMapLocationUtil.OnAMapLocationListener() {
            @Override
            public void onAMapLocationSuccess(LocationRefreshBean bean, boolean isFirstLoc) {
                calls.add(bean.getLon() + "," + bean.getLat() + " " + isFirstLoc);
            }

            @Override
            public void onAMapLocationFail(String errorInfo) {
                calls.add(errorInfo);
            }
        });
    }

    /**
     * Accuracy is fixed at 8 so the bean's accuracy can be checked. The time lets a test order two
     * fixes, and the fix with the larger time is the newer one.
     */
    private static Location fix(double lon, double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(8);
        location.setTime(time);
        return location;
    }

    @Test
    public void aFixReachesTheListenersAndTheRefreshLocationHandlers() {
        start();
        assertNull(util.getLastLocation());
        // Nothing has arrived before this, so the fix below is the first one and the listener's
        // flag is true.
        shadowLocationManager.simulateLocation(fix(106.5, 29.5, 1000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("106.5,29.5 true"), calls);
        assertEquals(1, refreshed.size());
        LocationRefreshBean bean = refreshed.get(0);
        // assertSame, not equals: the util keeps the very object it put on the bus.
        assertSame(bean, util.getLastLocation());
        assertEquals(106.5, bean.getLon(), 0);
        assertEquals(29.5, bean.getLat(), 0);
        assertEquals(8f, bean.getAccuracy(), 0);
    }

    @Test
    public void startLocationHandsOnTheNewestFixTheDeviceHas() {
        start();
        shadowLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(106.1, 29.1, 1000));
        shadowLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(106.2, 29.2, 2000));
        // The startLocation action carries a string as its data here. The next test sends it with
        // no data, and both forms start a location request.
        RxBus.getInstance().sendDataActoin("NewAddCloudFragment", "startLocation");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, refreshed.size());
        assertEquals(106.2, refreshed.get(0).getLon(), 0);
        assertEquals(List.of("106.2,29.2 true"), calls);
    }

    @Test
    public void withNoProviderOnTheListenersAreToldAndNoFixIsSent() {
        start();
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(106.1, 29.1, 1000));
        RxBus.getInstance().sendDataActoin("startLocation");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("定位服务未开启"), calls);
        assertEquals(0, refreshed.size());
    }
}
