/*
 * Tests LocalCloudDao on a real database under Robolectric. Each test sets the root path and a
 * fresh user id, then gets the dao from BaseDaoFactory, so each test starts from its own empty
 * database. The helper row() inserts one LocalCloud and returns it. The tests cover upsert by
 * cloudId, queries by analysis state, the grouped history list with search, favourites and delete,
 * and the choice of the next "NO.n" name.
 */
package com.garralin.cloudlib.db.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.cloudlib.SortType;
import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudlib.bean.ListCloudBean;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * The Robolectric runner supplies the application whose files directory holds the database.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCloudDaoTest {
    private LocalCloudDao dao;

    @Before
    public void setUp() {
        PathConstant.ROOT_PATH = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // A nanoTime-based id gives each test its own user data path. The tests rely on this, for
        // example when the first name expected is "NO.1".
        CommonArgs.USERID = "u" + System.nanoTime();
        CloudManager.initUserDataCachePath(CommonArgs.USERID);
        dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
    }

    /**
     * localName is "place " plus the request id, which the history search relies on: "ce r2"
     * matches "place r2".
     */
    private LocalCloud row(String requestId, String cloudId, String bhOrName, String cloudType, int isSuccess, long createTime) {
        LocalCloud cloud = new LocalCloud();
        cloud.requestId = requestId;
        cloud.cloudId = cloudId;
        cloud.bhOrName = bhOrName;
        cloud.localName = "place " + requestId;
        cloud.cloudType = cloudType;
        cloud.tag = "基础查询";
        cloud.noteId = "node-national";
        cloud.isSuccess = isSuccess;
        cloud.createTime = createTime;
        dao.insert(cloud);
        return cloud;
    }

    @Test
    public void insertUpsertsByCloudIdAndKeepsWhatItDoesNotSet() {
        // Getting the dao has created the cloud database file for this user.
        assertTrue(new File(Common.getCloudDbPath()).isFile());
        LocalCloud cloud = row("r1", "c1", "NO.1", LocalCloud.CLOUD, LocalCloud.ANALYSIS, 100);
        ListCloudBean fav = new ListCloudBean();
        fav.requestId = "r1";
        fav.isFavorite = true;
        assertTrue(dao.updateFav(fav));

        // This row carries only the cloudId and new values. It is found again under "r1"
        // afterwards, which shows insert updates the existing row with that cloudId rather than
        // adding one.
        LocalCloud again = new LocalCloud();
        again.cloudId = "c1";
        again.isSuccess = LocalCloud.SUCCESS;
        again.mj = 12.5;
        dao.insert(again);

        List<LocalCloud> rows = dao.getLocalCloudByRequestId("r1");
        assertEquals(1, rows.size());
        assertEquals(LocalCloud.SUCCESS, rows.get(0).isSuccess);
        // The favourite, set through the request id before the upsert, survives the upsert as 1.
        assertEquals(1, rows.get(0).isFavorite);
        assertEquals(12.5, rows.get(0).mj, 0);
        // bhOrName and createTime were not set on the second object, so they keep their first
        // values.
        assertEquals(cloud.bhOrName, rows.get(0).bhOrName);
        assertEquals(100, rows.get(0).createTime);
    }

    @Test
    public void rowsAreListedByStateUntilTheRequestIsAllDone() {
        row("r1", "c1", "NO.1", LocalCloud.CLOUD, LocalCloud.SUCCESS, 100);
        row("r1", "c2", "NO.1", LocalCloud.CLOUD, LocalCloud.FAIL, 100);
        row("r1", "c3", "NO.1", LocalCloud.CLOUD, LocalCloud.ANALYSIS, 100);
        row("r2", "c4", "NO.2", LocalCloud.CLOUD, LocalCloud.SUCCESS, 200);

        // The count is 2 because it covers successful rows of every request, here c1 and c4. The
        // per-request form returns only c1.
        assertEquals(2, dao.getSuccessAnalysisLocalCloud().size());
        assertEquals("c1", dao.getSuccessAnalysisLocalCloud("r1").get(0).cloudId);
        assertEquals("c2", dao.getFailedLocalCLoud().get(0).cloudId);
        assertEquals("c3", dao.getUnsuccessAnalysisLocalCloud().get(0).cloudId);
        assertEquals("r1", dao.getRequestIdByCloudId("c3"));
        // "r1" is not all done while c2 has failed and c3 is still analysing. "r2" has only a
        // successful row.
        assertFalse(dao.checkAllSuccessByRequestId("r1"));
        assertTrue(dao.checkAllSuccessByRequestId("r2"));

        dao.updateSuccess("c2", LocalCloud.SUCCESS);
        dao.updateSuccess("c3", LocalCloud.SUCCESS);
        // Once both remaining rows are marked successful, "r1" counts as all done.
        assertTrue(dao.checkAllSuccessByRequestId("r1"));
    }

    @Test
    public void theHistoryCountsSearchesKeepsFavouritesAndDeletes() {
        row("r1", "c1", "NO.1", LocalCloud.CLOUD, LocalCloud.SUCCESS, 100);
        row("r1", "c2", "NO.1", LocalCloud.CLOUD, LocalCloud.FAIL, 100);
        row("r1", "c3", "NO.1", LocalCloud.CLOUD, LocalCloud.ANALYSIS, 100);
        row("r2", "c4", "NO.2", LocalCloud.SHARECLOUD, LocalCloud.SUCCESS, 300);
        row("r3", "c5", "NO.3", LocalCloud.SNAPCLOUD, LocalCloud.SUCCESS, 200);

        // Rows are grouped per request id. "r3" is left out, as its only row is a snapshot type,
        // so two beans come back, and descending createTime puts "r2" (300) before "r1" (100).
        List<ListCloudBean> list = dao.getListCloudBeans(0, 0, SortType.Desc, null, false);
        assertEquals(2, list.size());
        assertEquals("r2", list.get(0).requestId);
        ListCloudBean r1 = list.get(1);
        assertEquals("place r1", r1.address);
        // The three r1 rows give finishNum 1, failNum 1 and totalNum 3.
        assertEquals(1, r1.finishNum);
        assertEquals(1, r1.failNum);
        assertEquals(3, r1.totalNum);
        // With the first argument 1 instead of 0, only one of the two beans comes back.
        assertEquals(1, dao.getListCloudBeans(1, 0, SortType.Desc, null, false).size());

        assertEquals("r2", dao.getListCloudBeans(0, 0, SortType.Asc, "ce r2", false).get(0).requestId);
        // A search that matches nothing, "NO.3" belonging to the excluded snapshot request,
        // returns null rather than an empty list. So does the favourites-only list before any
        // favourite exists.
        assertNull(dao.getListCloudBeans(0, 0, SortType.Asc, "NO.3", false));
        assertNull(dao.getListCloudBeans(0, 0, SortType.Asc, null, true));
        r1.isFavorite = true;
        // The bean from the list is reused. Its requestId is what selects the rows to mark.
        dao.updateFav(r1);
        list = dao.getListCloudBeans(0, 0, SortType.Asc, null, true);
        assertEquals("r1", list.get(0).requestId);
        assertTrue(list.get(0).isFavorite);

        ListCloudBean bean = dao.getListCloudBean("r1");
        assertEquals("NO.1", bean.bhOrName);
        assertEquals(100, bean.createTime);
        // Deleting "r1" removes its bean and all three of its rows. The rows of "r2" and "r3"
        // remain, the snapshot one included.
        assertTrue(dao.delete("r1"));
        assertNull(dao.getListCloudBean("r1"));
        assertTrue(dao.getLocalCloudByRequestId("r1").isEmpty());
        assertEquals(2, dao.getLocalCloudList(0, 0, SortType.Asc).size());
    }

    @Test
    public void theNextNameIsTheLargestNumberPlusOne() {
        // An empty table gives "NO.1".
        assertEquals("NO.1", dao.getNewBhOrName());
        row("r9", "c9", "NO.9", LocalCloud.CLOUD, LocalCloud.SUCCESS, 100);
        row("r10", "c10", "NO.10", LocalCloud.CLOUD, LocalCloud.SUCCESS, 100);
        row("rx", "cx", "mine", LocalCloud.CLOUD, LocalCloud.SUCCESS, 100);
        // The numbers are compared as numbers: 10 beats 9, so the result is "NO.11", and "mine"
        // has no number and is ignored.
        assertEquals("NO.11", dao.getNewBhOrName());
    }
}
