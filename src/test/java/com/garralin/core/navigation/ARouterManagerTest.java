/*
 * Checks ARouterManager and NavigaCommon without starting any screen. The start… methods only
 * return intents, so the tests read their targets, data and extras; reflection reads the private
 * fields of serializable extras. previewShareCloud and acceptShareCloud start the cloud sync
 * service and keep the listener under its request id. acceptShareCloudResult calls it once and
 * ignores later results for that id. sendLocalCloudDatas passes the list to the "getShareClouds"
 * bus handler.
 */
package com.garralin.core.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garralin.core.R;
import com.garralin.core.bean.GeoPoint;
import com.garralin.core.bean.ShareCloud;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;
import com.garralin.core.listener.AcceptShareCloudListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARouterManagerTest {
    private final ARouterManager router = ARouterManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void intentsNameTheirTargetsAndExtras() throws Exception {
        Intent cloud = router.startToCloudMain();
        assertEquals("com.garralin.landprotect_guiyang", cloud.getComponent().getPackageName());
        assertEquals("com.garralin.cloudquery2.ui.MainActivity", cloud.getComponent().getClassName());

        Intent preview = router.startConfigTaskTubanPreview("biz", "{tb}", "[m]");
        assertEquals(NavigaCommon.CONFIG_TASK_TUBAN_PREVIEW, preview.getComponent().getClassName());
        assertEquals("{tb}", preview.getStringExtra("tuban"));
        assertEquals("[m]", preview.getStringExtra("medias"));
        assertEquals("t1", router.startConfigTaskTubanLocal("biz", "t1").getStringExtra("tbId"));
        assertEquals("u1,u2", router.startConfigTaskTubanSelectList("u1,u2").getStringExtra("targetUserIds"));

        // The GeoPoint is built as latitude then longitude, and the Baidu URI keeps that order:
        // location=26.5,106.7.
        assertEquals("baidumap://map/navi?location=26.5,106.7",
                router.startNavBaidu(new GeoPoint(26.5, 106.7)).getDataString());

        Intent chat = router.startToChat("7", "acc7", "张三", "科员", "r");
        assertEquals(1, chat.getIntExtra("chatType", 0));
        // The "personal" extra is a serializable object; its accid field is read by reflection
        // because the test has no accessor for it.
        assertEquals("acc7", field(chat.getSerializableExtra("personal"), "accid"));

        Object config = router.startToScanQR().getSerializableExtra("zxingConfig");
        // The scanner config gets the app's blue scan line and turns the beep off.
        assertEquals(R.color.blue, field(config, "scanLineColor"));
        assertEquals(false, field(config, "isPlayBeep"));
    }

    @Test
    public void shareResultCallsItsListenerOnce() {
        List<String> calls = new ArrayList<>();
        AcceptShareCloudListener listener = new AcceptShareCloudListener() {
            public void onSuccess(String requestId) { calls.add("ok " + requestId); }
            public void onError(String msg) { calls.add("error " + msg); }
        };
        shadowOf(app).clearStartedServices(); // the IM SDK's, started with the app
        // The service is started with a "tag" extra that tells preview from accept. The listener
        // is registered under the request id "r1".
        router.previewShareCloud(app, "r1", "NO.1", listener);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NavigaCommon.CLOUD_SYN_SERVICE, started.getComponent().getClassName());
        assertEquals("previewCloud", started.getStringExtra("tag"));

        router.acceptShareCloud(app, "r2", "NO.2", listener);
        assertEquals("acceptCloud", shadowOf(app).getNextStartedService().getStringExtra("tag"));

        // The first result for r1 reaches its listener. The second r1 result, and a result for an
        // id never requested, are dropped, so each listener is called once.
        router.acceptShareCloudResult("r1", true, null);
        router.acceptShareCloudResult("r1", false, "again");
        router.acceptShareCloudResult("r2", false, "无数据");
        router.acceptShareCloudResult("unknown", true, null);
        assertEquals(List.of("ok r1", "error 无数据"), calls);
    }

    @Test
    public void localCloudsReachTheGetShareCloudsHandler() {
        // A separate receiver keeps this test's bus registration from touching other objects. It
        // is unregistered once the main looper has delivered.
        Receiver receiver = new Receiver();
        RxBus.getInstance().register(receiver);
        List<ShareCloud> clouds = Collections.singletonList(new ShareCloud());
        router.sendLocalCloudDatas(clouds);
        shadowOf(Looper.getMainLooper()).idle();
        RxBus.getInstance().unRegister(receiver);
        // Identity, not equality: the handler gets the same list instance that was sent.
        assertTrue(receiver.got == clouds);
    }

    @Test
    public void pluginNames() {
        assertEquals("云查询", NavigaCommon.getPluginName(NavigaCommon.PLUGIN_CLOUD));
        assertEquals("Config.apk", NavigaCommon.getPluginApkName(NavigaCommon.PLUGIN_CONFIG));
        // Unknown input gets an empty string rather than null: a key with no name, a null key, and
        // the string "CLOUD".
        assertEquals("", NavigaCommon.getPluginName(NavigaCommon.PLUGIN_TASK));
        assertEquals("", NavigaCommon.getPluginApkName(null));
        assertFalse(NavigaCommon.getPluginName("CLOUD").length() > 0);
    }

    /**
     * The bus finds the handler through its annotation even though the method is private.
     */
    static class Receiver {
        Object got;

        @RegisterRxBus(method = "getShareClouds")
        private void getShareClouds(List<ShareCloud> clouds) {
            got = clouds;
        }
    }

    /**
     * Reads a field declared on the object's own runtime class, ignoring access modifiers.
     * getDeclaredField does not search superclasses, so the field must be declared there.
     */
    private static Object field(Object bean, String name) throws Exception {
        Field f = bean.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(bean);
    }
}
