/*
 * Robolectric tests of three presenters that upload surveyed tubans with their photos to object
 * storage, submit them, and share them, all against a local StubServer. setUp resets OOSConfig so
 * storage settings must be fetched again, assigns task "up" through TaskScreens, marks tuban up_1
 * with status 3 and adds one photo file with a media row p1. Each test attaches a Recorder as the
 * view, has storage() choose the stub's storage type through the stub.ossType system property and
 * wait until OOSConfig is valid, then polls the Recorder log with await. The results are checked
 * through the task database, the bytes the stub serves back at the object path, and the JSON it
 * reports as submitted.
 */
package com.garralin.configtasklib.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garralin.base.CommonArgs;
import com.garralin.configtask.TaskScreens;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.TabTaskInfo;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.contract.TaskDetailContract;
import com.garralin.configtasklib.contract.TaskTubanListSelectContract;
import com.garralin.configtasklib.contract.TaskUploadFragContract;
import com.garralin.configtasklib.net.OOSConfig;
import com.garralin.core.base.RxPresenter;
import com.garralin.stub.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Uploading surveyed tubans with their photos through each object storage, and sharing them. */
@RunWith(RobolectricTestRunner.class)
public class TaskUploadShareTest {
    private static final String BIZ = "up";
    /**
     * 20000 bytes written as the photo file, compared byte for byte with what the stub serves back
     * after an upload.
     */
    private static final byte[] PHOTO = new byte[20000];
    private StubServer server;
    private TaskDataManager data;
    private TaskTuban tuban;

    /** The three presenters' view: every call it gets, in order. */
    static class Recorder implements TaskDetailContract.TaskDetailViewContract, TaskUploadFragContract.TaskUploadFragViewContract,
            TaskTubanListSelectContract.TaskTubanListSelectViewContract {
        /**
         * Callback names and messages in arrival order. The list is synchronized so callbacks and
         * the test's reads of it do not race.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        List<TaskTuban> uploaded;
        String shareInfo;
        long total, progress;

        boolean has(String event) {
            return log.contains(event);
        }

        public void setTabs(List<TabTaskInfo> infos) {}
        public void showUnUploadTubans(String bizName, List<TaskTuban> tubans) {}
        public void showUploadedTubans(String bizName, List<TaskTuban> tubans) { uploaded = tubans; }
        public void setUploadDialogTotalSize(long total) { this.total = total; }
        /**
         * Adds up the progress sizes; a complete upload must bring the sum to the total.
         */
        public void updateUploadDialogProgress(long size) { progress += size; }
        public void closeUploadDialog() { log.add("close"); }
        public void afterUpload() { log.add("afterUpload"); }
        public void refreshData() { log.add("refreshData"); }
        public void showTbs(List<TaskTuban> tbs, boolean hasMore) {}
        public void loadMoreTbs(List<TaskTuban> tbs, boolean hasMore) {}
        public void stateLoading() { log.add("loading"); }
        public void stateMain() { log.add("main"); }
        public void sendShareTuban(String messageId, String shareInfo) { log.add("share " + messageId); this.shareInfo = shareInfo; }
        public void onSendFinish() { log.add("finish"); }
        public void showErrorMsg(String msg) { log.add("error " + msg); }
        public void showSuccessMsg(String msg) { log.add("success " + msg); }
        public Context getContxt() { return RuntimeEnvironment.getApplication(); }
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        CommonArgs.USERID = "u" + System.nanoTime();
        // Type 0 and null settings make OOSConfig invalid, so each test must fetch settings
        // through getOOSinfo.
        OOSConfig.type = 0;
        OOSConfig.accessKeyId = OOSConfig.accessKeySecret = OOSConfig.token = OOSConfig.endpoint = OOSConfig.bucket = null;
        data = TaskScreens.assign(BIZ);
        data.updataStatus(BIZ, "up_1", 3);
        tuban = data.getTaskTubanById("up_1");
        File file = new File(Common.getConfigTaskDbPath(), "p1.jpg");
        Files.write(file.toPath(), PHOTO);
        addMedia("p1", file.getPath());
    }

    @After
    public void tearDown() {
        // Removes the stub type chosen by the test and resets RxJava plugins, because some tests
        // install their own global error handler.
        System.clearProperty("stub.ossType");
        TaskDataManagerFactory.clear();
        server.stop();
        io.reactivex.plugins.RxJavaPlugins.reset();
    }

    @Test
    public void detailUploadPutsThePhotoIntoOssAndSubmitsTheTuban() throws Exception {
        TabDetailFragPresenter presenter = new TabDetailFragPresenter();
        Recorder view = attach(presenter);
        storage("aliyun", presenter::getOOSinfo);

        presenter.uploadDatas(BIZ, Collections.singletonList(tuban));
        await(view, "close");

        assertTrue(view.log.toString(), view.has("success 提交成功") && view.has("afterUpload"));
        // Both the Java object handed in and the stored row must reach status 4.
        assertEquals(4, tuban.getStatus());
        assertEquals(4, data.getTaskTubanById("up_1").getStatus());
        assertEquals(Integer.valueOf(1), media("p1").f_isApply);
        assertArrayEquals(PHOTO, fetch("landprotect/media/up/p1.jpg"));
        assertEquals(view.total, view.progress);
        // The stub's submission record must list only up_1 under tubans, and the media list must
        // hold the photo's server path.
        JsonObject submitted = JsonParser.parseString(new String(fetch("configtask/uploaded?bizId=up"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("[up_1]", submitted.getAsJsonObject("tubans").keySet().toString());
        assertEquals("[\"media/up/p1.jpg\"]", submitted.get("media").toString());
    }

    @Test
    public void uploadScreenPutsThePhotoIntoS3UnderItsFullAddressAndListsTheTubanUploaded() throws Exception {
        TaskUploadFragPresenter presenter = new TaskUploadFragPresenter();
        Recorder view = attach(presenter);
        storage("aws", presenter::getOOSinfo);

        presenter.uploadDatas(BIZ, Collections.singletonList(tuban));
        await(view, "close");

        assertTrue(view.log.toString(), view.has("success 提交成功") && view.has("refreshData"));
        // With S3 the stored server path becomes the endpoint followed by bucket and key, here
        // /landprotect/media/up/p1.jpg.
        assertEquals(OOSConfig.endpoint + "/landprotect/media/up/p1.jpg", media("p1").f_serverpath);
        assertEquals(Integer.valueOf(1), media("p1").f_isApply);
        assertArrayEquals(PHOTO, fetch("landprotect/media/up/p1.jpg"));
        assertEquals(view.total, view.progress);
        presenter.getUploadedTaskTubans(BIZ);
        assertEquals(1, view.uploaded.size());
        assertEquals("up_1", view.uploaded.get(0).getFid());
    }

    @Test
    public void localCopyUploadPutsThePhotoIntoObsAndSubmitsOnlyTheSelectedTuban() throws Exception {
        TabDetailFragPresenter presenter = new TabDetailFragPresenter();
        Recorder view = attach(presenter);
        storage("huawei", presenter::getOOSinfo);

        // Uses uploadDatas1, the other upload path, which must likewise submit only up_1.
        presenter.uploadDatas1(BIZ, Collections.singletonList(tuban));
        await(view, "close");

        assertTrue(view.log.toString(), view.has("success 提交成功"));
        assertEquals(4, data.getTaskTubanById("up_1").getStatus());
        assertEquals(Integer.valueOf(1), media("p1").f_isApply);
        assertArrayEquals(PHOTO, fetch("landprotect/media/up/p1.jpg"));
        assertEquals(view.total, view.progress);
        JsonObject submitted = JsonParser.parseString(new String(fetch("configtask/uploaded?bizId=up"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("[up_1]", submitted.getAsJsonObject("tubans").keySet().toString());
    }

    @Test
    public void refusedStoragePutReportsTheErrorAndLeavesTheTubanUnsubmitted() throws Exception {
        List<Throwable> leftOver = Collections.synchronizedList(new ArrayList<>());
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(leftOver::add);
        // Repeats the same check for each of the three storage types, attaching a fresh presenter
        // each time.
        for (String type : new String[]{"aliyun", "aws", "huawei"}) {
            // Settings are cleared so storage() fetches them again; once they are valid the key id
            // is set to "revoked", so writes to storage are refused.
            OOSConfig.accessKeyId = null;
            TabDetailFragPresenter presenter = new TabDetailFragPresenter();
            Recorder view = attach(presenter);
            storage(type, presenter::getOOSinfo);
            OOSConfig.accessKeyId = "revoked";

            presenter.uploadDatas(BIZ, Collections.singletonList(tuban));
            await(view, "close");
            // A further 600 ms and a looper idle give late errors time to surface before the
            // assertions.
            Thread.sleep(600);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(type + view.log, view.log.stream().anyMatch(e -> e.startsWith("error ")));
            assertFalse(type + view.log, view.has("success 提交成功") || view.has("afterUpload"));
            assertEquals(3, tuban.getStatus());
            assertEquals(3, data.getTaskTubanById("up_1").getStatus());
            assertEquals(Integer.valueOf(0), media("p1").f_isApply);
            assertNull(type, fetchOrNull("landprotect/media/up/p1.jpg"));
            // No error may reach RxJava's global handler; every failure must be reported to the
            // view.
            assertEquals(type, Collections.emptyList(), leftOver);
        }
    }

    @Test
    public void refusedSubmissionReportsTheServersReasonAndLeavesTheTubanUnsubmitted() throws Exception {
        // Nothing is written to lost.jpg. addMedia turns its server path into media/up/p2.jpg, and
        // the server's refusal must name exactly that path.
        addMedia("p2", new File(Common.getConfigTaskDbPath(), "lost.jpg").getPath());
        TabDetailFragPresenter presenter = new TabDetailFragPresenter();
        Recorder view = attach(presenter);
        storage("aliyun", presenter::getOOSinfo);

        presenter.uploadDatas(BIZ, Collections.singletonList(tuban));
        await(view, "close");

        assertTrue(view.log.toString(), view.has("error 提交失败：附件未上传：media/up/p2.jpg"));
        assertFalse(view.has("afterUpload"));
        assertEquals(3, tuban.getStatus());
        assertEquals(3, data.getTaskTubanById("up_1").getStatus());
    }

    @Test
    public void shareStoresThePhotoAndHandsTheMessageToTheView() throws Exception {
        TaskTubanListSelectPresenter presenter = new TaskTubanListSelectPresenter();
        Recorder view = attach(presenter);
        storage("aliyun", presenter::getOOSinfo);
        CommonArgs.USERNAME = "李四";

        presenter.shareTaskTbs(Collections.singletonList(tuban), BIZ, "zhangsan");
        await(view, "finish");

        // The share shows loading, sends message share1 and returns to the main state; the share
        // info is JSON describing up_1 and its image.
        assertTrue(view.log.toString(), view.has("loading") && view.has("share share1") && view.has("main"));
        JsonObject info = JsonParser.parseString(view.shareInfo).getAsJsonObject();
        assertEquals("up_1", info.get("id").getAsString());
        assertEquals("图斑1", info.get("heading").getAsString());
        assertEquals("李四", info.get("username_from").getAsString());
        // The image URL is the stub base URL followed by the bucket and object key.
        assertEquals(server.baseUrl() + "landprotect/media/up/p1.jpg", info.get("image_url").getAsString());
        assertEquals(Integer.valueOf(1), media("p1").f_isApply);
        assertArrayEquals(PHOTO, fetch("landprotect/media/up/p1.jpg"));
    }

    @Test
    public void aShareWhosePhotoS3RefusesShowsTheErrorAndEndsWithoutAnErrorLeftOver() throws Exception {
        List<Throwable> leftOver = Collections.synchronizedList(new ArrayList<>());
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(leftOver::add);
        TaskTubanListSelectPresenter presenter = new TaskTubanListSelectPresenter();
        Recorder view = attach(presenter);
        storage("aws", presenter::getOOSinfo);
        // Set after the settings are valid, so the share's photo put to S3 is refused.
        OOSConfig.accessKeyId = "revoked";

        presenter.shareTaskTbs(Collections.singletonList(tuban), BIZ, "zhangsan");
        await(view, "main");
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();

        // The second log entry, the one right after loading, must be the attachment error, and
        // finish must never be logged.
        assertTrue(view.log.toString(), view.log.get(1).startsWith("error 提交附件异常") && !view.has("finish"));
        assertEquals(Collections.emptyList(), leftOver);
    }

    @Test
    public void storageSettingsAreFetchedPerOssTypeOnlineAndOnlyWhileMissing() throws Exception {
        // Pairs each storage type with the OOSConfig.type code it must produce: huawei 1, aws 3,
        // aliyun 2.
        String[][] types = {{"huawei", "1"}, {"aws", "3"}, {"aliyun", "2"}};
        for (String[] type : types) {
            OOSConfig.accessKeyId = null;
            TaskTubanListSelectPresenter presenter = new TaskTubanListSelectPresenter();
            attach(presenter);
            storage(type[0], presenter::getOOSinfo);
            assertEquals(Integer.parseInt(type[1]), OOSConfig.type);
            // The endpoint is the stub base URL without its trailing slash.
            assertEquals(server.baseUrl(), OOSConfig.endpoint + "/");
            assertEquals("landprotect", OOSConfig.bucket);
            assertEquals("stub-sts-token", OOSConfig.token);
        }

        TabDetailFragPresenter presenter = new TabDetailFragPresenter();
        attach(presenter);
        // Settings are still valid from the loop, so asking again with aws selected must keep type
        // 2 from the last fetch (aliyun).
        System.setProperty("stub.ossType", "aws");
        presenter.getOOSinfo();
        settle();
        assertEquals(2, OOSConfig.type);

        // Settings are missing but there is no active network, so nothing is fetched and OOSConfig
        // stays invalid.
        OOSConfig.accessKeyId = null;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        presenter.getOOSinfo();
        settle();
        assertFalse(OOSConfig.isValid());
    }

    @Test
    public void anOldUploadCopyThatCannotBeDeletedClosesTheDialogWithAnError() throws Exception {
        // A directory with a child now sits where the upload database copy would go, so the old
        // copy cannot be removed.
        assertTrue(new File(Common.getSubDbPath(), "UPLOAD_CONFIGTASK_DB.db/held").mkdirs());
        TaskUploadFragPresenter upload = new TaskUploadFragPresenter();
        TabDetailFragPresenter detail = new TabDetailFragPresenter();
        Recorder uploadView = attach(upload), detailView = attach(detail);
        storage("aliyun", upload::getOOSinfo);

        upload.uploadDatas(BIZ, Collections.singletonList(tuban));
        detail.uploadDatas(BIZ, Collections.singletonList(tuban));
        await(uploadView, "close");
        await(detailView, "close");

        // Both presenters must report the failure to get the upload database and leave up_1 at
        // status 3.
        assertTrue(uploadView.log.toString(), uploadView.has("error 提交失败：获取提交db失败"));
        assertTrue(detailView.log.toString(), detailView.has("error 提交失败：获取提交db失败"));
        assertEquals(3, data.getTaskTubanById("up_1").getStatus());
    }

    private static Recorder attach(RxPresenter presenter) {
        Recorder view = new Recorder();
        presenter.attachView(view);
        return view;
    }

    /**
     * Selects the stub's storage type, starts the fetch, and polls up to 250 × 20 ms = 5 s, idling
     * the main looper, until OOSConfig is valid.
     */
    private static void storage(String type, Runnable getOOSinfo) throws InterruptedException {
        System.setProperty("stub.ossType", type);
        getOOSinfo.run();
        for (int i = 0; i < 250 && !OOSConfig.isValid(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(OOSConfig.isValid());
    }

    /**
     * Polls up to 1500 × 20 ms = 30 s until the event is logged. The failure message shows the
     * full log.
     */
    private static void await(Recorder view, String event) throws InterruptedException {
        for (int i = 0; i < 1500 && !view.has(event); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.log.toString(), view.has(event));
    }

    /**
     * A fixed wait of 10 × 30 ms = 300 ms with looper idles, for calls that give no event to wait
     * on.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void addMedia(String id, String path) {
        Media media = new Media();
        media.f_id = id;
        media.f_galleryid = "up_1";
        media.f_type = 1;
        media.f_isApply = 0;
        media.f_localpath = path;
        // The server path is media/up/ plus the file name with "lost" replaced by the id; for
        // example lost.jpg with id p2 becomes media/up/p2.jpg.
        media.f_serverpath = "media/up/" + new File(path).getName().replace("lost", id);
        data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).insert(media);
    }

    private Media media(String id) {
        Media where = new Media();
        where.f_id = id;
        // Returns the first media row with that id; the row must exist.
        return data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where).get(0);
    }

    private byte[] fetch(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Any failure to fetch yields null, so a test can assert that no object was stored.
     */
    private byte[] fetchOrNull(String path) {
        try {
            return fetch(path);
        } catch (Exception e) {
            return null;
        }
    }
}
