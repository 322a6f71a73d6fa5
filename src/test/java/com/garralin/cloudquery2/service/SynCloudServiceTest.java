/*
 * Checks how a shared cloud query is accepted, from start to finish. A query is first added
 * through the manager's client to get a request id. ARouterManager.acceptShareCloud is then asked
 * to accept that id, which starts SynCloudService. Robolectric only records started services, so
 * the test builds and runs the service itself and waits for the listener. setUp fixes the base
 * URL, the user id "u9" and a root path in a temporary folder, and the saved rows are read back
 * through LocalCloudDao.
 */
package com.garralin.cloudquery2.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.callback.OnAddCloudQueryCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.core.listener.AcceptShareCloudListener;
import com.garralin.core.navigation.ARouterManager;
import com.garralin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SynCloudServiceTest {
    /**
     * A new folder for each test keeps database files from an earlier run out of this one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener outcome is added as "ok <id>" or "error <msg>" so one list assertion covers
     * both paths.
     */
    private final List<String> calls = new ArrayList<>();
    private final AcceptShareCloudListener listener = new AcceptShareCloudListener() {
        public void onSuccess(String requestId) { calls.add("ok " + requestId); }
        public void onError(String msg) { calls.add("error " + msg); }
    };
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        CommonArgs.USERID = "u9";
        // The root path goes to the temporary folder before the cache path for the same user id is
        // set up.
        PathConstant.ROOT_PATH = tmp.getRoot().getPath();
        CloudManager.initContext(app);
        CloudManager.initUserDataCachePath("u9");
    }

    @After
    public void tearDown() {
        // Releases the shared manager so its state does not reach the next test.
        CloudManager.getInstance().relese();
        server.stop();
    }

    private void accept(String requestId) throws InterruptedException {
        ARouterManager.getInstance().acceptShareCloud(app, requestId, "共享1", listener);
        Intent intent;
        // Skips any other services the accept call starts until the intent for SynCloudService
        // comes up. If it never does, getNextStartedService returns null and the loop throws,
        // which fails the test.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!SynCloudService.class.getName().equals(intent.getComponent().getClassName()));
        // Runs the service with the captured intent: create, then one start command with flags 0
        // and start id 1.
        Robolectric.buildService(SynCloudService.class, intent).create().startCommand(0, 1);
        // Waits up to about 10 s, idling the main looper, for the listener to be called.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anAcceptedShareIsKeptAsSharedQueriesAndTheListenerCalled() throws Exception {
        List<String> requestIds = new ArrayList<>();
        CloudQueryBean query = new CloudQueryBean();
        // A closed square of 0.01° on each side, given as lon/lat with the first point repeated at
        // the end.
        query.wkts = List.of("POLYGON((106.5 29.5,106.51 29.5,106.51 29.51,106.5 29.51,106.5 29.5))");
        CloudManager.getInstance().getClient().addNewCloudQuery(query, new OnAddCloudQueryCallback() {
            public void onSuccess(String requestId, List<CloudQueryBean> clouds) { requestIds.add(requestId); }
            public void onFail(String msg) { requestIds.add(msg); }
        });
        // Success and failure both land in requestIds, so a failed add would be passed on as if it
        // were the id.
        for (int i = 0; i < 500 && requestIds.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String requestId = requestIds.get(0);
        accept(requestId);
        assertEquals(List.of("ok " + requestId), calls);
        List<LocalCloud> rows = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class).getLocalCloudByRequestId(requestId);
        // One accepted share is stored as three rows under the request id. Each row is marked as
        // shared, carries the name given to acceptShareCloud and has the analysis state.
        assertEquals(3, rows.size());
        for (LocalCloud row : rows) {
            assertEquals(LocalCloud.SHARECLOUD, row.cloudType);
            assertEquals("共享1", row.bhOrName);
            assertEquals(LocalCloud.ANALYSIS, row.isSuccess);
        }

        // Cleared so that only the answer for the unknown id is compared.
        calls.clear();
        accept("no-such-request");
        // An id the stub does not know comes back through onError with the server's message, not
        // through onSuccess.
        assertEquals(List.of("error 云查询不存在"), calls);
    }
}
