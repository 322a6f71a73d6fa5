/*
 * Runs the cloud query Client against a local StubServer. setUp points BASEURL at the stub and
 * gives each test a fresh user database, with the dao used to check what was stored. The callbacks
 * only append to answers. await() then sleeps and idles the main looper until the expected count
 * of answers has arrived. send() posts a polygon and stores one row per returned service, keyed by
 * tag in clouds. fetchAll() then asks for every service's result.
 */
package com.garralin.cloudlib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.callback.OnAddCloudQueryCallback;
import com.garralin.cloudlib.callback.OnCloudResultCallback;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.ContentValue;
import com.garralin.cloudlib.db.manager.CloudDataManager;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.net.HttpResponse;
import com.garralin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    /**
     * A closed square spanning 0.03° of longitude by 0.02° of latitude near 29.5°N, about 2.9 km
     * by 2.2 km on the ground. That gives about 6.4e6 square metres, matching the mj range the
     * first test accepts.
     */
    private static final String IN_CHONGQING = "POLYGON((106.50 29.50, 106.53 29.50, 106.53 29.52, 106.50 29.52, 106.50 29.50))";
    /**
     * A shape outside the province that only the province-specific service rejects.
     */
    private static final String IN_BEIJING = "POLYGON((116.30 39.90, 116.33 39.90, 116.33 39.92, 116.30 39.90))";
    private StubServer server;
    private LocalCloudDao dao;
    /**
     * The client is taken while the test object is built, before setUp runs, so it must not need
     * the context at that point.
     */
    private final Client client = CloudManager.getInstance().getClient();
    /**
     * Callbacks append here and await() counts the entries, so each await's count is cumulative
     * until the list is cleared or taken from.
     */
    private final List<Object> answers = new ArrayList<>();
    private final Map<String, CloudQueryBean> clouds = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        // BASEURL must point at the stub before any request is made.
        CommonArgs.BASEURL = server.baseUrl();
        CloudManager.initContext(RuntimeEnvironment.getApplication());
        PathConstant.ROOT_PATH = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        CommonArgs.USERID = "u" + System.nanoTime();
        CloudManager.initUserDataCachePath(CommonArgs.USERID);
        dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits at most 500 rounds of 20 ms, about 10 s. Idling the main looper each round runs
     * callbacks posted to the main thread. On timeout the assertion message lists what did arrive.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && answers.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(answers.toString(), count, answers.size());
    }

    /** Sends the query and stores one row a service, as the query screen does. */
    private String send(String wkt) throws InterruptedException {
        CloudQueryBean query = new CloudQueryBean();
        query.wkts = List.of(wkt);
        client.addNewCloudQuery(query, new OnAddCloudQueryCallback() {
            @Override
            public void onSuccess(String requestId, List<CloudQueryBean> result) {
                for (CloudQueryBean cloud : result) {
                    // The rows are stored before the request id is added to answers, so they exist
                    // by the time await returns.
                    dao.insert(cloud.toLocalCloud(dao.getNewBhOrName(), LocalCloud.CLOUD));
                    clouds.put(cloud.tag, cloud);
                }
                answers.add(requestId);
            }

            @Override
            public void onFail(String msg) {
                answers.add("fail " + msg);
            }
        });
        await(1);
        // Taking the id out leaves answers empty, so the next await counts from zero.
        return (String) answers.remove(0);
    }

    private void fetchAll() throws InterruptedException {
        // One result is expected per stored service, hence the wait for clouds.size() answers. The
        // list is then cleared for the next step.
        client.getCloudResults(new ArrayList<>(clouds.values()), new OnCloudResultCallback() {
            @Override
            public void onResult(String cloudId, int isSuccess) {
                answers.add(isSuccess);
            }

            @Override
            public void onFail(String msg) {
                answers.add("fail " + msg);
            }
        });
        await(clouds.size());
        answers.clear();
    }

    @Test
    public void aQueryComesBackWithEachServicesResultKept() throws Exception {
        String requestId = send(IN_CHONGQING);
        // The stub answers the query with three services, stored under their tags.
        assertEquals(3, clouds.size());
        assertEquals("土地利用现状、永久基本农田", clouds.get("基础查询").analyzeType);
        fetchAll();
        assertTrue(dao.checkAllSuccessByRequestId(requestId));

        String cloudId = clouds.get("基础查询").cloudId;
        LocalCloud row = dao.getLocalCloudByRequestId(requestId).get(0);
        // The first row's area must lie between 6e6 and 8e6, in line with the square's size above.
        assertTrue(row.mj > 6e6 && row.mj < 8e6);
        byte[] picture = CloudDataManager.getInstance().getImage(cloudId, "img_tdlyxz", null, 1);
        // The first picture must decode as a bitmap, and the outline read at index 0 is WKT text.
        assertNotNull(BitmapFactory.decodeByteArray(picture, 0, picture.length));
        assertTrue(CloudDataManager.getInstance().getImageWkt(cloudId, "img_tdlyxz", null, 0).startsWith("POLYGON"));

        double sum = 0;
        for (List<ContentValue> line : dao.getTableContentValue(List.of("地类名称", "面积"), "tb_tdlyxz", cloudId)) {
            // Every area cell is text with exactly two decimals, such as "1234.56". The cells must
            // sum to the stored area within 1.
            assertTrue(line.get(1).value.matches("\\d+\\.\\d\\d"));
            sum += Double.parseDouble(line.get(1).value);
        }
        assertEquals(row.mj, sum, 1);
        String temporal = clouds.get("时序查询").cloudId;
        // The temporal service's table, filtered by the extra "2020" argument, has more than one
        // line.
        assertTrue(dao.getTableContentValue(List.of("地类名称", "面积"), "tb_lndlbh", temporal, "2020").size() > 1);
    }

    @Test
    public void aShapeOutsideTheProvinceFailsThereAndABadShapeIsRefused() throws Exception {
        String requestId = send(IN_BEIJING);
        fetchAll();
        // Only the province-specific service fails for this shape. The other two succeed, and the
        // failed one's table stays empty.
        assertEquals(List.of(clouds.get("重庆基础").cloudId), cloudIds(dao.getFailedLocalCLoud()));
        assertEquals(2, dao.getSuccessAnalysisLocalCloud(requestId).size());
        assertTrue(dao.getTableContentValue(List.of("类型", "面积"), "tb_stbhhx", clouds.get("重庆基础").cloudId).isEmpty());

        // An unclosed WKT is refused when it is posted, so send returns the failure text instead
        // of a request id.
        assertEquals("fail 图形无效", send("POLYGON((1 1, 2 2"));
    }

    @Test
    public void aRequestCanBeFetchedByItsIdUntilDeleted() throws Exception {
        String requestId = send(IN_CHONGQING);
        OnResultCallback callback = new OnResultCallback() {
            @Override
            public void onSuccess(HttpResponse result) {
                answers.add(result.getResult());
            }

            @Override
            public void onFail(String msg) {
                answers.add("fail " + msg);
            }
        };
        client.getCloudByRequestId(requestId, "1", callback);
        await(1);
        // The result fetched by id holds the same three services.
        assertEquals(3, ((List<?>) answers.get(0)).size());
        client.delRootCloudServiceFromServer(requestId, callback);
        // Counts are cumulative: the second answer comes from the delete and the third from
        // fetching again.
        await(2);
        client.getCloudByRequestId(requestId, "1", callback);
        await(3);
        // After the delete, the same request id is unknown to the server.
        assertEquals(List.of("删除成功", "fail 云查询不存在"), answers.subList(1, 3));
    }

    private static List<String> cloudIds(List<LocalCloud> rows) {
        List<String> ids = new ArrayList<>();
        for (LocalCloud row : rows) ids.add(row.cloudId);
        return ids;
    }
}
