/*
 * Checks that CloudManager loads the nodes and items for an app key from a local StubServer
 * running under Robolectric. Each test starts a new stub, points CommonArgs.BASEURL at it and
 * gives the manager the application context. tearDown undoes what a test may leave on the shared
 * singleton. Every outcome goes through one callback that appends an "ok …" or "fail …" string to
 * answers, so the tests compare that list. Network answers arrive on the main looper, so the
 * helpers poll while idling it.
 */
package com.garralin.cloudlib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garralin.base.CommonArgs;
import com.garralin.cloudlib.bean.CloudNode;
import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.manager.net.HttpResponse;
import com.garralin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {
    private StubServer server;
    /**
     * The singleton outlives each test, which is why tearDown clears its nodes, flag and base URL.
     */
    private final CloudManager manager = CloudManager.getInstance();
    /**
     * Each callback call adds one entry in order, so a second or missing answer makes the
     * exact-list assertions fail.
     */
    private final List<String> answers = new ArrayList<>();
    private final OnResultCallback callback = new OnResultCallback() {
        @Override
        public void onSuccess(HttpResponse result) {
            answers.add("ok " + result.getResult());
        }

        @Override
        public void onFail(String msg) {
            answers.add("fail " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        CloudManager.initContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Releasing drops the loaded nodes and the static context, as the last test asserts.
        // Resetting the user-service flag and the Retrofit base URL keeps what setBaseUrl changed
        // from reaching the next test.
        manager.relese();
        CloudManager.isUserServie = false;
        RetrofitManager.getManager().setNewBaseUrl(null);
        server.stop();
    }

    private void initCloud() throws InterruptedException {
        manager.initCloud(Common.APPKEY, callback);
        // Polls for at most 500 × 20 ms, about 10 s, and idles the main looper on each pass so a
        // posted callback can run. It stops at the first answer. On a timeout, answers stays empty
        // and the assertions fail.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initCloudLoadsTheNodesAndItemsOfTheAppKey() throws Exception {
        // Pins the credentials the load is made with.
        assertEquals("lp-cloud-key", Common.APPKEY);
        assertEquals("lp-cloud-secret", Common.APPSECRET);
        initCloud();
        assertEquals(List.of("ok 成功!"), answers);
        assertEquals(2, manager.getNodeAndCloudItemsList().size());
        assertEquals("node-province", manager.getNodeIdByTag("重庆基础"));
        assertEquals("node-national", manager.getNodeIdByTag("时序查询"));
        // A tag that no loaded node carries gives null instead of throwing.
        assertNull(manager.getNodeIdByTag("高级查询"));
    }

    @Test
    public void aUsersOwnServiceGivesAllNodesInOneCall() throws Exception {
        // Switches the manager to a user's own service at the stub's address before loading.
        CloudManager.setBaseUrl(server.baseUrl());
        initCloud();
        assertEquals(List.of("ok 成功!"), answers);
        // Index 0 is the national node, so the list keeps the order the service returns.
        CloudNode national = manager.getNodeAndCloudItemsList().get(0);
        assertEquals("国家级节点", national.getName());
        assertEquals("img_yjjbnt", national.getItems().get(1).getTableContent().getImageTable().getName());
        assertEquals(List.of("地类名称", "面积"), national.getItems().get(0).getTableContent().getFields());
    }

    @Test
    public void offlineOrAnUnknownKeyIsRefusedThroughTheCallback() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second half of the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        manager.initCloud(Common.APPKEY, callback);
        // Asserted with no polling, so the offline refusal reaches the callback synchronously,
        // before any request.
        assertEquals(List.of("fail 请连接网络!"), answers);

        shadowOf(cm).setActiveNetworkInfo(online);
        answers.clear();
        manager.initCloud("other-key", callback);
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the prefix is checked because the failure text for an unknown key comes back from
        // the request.
        assertTrue(answers.get(0).startsWith("fail"));
        assertTrue(manager.getNodeAndCloudItemsList().isEmpty());
    }

    @Test
    public void releseDropsTheNodesAndALaterInitCloudStillAnswers() throws Exception {
        initCloud();
        manager.relese();
        assertTrue(manager.getNodeAndCloudItemsList().isEmpty());
        // The static context is cleared as well, so it has to be given again before the next load.
        assertNull(CloudManager.mContext);

        CloudManager.initContext(RuntimeEnvironment.getApplication());
        answers.clear();
        initCloud();
        assertEquals(List.of("ok 成功!"), answers);
        // Still two after a second load, so reloading replaces the nodes instead of appending to
        // them.
        assertEquals(2, manager.getNodeAndCloudItemsList().size());
    }
}
