/*
 * Robolectric tests of TrackDbManager, which stores track points for the signed-in user. setUp
 * gives each test a fresh CommonArgs.USERID, and tearDown calls clearInstance so the next
 * getInstance builds a new manager. Points go in through the insert helper, always at the same
 * position, and each test passes the shared err buffer and points list into the queries. The list
 * is refilled on every call, not appended to: a range query leaves 2 points, the pending query
 * then leaves 3 rather than 5.
 */
package com.garralin.configtasklib.patrol.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.configtasklib.patrol.bean.TrackPointEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackDbManagerTest {
    /**
     * Shared by every call in a test; each call must succeed.
     */
    private final StringBuffer err = new StringBuffer();
    private final List<TrackPointEntity> points = new ArrayList<>();

    @Before
    public void setUp() {
        // A different user each test, so earlier files are not reused.
        CommonArgs.USERID = "u" + System.nanoTime();
    }

    @After
    public void tearDown() {
        TrackDbManager.getInstance().clearInstance();
    }

    @Test
    public void pointsAreListedByTimeAndPendingUntilUploaded() {
        TrackDbManager track = TrackDbManager.getInstance();
        insert(track, "a", 100, 100);
        insert(track, "b", 200, 100);
        insert(track, "c", 300, 300);

        // The query runs over 100..300 by time. It returns b (200) and c (300) in that order but
        // not a (100), so the lower bound is left out and the upper one included.
        assertTrue(track.getTrackPointList(points, 100, 300, err));
        assertEquals("b", points.get(0).getId());
        assertEquals("c", points.get(1).getId());
        assertEquals(2, points.size());
        assertTrue(track.getNotUploadTrackPointList(points, err));
        assertEquals(3, points.size());
        // Highest batch of the three is 300; the first not-yet-uploaded batch is 100.
        assertEquals(300, track.getLastBatch());
        assertEquals(100, track.getFirstNotUploadBatch());

        // After all rows are marked uploaded, none are pending and the first pending batch reads
        // 0.
        assertTrue(track.updateAllUploaded());
        assertTrue(track.getNotUploadTrackPointList(points, err));
        assertEquals(0, points.size());
        assertEquals(0, track.getFirstNotUploadBatch());
        // A range starting at 0 returns all three rows; the third of them, c, must now be flagged
        // as uploaded.
        track.getTrackPointList(points, 0, 300, err);
        assertTrue(points.get(2).isIsapply());
    }

    @Test
    public void aFileWithoutBatchGetsTheColumn() {
        new File(PathConstant.getUserPath()).mkdirs();
        // Builds a track.db in the user folder whose track table has no batch column, holding one
        // row created at time 50.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(PathConstant.getUserPath() + "/track.db", null);
        old.execSQL("create table track(f_id NVARCHAR2 PRIMARY KEY, f_lon DOUBLE, f_lat DOUBLE, f_createtime INTEGER(4), f_isapply INTEGER(1) DEFAULT 0)");
        old.execSQL("insert into track(f_id, f_lon, f_lat, f_createtime) values ('old', 106.7, 26.5, 50)");
        old.close();

        // Opening that file must still allow an insert carrying a batch. The old row is listed
        // first with its latitude intact, and the new row follows with batch 60.
        TrackDbManager track = TrackDbManager.getInstance();
        insert(track, "new", 60, 60);
        assertEquals(60, track.getLastBatch());
        assertEquals(0, track.getFirstNotUploadBatch());
        assertTrue(track.getTrackPointList(points, 0, 100, err));
        assertEquals(26.5, points.get(0).getLat(), 0);
        assertEquals(60, points.get(1).getBatch());
    }

    @Test
    public void aManagerAskedForBeforeSignInOpensTheFileAfterIt() {
        // The manager is requested while signed out, then a user id is set. The later insert must
        // still succeed, so the file is opened once a user exists.
        CommonArgs.USERID = null;
        TrackDbManager.getInstance();
        CommonArgs.USERID = "u" + System.nanoTime();
        insert(TrackDbManager.getInstance(), "a", 100, 100);
    }

    /**
     * Inserts a point at a fixed position with the given id, creation time and batch, and asserts
     * the insert succeeds.
     */
    private void insert(TrackDbManager track, String id, long time, long batch) {
        TrackPointEntity point = new TrackPointEntity();
        point.setId(id);
        point.setLon(106.7);
        point.setLat(26.5);
        point.setCreatetime(time);
        point.setBatch(batch);
        assertTrue(track.insertTrackPoint(point, err));
    }
}
