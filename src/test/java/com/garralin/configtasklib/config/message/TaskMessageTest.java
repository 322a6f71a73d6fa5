/*
 * Robolectric tests of how configurable tasks react to messages, run against a local StubServer.
 * Before each test, setUp points CommonArgs.BASEURL at a freshly started stub, gives the run a new
 * user id and initializes DealMessageManager, in that order, before any message is dealt. Messages
 * arrive in two ways: as a push started through SynConfigTaskService, or built by the deal helper
 * and handed straight to DealMessageManager.dealMessage. The results are read back from three
 * places: the lowertask.db note for each bizId, the per-task database opened through
 * TaskDataManagerFactory, and the message content provider. tearDown clears the factory's cached
 * managers and stops the stub, so the next test starts with nothing held.
 */
package com.garralin.configtasklib.config.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDebug;
import android.net.Uri;
import android.os.Looper;

import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.dao.LowerTaskNoteDao;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.manager.HandleTaskManager;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.service.SynConfigTaskService;
import com.garralin.stub.StubServer;
import com.igexin.sdk.message.GTNotificationMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The task messages: a push through the service, and what each message does to the tasks held. */
@RunWith(RobolectricTestRunner.class)
public class TaskMessageTest {
    /**
     * Content URI of the message provider. isRead queries it, and the read-flag update goes to
     * this URI with "Update/1" appended.
     */
    private static final Uri MESSAGES = Uri.parse("content://com.garralin.landprotect_guiyang.GwMessageProvider/GwMessage");
    private final Application app = RuntimeEnvironment.getApplication();
    private final HandleTaskManager tasks = HandleTaskManager.getInstance();
    /**
     * Started in setUp and stopped in tearDown, so every test gets its own server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        // nanoTime makes this user id differ from the ones earlier tests used, so state kept per
        // user is not shared between tests.
        CommonArgs.USERID = "u" + System.nanoTime();
        // Must run before any test calls DealMessageManager.getInstance() through deal.
        DealMessageManager.init(app);
    }

    @After
    public void tearDown() {
        // Drops the cached TaskDataManagers, so a later test opens its task databases again
        // instead of reusing this test's handles.
        TaskDataManagerFactory.clear();
        server.stop();
    }

    @Test
    public void pushedAssignmentIsStoredAndItsMessageCanBeRead() throws Exception {
        // Lets the code under test draw overlays, as if the user had granted that permission.
        ShadowSettings.setCanDrawOverlays(true);
        GTNotificationMessage push = new GTNotificationMessage();
        push.setMessageId("m1");
        push.setTaskId("biz1");
        push.setTitle("新任务");
        push.setContent("请调查");
        // The service reads the push from the "msg" extra; the time and area code travel with it
        // as string extras.
        Intent intent = new Intent(app, SynConfigTaskService.class)
                .putExtra("msg", push).putExtra("time", "1700000000000").putExtra("areacode", "520102");
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(SynConfigTaskService.class, intent).create().startCommand(0, 1);
        // Polls for up to 400 × 25 ms = 10 s. Each pass idles the main looper so work posted there
        // runs, and the loop stops at the first broadcast.
        for (int i = 0; i < 400 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("new.msg", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The assignment must leave exactly one note for biz1, naming table tb_biz1 at table
        // version 1.
        LowerTaskNote note = note("biz1");
        assertEquals("tb_biz1", note.tableName);
        assertEquals(Integer.valueOf(1), note.tableVersion);
        TaskDataManager data = TaskDataManagerFactory.getTaskDataManager("biz1", note.locapath);
        // The first assignment the stub serves yields three tuban rows, and later tests build on
        // that baseline.
        assertEquals(3, count(data, note.tableName));
        assertTrue(data.getDaoFactory().checkTableExist(MediaDao.class, Media.class));

        ContentResolver resolver = app.getContentResolver();
        // The message starts unread (0). The update passes the message id as the selection
        // argument and must flip the flag to 1.
        assertEquals(0, isRead(resolver, "m1"));
        resolver.update(Uri.withAppendedPath(MESSAGES, "Update/1"), new ContentValues(), null, new String[]{"m1"});
        assertEquals(1, isRead(resolver, "m1"));
    }

    @Test
    public void aStartWithoutAMessageIsPassedOver() {
        // The service is built without an intent. The test passes as long as neither a null intent
        // nor an empty one throws.
        SynConfigTaskService service = Robolectric.buildService(SynConfigTaskService.class).create().get();
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent(), 0, 2);
    }

    @Test
    public void eachOfTwoPushesInARowClosesItsOwnDialog() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        CommonArgs.USERID = null;   // no user: each message fails at once
        SynConfigTaskService service = Robolectric.buildService(SynConfigTaskService.class).create().get();
        // Both pushes are started back to back, with start ids 1 and 2, before the main looper is
        // idled even once.
        for (int i = 1; i <= 2; i++) {
            GTNotificationMessage push = new GTNotificationMessage();
            push.setTaskId("biz" + i);
            service.onStartCommand(new Intent().putExtra("msg", push), 0, i);
        }
        // Waits up to 10 s while any dialog that has been shown is still showing.
        for (int i = 0; i < 400 && ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly two dialogs must have been shown and none left open, meaning each push opened
        // one dialog and closed it.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void anUpgradeWhoseRowsCannotBeCopiedKeepsTheTaskAsItWas() throws Exception {
        assign("biz7");
        LowerTaskNote note = note("biz7");
        TaskDataManagerFactory.getTaskDataManager("biz7", note.locapath).updataStatus("biz7", "biz7_1", 3);
        // the upgrade holds the tubans held here, so their rows are refused by their keys
        File upgrade = new File(Common.getConfigTaskDbPath(), "biz7_new.db");
        // The copy starts from the live database, so the same tuban keys exist on both sides.
        Files.copy(new File(note.locapath).toPath(), upgrade.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(upgrade.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Raising the version to 2 makes updateTask take the upgrade path rather than append.
        db.execSQL("update " + BaseDao.getTableName(TableInfo.class) + " set f_tableversion = 2");
        // Resets every status in the copy, so a kept status of 3 afterwards proves the original
        // rows survived.
        db.execSQL("update " + note.tableName + " set f_status = 0");
        db.close();
        try {
            // The update must throw IllegalAccessException. Afterwards the note must still read
            // version 1 and biz7_1 must still have status 3.
            tasks.updateTask("biz7", upgrade.getPath());
            fail();
        } catch (IllegalAccessException expected) {
        }
        assertEquals(Integer.valueOf(1), note("biz7").tableVersion);
        assertEquals(3, TaskDataManagerFactory.getTaskDataManager("biz7", note.locapath).getTaskTubanById("biz7_1").getStatus());
    }

    @Test
    public void taskCallsCloseTheConnectionsTheyOpen() throws Exception {
        assign("biz8");
        // Baseline: the number of open databases under the config task path once the first
        // assignment has finished.
        int open = connections();
        tasks.existTaskByBizid("biz8");
        assertEquals(open, connections());
        // The stub assign URL is fetched before the second assignment, and the count of open
        // connections must not grow.
        new URL(server.baseUrl() + "configtask/assign?bizId=biz8&tubans=1").openStream().close();
        assign("biz8");
        assertEquals(open, connections());
        // Same check for an assignment fetched with upgrade=1. Every call must close what it
        // opened.
        new URL(server.baseUrl() + "configtask/assign?bizId=biz8&tubans=1&upgrade=1").openStream().close();
        assign("biz8");
        assertEquals(open, connections());
    }

    @Test
    public void higherTableVersionReplacesTheDatabaseKeepingRowsAndMedia() throws Exception {
        // The task must not exist before its first assignment.
        assertFalse(tasks.existTaskByBizid("biz2"));
        assign("biz2");
        LowerTaskNote note = note("biz2");
        TaskDataManager data = TaskDataManagerFactory.getTaskDataManager("biz2", note.locapath);
        // Status 3 and the media row are set only on the old database, so finding them after the
        // upgrade shows they were carried over.
        data.updataStatus("biz2", "biz2_1", 3);
        Media photo = new Media();
        photo.f_id = "p1";
        photo.f_galleryid = "biz2_1";
        photo.f_type = 1;
        data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).insert(photo);

        // Fetches the stub assign URL with upgrade=1 before the next assignment, which the test
        // then expects to arrive at table version 2.
        new URL(server.baseUrl() + "configtask/assign?bizId=biz2&tubans=1&upgrade=1").openStream().close();
        assign("biz2");

        LowerTaskNote updated = note("biz2");
        assertEquals(Integer.valueOf(2), updated.tableVersion);
        // The upgraded database stays at the same path.
        assertEquals(note.locapath, updated.locapath);
        // After the replacement, a lookup by bizId alone must find no cached manager, so the
        // manager from before the upgrade is not reused.
        assertNull(TaskDataManagerFactory.getTaskDataManager("biz2"));
        data = TaskDataManagerFactory.getTaskDataManager("biz2", updated.locapath);
        // Three old rows plus one new row: 4. The new row biz2_4 must carry a field named bz2.
        assertEquals(4, count(data, note.tableName));
        assertEquals(3, data.getTaskTubanById("biz2_1").getStatus());
        assertTrue(data.getTaskTubanById("biz2_4").tbFields.stream().anyMatch(f -> f.f_fieldname.equals("bz2")));
        Media where = new Media();
        where.f_galleryid = "biz2_1";
        assertEquals(1, data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where).size());
        // The temporary biz2_new.db must be gone once the upgrade finishes.
        assertFalse(new File(Common.getConfigTaskDbPath(), "biz2_new.db").exists());
    }

    @Test
    public void equalTableVersionAppendsTheNewTubans() throws Exception {
        assign("biz3");
        new URL(server.baseUrl() + "configtask/assign?bizId=biz3&tubans=2").openStream().close();
        assign("biz3");

        LowerTaskNote note = note("biz3");
        assertEquals(Integer.valueOf(1), note.tableVersion);
        // With the version still 1, the two new tubans are appended to the three already held: 3 +
        // 2 = 5 rows, and no _new.db file is left.
        assertEquals(5, count(TaskDataManagerFactory.getTaskDataManager("biz3", note.locapath), note.tableName));
        assertFalse(new File(Common.getConfigTaskDbPath(), "biz3_new.db").exists());
    }

    @Test
    public void withdrawnTaskIsDeletedWithItsFile() throws Exception {
        assign("biz4");
        LowerTaskNote note = note("biz4");
        // Opens and caches a manager for the task, so the file is held open when the delete
        // message arrives.
        TaskDataManagerFactory.getTaskDataManager("biz4", note.locapath);

        assertTrue(deal(Message.ACTION_TASK_DELETE, "biz4", null));
        assertFalse(tasks.existTaskByBizid("biz4"));
        assertFalse(new File(note.locapath).exists());
        // After deletion, both a delete and a state message for the removed task must throw
        // IllegalAccessException instead of returning false.
        for (String action : new String[]{Message.ACTION_TASK_DELETE, Message.ACTION_TB_STATE}) {
            try {
                deal(action, "biz4", "{\"tbIds\":\"biz4_1\",\"state\":4}");
                fail();
            } catch (IllegalAccessException expected) {
            }
        }
    }

    @Test
    public void stateMessageSetsTheStatusOfOneOrSeveralTubans() throws Exception {
        assign("biz5");
        // tbIds takes one id or a comma-separated list. A message naming only an unknown id
        // (biz5_9) returns false.
        assertTrue(deal(Message.ACTION_TB_STATE, "biz5", "{\"tbIds\":\"biz5_1\",\"state\":4}"));
        assertTrue(deal(Message.ACTION_TB_STATE, "biz5", "{\"tbIds\":\"biz5_2,biz5_3\",\"state\":5}"));
        assertFalse(deal(Message.ACTION_TB_STATE, "biz5", "{\"tbIds\":\"biz5_9\",\"state\":5}"));

        // Looks up the cached manager by bizId alone. The deal calls above must already have
        // opened it.
        TaskDataManager data = TaskDataManagerFactory.getTaskDataManager("biz5");
        assertEquals(4, data.getTaskTubanById("biz5_1").getStatus());
        assertEquals(5, data.getTaskTubanById("biz5_2").getStatus());
        assertEquals(5, data.getTaskTubanById("biz5_3").getStatus());
    }

    @Test
    public void withoutUserTasksAreRefused() throws Exception {
        // With no user, existTaskByBizid must throw IllegalAccessException, and the message
        // manager must have no database open.
        CommonArgs.USERID = null;
        try {
            tasks.existTaskByBizid("biz6");
            fail();
        } catch (IllegalAccessException expected) {
        }
        assertNull(GwMessageManager.getInstance().getSqLiteDatabase());
    }

    private void assign(String bizId) throws Exception {
        assertTrue(deal(Message.ACTION_TASK_ASSIGN, bizId, null));
    }

    /**
     * The id adds nanoTime to the bizId and action, so repeating the same action for the same task
     * still yields a different message id.
     */
    private boolean deal(String action, String bizId, String content) throws Exception {
        Message message = new Message();
        message.id = bizId + action + System.nanoTime();
        message.taskBizId = bizId;
        message.action = action;
        message.content = content;
        return DealMessageManager.getInstance().dealMessage(message);
    }

    private static LowerTaskNote note(String bizId) throws Exception {
        // Points BaseDaoFactory at lowertask.db in the config task directory before querying
        // notes, and exactly one note must match the bizId.
        BaseDaoFactory.getInstance().init(Common.getConfigTaskDbPath() + File.separator + "lowertask.db");
        LowerTaskNote where = new LowerTaskNote();
        where.bizId = bizId;
        List<LowerTaskNote> notes = BaseDaoFactory.getInstance().getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class).query(where);
        assertEquals(1, notes.size());
        return notes.get(0);
    }

    /**
     * Counts the SQLiteDebug entries whose database name begins with the config task path, that
     * is, the connections open on task files.
     */
    private static int connections() {
        return (int) SQLiteDebug.getDatabaseInfo().dbStats.stream().filter(s -> s.dbName.startsWith(Common.getConfigTaskDbPath())).count();
    }

    /**
     * Counts the rows of the named table through the manager's open database.
     */
    private static long count(TaskDataManager data, String table) {
        return DatabaseUtils.queryNumEntries(data.getDaoFactory().getSqLiteDatabase(), table);
    }

    /**
     * Reads the isRead column of the message with the given id. The message row must exist, or
     * moveToFirst fails the assertion.
     */
    private static int isRead(ContentResolver resolver, String id) {
        try (Cursor cursor = resolver.query(MESSAGES, null, "id = ?", new String[]{id}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(cursor.getColumnIndex("isRead"));
        }
    }
}
