/*
 * Registers this object with NetworkManager and fires connectivity broadcasts after changing the
 * active network in Robolectric's ConnectivityManager. Each @Network method is called when the
 * current type matches its annotation: AUTO for any type, WIFI only for Wi-Fi. After
 * unRegisterAll, a further broadcast calls nothing.
 */
package com.garralin.core.networkobsever;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * AUTO receives every change, including the loss of any network, which arrives as NONE.
     */
    @Network(NetType.AUTO)
    public void any(NetType type) { calls.add("auto " + type); }

    /**
     * Called only when the new type is Wi-Fi, so the later NONE broadcast does not add a second
     * "wifi".
     */
    @Network(NetType.WIFI)
    private void wifi(NetType type) { calls.add("wifi"); }

    @Test
    public void connectionChangesReachTheMatchingMethods() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager manager = NetworkManager.getDefalut();
        manager.initContext(app);
        manager.register(this);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // With no active network the type is NONE, reaching only the AUTO method.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is registered any more, so the third broadcast must leave the three calls as
        // they are.
        manager.unRegisterAll();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Sorted because the test does not fix the order in which the two methods run for the
        // Wi-Fi broadcast.
        calls.sort(null);
        assertEquals(List.of("auto NONE", "auto WIFI", "wifi"), calls);
    }
}
