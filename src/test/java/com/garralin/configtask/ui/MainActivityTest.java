/*
 * Drives MainActivity and the test preview and select activities under Robolectric against a
 * StubServer. setUp assigns task cfg, whose three tubans the tests read and change through the
 * TaskDataManager. It also clears the OOS key, so tests that upload or share wait for
 * OOSConfig.isValid first. Screens are walked by their visible text through TaskScreens, and
 * results are checked both on screen and in the task database. What the server received is read
 * back over HTTP with get. await polls with real sleeps, idling the looper each round, because
 * some results come only after real time passes.
 */
package com.garralin.configtask.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garralin.configtask.TaskScreens.assign;
import static com.garralin.configtask.TaskScreens.click;
import static com.garralin.configtask.TaskScreens.find;
import static com.garralin.configtask.TaskScreens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.garralin.base.CommonArgs;
import com.garralin.configtask.R;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.databus.RxBus;
import com.garralin.configtasklib.net.OOSConfig;
import com.garralin.configtasklib.ui.BigPhotoFragment;
import com.garralin.configtasklib.ui.OnlinePhotoFragment;
import com.garralin.configtasklib.ui.PlotMapFragment;
import com.garralin.configtasklib.ui.TaskDetailFragment;
import com.garralin.configtasklib.widget.UploadDialog;
import com.garralin.core.navigation.ARouterManager;
import com.garralin.mobile.layers.Layers;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.ui.MapView;
import com.garralin.stub.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The config task screen from the task list to a tuban's detail, its photos, upload and preview;
 * the task's upload screen and the tuban picker that shares.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The assigned tubans are cfg_1 to cfg_3, shown as 图斑1 to 图斑3. Tests add more tubans with the
     * same prefix.
     */
    private static final String BIZ = "cfg";
    private StubServer server;
    private TaskDataManager data;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        CommonArgs.USERID = "u" + System.nanoTime();
        // Cleared so OOSConfig starts invalid. Tests that submit or share wait until it becomes
        // valid.
        OOSConfig.accessKeyId = null;
        data = assign(BIZ);
    }

    @After
    public void tearDown() {
        TaskDataManagerFactory.clear();
        server.stop();
    }

    /**
     * Covers the task list, paging, name search and opening a tuban on its tabs.
     */
    @Test
    public void aTaskOpensOnItsTubansWhichSearchAndLoadMoreFindAndATubanOpensOnItsTabs() throws Exception {
        // Adds tubans 4 to 45, giving 45 with the 3 assigned. The list pages by 40, so it first
        // shows 40, and one load more adds the last 5 and hides the more button.
        for (int n = 4; n <= 45; n++) {
            TaskTuban tuban = new TaskTuban();
            tuban.setValue("f_id", BIZ + "_" + n);
            tuban.setValue("f_status", 0L);
            tuban.setValue("f_createtime", (long) n);
            tuban.setValue("tbmc", "地块" + n);
            assertTrue(data.saveTuban(BIZ, tuban));
        }
        // Without a bizId, show_view 3 lists the tasks. Tapping the task starts MainActivity again
        // with its bizId, and that intent builds the next screen.
        MainActivity tasks = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("show_view", 3)).setup().get();
        idle();
        click(tasks, "调查任务cfg");
        Intent opened = shadowOf(tasks).getNextStartedActivity();
        assertEquals(BIZ, opened.getStringExtra("bizId"));

        MainActivity screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.tuban_list_recycler);
        assertEquals(40, list.getAdapter().getItemCount());
        click(screen, "加载更多");
        assertEquals(45, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.tuban_list_more).getVisibility());

        ((EditText) screen.findViewById(R.id.tuban_list_search)).setText("图斑2");
        // Only 图斑2 matches. The added tubans are named 地块n, so none of them match.
        click(screen, "搜索");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) screen.findViewById(R.id.tuban_list_search)).setText("' or 1=1 --");
        // A search text shaped like a query condition matches no tuban: the whole text is what is
        // searched for.
        click(screen, "搜索");
        assertEquals(0, list.getAdapter().getItemCount());

        ((EditText) screen.findViewById(R.id.tuban_list_search)).setText("图斑2");
        click(screen, "搜索");
        // The row text is the name and the status on two lines. Tapping the row opens
        // TaskDetailFragment on that tuban with its three tabs.
        click(screen, "图斑2\n未调查");
        TaskDetailFragment detail = detail(screen);
        assertEquals(BIZ + "_2", detail.getCurrentTbId());
        assertNotNull(find(detail.getView(), "基本信息"));
        assertNotNull(find(detail.getView(), "调查"));
        assertNotNull(find(detail.getView(), "照片"));
        assertEquals("图斑2", ((TextView) detail.getView().findViewWithTag("tbmc")).getText().toString());
        // The name is shown as read-only text, not as an editable field.
        assertFalse(detail.getView().findViewWithTag("tbmc") instanceof EditText);
    }

    /**
     * Status rules on back: nothing edited saves nothing, an edit without a photo gives 2, and an
     * edit with a photo gives 3 and offers an upload. The upload then gives 4.
     */
    @Test
    public void anEditedFieldIsSavedOnBackWithItsStatusAndACompleteTubanIsOfferedForUploadAndGoesUp() throws Exception {
        MainActivity screen = tubans();
        click(screen, "图斑1\n未调查");
        TaskDetailFragment detail = detail(screen);
        // Back with no edit leaves status 0 and writes nothing.
        screen.onBackPressed();
        idle();
        assertEquals(0, data.getTaskTubanById(BIZ + "_1").getStatus());   // nothing changed: nothing saved

        click(screen, "图斑1\n未调查");
        detail = detail(screen);
        click(screen, "调查");
        // The dcjg field sits on the survey tab and can be edited there.
        EditText result = detail.getView().findViewWithTag("dcjg");
        assertTrue(result.isShown());
        result.setText("耕地");
        screen.onBackPressed();
        idle();
        TaskTuban saved = data.getTaskTubanById(BIZ + "_1");
        assertEquals("耕地", saved.getValue("dcjg"));
        assertEquals(2, saved.getStatus());            // no photo yet
        // Saving also marks the tuban as the user's own, with f_ismy 1.
        assertEquals(1L, saved.getValue("f_ismy"));
        assertNotNull(find(screen.findViewById(R.id.tuban_list_recycler), "图斑1\n未完成"));   // "refreshList"

        // With a photo and an edited field, back saves status 3. It also shows an upload prompt
        // while the detail stays open.
        addPhoto("p1", BIZ + "_1");
        click(screen, "图斑1\n未完成");
        TaskDetailFragment complete = detail(screen);
        // The upload cannot start until OOSConfig is valid, so the test waits for that before
        // leaving the detail.
        await(() -> OOSConfig.isValid());
        ((EditText) complete.getView().findViewWithTag("dcjg")).setText("林地");
        screen.onBackPressed();
        idle();
        assertEquals(3, data.getTaskTubanById(BIZ + "_1").getStatus());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(complete.isVisible());
        // Submitting at once uploads the tuban. The detail is removed when the upload ends, and
        // the status and the list row then show it as submitted.
        click(prompt.getWindow().getDecorView(), "马上提交");
        await(() -> !complete.isAdded());

        assertEquals(4, data.getTaskTubanById(BIZ + "_1").getStatus());
        assertNotNull(find(screen.findViewById(R.id.tuban_list_recycler), "图斑1\n已提交"));
    }

    /**
     * Reset asks for confirmation first. Cancel changes nothing; confirm returns the tuban and its
     * photo to their unsubmitted state.
     */
    @Test
    public void resetStatusAsksFirstThenSetsASubmittedTubanBackToUnsubmitted() throws Exception {
        // Tuban 3 starts submitted, at status 4, with an applied photo whose server path is a full
        // URL.
        data.updataStatus(BIZ, BIZ + "_3", 4);
        Media photo = addPhoto("p3", BIZ + "_3");
        photo.f_isApply = 1;
        photo.f_serverpath = "http://host/landprotect/media/cfg/p3.jpg";
        Media where = new Media();
        where.f_id = "p3";
        data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).update(photo, where);
        MainActivity screen = tubans();
        click(screen, "图斑3\n已提交");
        detail(screen);

        click(screen, "重置状态");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(find(confirm.getWindow().getDecorView(), "将重置图斑的调查状态为未提交，是否继续？"));
        // Cancel in the confirm dialog leaves status 4.
        click(confirm.getWindow().getDecorView(), "取消");
        assertEquals(4, data.getTaskTubanById(BIZ + "_3").getStatus());

        click(screen, "重置状态");
        // Confirm sets status 3, marks the photo unapplied and cuts its server path back to the
        // relative media/cfg/p3.jpg.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        idle();
        assertEquals(3, data.getTaskTubanById(BIZ + "_3").getStatus());
        Media reset = data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where).get(0);
        assertEquals(Integer.valueOf(0), reset.f_isApply);
        assertEquals("media/cfg/p3.jpg", reset.f_serverpath);
        assertEquals("重置状态完成", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The photo tab lists the tuban's two photos, and the panel settles open after a short drag.
     * Tapping a photo opens a large view until it is closed.
     */
    @Test
    public void thePhotoTabShowsTheTubansPhotosAndATappedOneLargeUntilClosed() throws Exception {
        addPhoto("p1", BIZ + "_2");
        addPhoto("p2", BIZ + "_2");
        MainActivity screen = tubans();
        click(screen, "图斑2\n未调查");
        TaskDetailFragment detail = detail(screen);
        click(screen, "照片");
        RecyclerView photos = detail.getView().findViewById(R.id.medies_recycler);
        assertTrue(photos.isShown());
        assertEquals(2, photos.getAdapter().getItemCount());
        View panel = detail.getView().findViewById(R.id.scroll_layout);   // drawn down a little, it settles open again
        // Down at y 10, move to 40, up at 40. Each y is taken relative to the panel's current
        // scroll, so the drag is 30 px down.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 40}}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 10, touch[1] - panel.getScrollY(), 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((View) photos.getParent().getParent()).getPaddingBottom() > 0);   // the tab clears the open panel's offset

        // Tapping the second photo opens the large viewer at 2/2 with a laid-out pager. Close
        // removes its fragment as well as its text.
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertNotNull(find(detail.getView(), "2/2"));
        assertTrue(detail.getView().findViewById(R.id.big_photo_pager).getHeight() > 0);
        click(detail.getView(), "关闭");
        idle();
        assertNull(find(detail.getView(), "2/2"));
        assertTrue(detail.getChildFragmentManager().getFragments().stream().noneMatch(f -> f instanceof BigPhotoFragment));
    }

    /**
     * A shared tuban opens read-only in the preview with its online photos. A preview for a task
     * not on this device is refused.
     */
    @Test
    public void aSharedTubanPreviewsReadOnlyWithItsOnlinePhotosAndAnUnknownTaskIsRefused() throws Exception {
        TaskTuban tuban = data.getTaskTubanById(BIZ + "_2");
        tuban.setValue("dcjg", "园地");
        Media photo = new Media();
        photo.f_id = "s1";
        photo.f_galleryid = BIZ + "_2";
        photo.f_serverpath = "media/cfg/s1.jpg";
        // The preview route carries the tuban and its photos as JSON and resolves to
        // TestTubanPreviewActivity.
        Intent intent = ARouterManager.getInstance().startConfigTaskTubanPreview(BIZ, JSON.toJSONString(tuban),
                JSON.toJSONString(java.util.Collections.singletonList(photo)));
        assertEquals(TestTubanPreviewActivity.class.getName(), intent.getComponent().getClassName());

        TestTubanPreviewActivity preview = Robolectric.buildActivity(TestTubanPreviewActivity.class, intent).setup().get();
        idle();
        TaskDetailFragment detail = detail(preview);
        click(preview, "调查");
        TextView result = detail.getView().findViewWithTag("dcjg");
        assertEquals("园地", result.getText().toString());
        // In the preview, dcjg is plain text, and the photo tab uses OnlinePhotoFragment built
        // from the server paths.
        assertFalse(result instanceof EditText);
        click(preview, "照片");
        assertTrue(detail.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OnlinePhotoFragment && f.isVisible()));
        assertEquals(1, ((RecyclerView) detail.getView().findViewById(R.id.medies_recycler)).getAdapter().getItemCount());
        // Back finishes the preview without saving. Tuban 2 keeps status 0 even though dcjg was
        // set on the copy sent as JSON.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        assertEquals(0, data.getTaskTubanById(BIZ + "_2").getStatus());

        // A local preview for a bizId this device does not have finishes at once and shows a
        // toast.
        TestTubanPreviewActivity unknown = Robolectric.buildActivity(TestTubanPreviewActivity.class,
                ARouterManager.getInstance().startConfigTaskTubanLocal("other", "x")).setup().get();
        assertTrue(unknown.isFinishing());
        assertEquals("预览失败：本地没有该任务", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both tuban screens must rebuild from what opened them after recreate.
     */
    @Test
    public void theTubanScreensAreMadeAgainFromWhatOpenedThem() throws Exception {
        addPhoto("p1", BIZ + "_2");
        // Built from the local route with bizId and tuban id. After recreate the detail must show
        // the same tuban and its one photo.
        org.robolectric.android.controller.ActivityController<TestTubanPreviewActivity> preview = Robolectric.buildActivity(
                TestTubanPreviewActivity.class, ARouterManager.getInstance().startConfigTaskTubanLocal(BIZ, BIZ + "_2")).setup();
        idle();
        preview.recreate();
        TaskDetailFragment detail = detail(preview.get());
        assertEquals(BIZ + "_2", detail.getCurrentTbId());
        assertEquals(1, ((RecyclerView) detail.getView().findViewById(R.id.medies_recycler)).getAdapter().getItemCount());

        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(
                MainActivity.class, new Intent().putExtra("bizId", BIZ)).setup();
        click(screen.get(), "图斑2\n未调查");
        // Recreating the main screen with a detail open must leave exactly one list fragment.
        screen.recreate();
        idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TaskTubanListFragment).count());
    }

    /**
     * The map view shows the first task's tubans, and a showPlot action opens the plot screen over
     * the detail until back.
     */
    @Test
    public void theMapShowsTheFirstTasksTubansAndOverATubanThePlotScreenOpensUntilBack() throws Exception {
        // show_view 4 opens the map view. Its last vector layer holds the task's three tubans.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("show_view", 4)).setup().get();
        idle();
        assertTrue(screen.findViewById(R.id.tuban_list_map_layout).isShown());
        Layers layers = find(screen.getWindow().getDecorView(), MapView.class).getLayers();
        assertEquals(3, ((VectorLayer) layers.get(layers.count() - 1)).getDataSource().getAll().size());

        click(screen, "列表");
        click(screen, "图斑1\n未调查");
        TaskDetailFragment detail = detail(screen);
        // A showPlot bus action with a tuban hides the detail and shows PlotMapFragment inside
        // R.id.frame. Back then returns to the detail.
        RxBus.getInstance().sendDataActoin(data.getTaskTubanById(BIZ + "_1"), "showPlot");
        idle();
        assertFalse(detail.isVisible());
        assertTrue(screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PlotMapFragment
                && f.isVisible() && f.getView().getParent() == screen.findViewById(R.id.frame)));
        screen.onBackPressed();
        idle();
        assertTrue(detail.isVisible());
    }

    /**
     * The upload screen refuses an empty selection, then submits the ticked tubans and lists them
     * as submitted.
     */
    @Test
    public void theUploadScreenRefusesNothingTickedThenSubmitsTheTickedTubansAndListsThemSubmitted() throws Exception {
        // Tuban 1 is at status 3 with a photo and tuban 2 is at status 5. Both are ticked and
        // submitted together.
        data.updataStatus(BIZ, BIZ + "_1", 3);
        data.updataStatus(BIZ, BIZ + "_2", 5);
        addPhoto("p1", BIZ + "_1");
        MainActivity screen = tubans();
        click(screen, "提交");
        View upload = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TaskUploadFragment && f.isVisible()).findFirst().get().getView();
        await(() -> OOSConfig.isValid());
        assertNotNull(find(upload, "调查任务cfg"));
        // With nothing ticked, submit only shows a toast.
        click(screen, "提交");
        assertEquals("请选择要提交的图斑", ShadowToast.getTextOfLatestToast());

        // Tickable rows start with a box character before the name.
        click(screen, "☐ 图斑1");
        click(screen, "☐ 图斑2");
        click(screen, "提交");
        RecyclerView done = upload.findViewById(R.id.upload_done_recycler);
        // The upload ends only after real time passes. The wait lasts until both tubans are in the
        // done list; the upload dialog must then be closed and the pending list empty.
        await(() -> done.getAdapter().getItemCount() == 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UploadDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(done, "图斑2"));
        assertEquals(0, ((RecyclerView) upload.findViewById(R.id.upload_un_recycler)).getAdapter().getItemCount());
        assertEquals(4, data.getTaskTubanById(BIZ + "_1").getStatus());
        assertEquals(4, data.getTaskTubanById(BIZ + "_2").getStatus());
        // The stub server reports what it received: both tuban ids, and the relative path of the
        // one photo.
        JsonObject held = get("configtask/uploaded?bizId=" + BIZ).getAsJsonObject();
        assertEquals("[cfg_1, cfg_2]", held.getAsJsonObject("tubans").keySet().toString());
        assertEquals("[\"media/cfg/p1.jpg\"]", held.get("media").toString());
        // Back on the list, tuban 2 shows as submitted.
        screen.onBackPressed();
        idle();
        assertNotNull(find(screen.findViewById(R.id.tuban_list_recycler), "图斑2\n已提交"));
    }

    /**
     * The select screen filters by status, shares the ticked tuban with the target users and
     * returns the new message id to its caller.
     */
    @Test
    public void theSelectScreenFiltersByStatusSharesTheTickedTubanAndReturnsItsMessage() throws Exception {
        data.updataStatus(BIZ, BIZ + "_2", 3);
        // select passes the target user ids comma-separated. The list starts with all three
        // tubans.
        TestTubanListSelectActivity select = select("zhangsan,lisi");
        RecyclerView list = select.findViewById(R.id.tuban_list_recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        ((Spinner) select.findViewById(R.id.select_filter)).setSelection(3);
        idle();
        // Filter entry 3 leaves only tuban 2, the one set to status 3.
        assertEquals(1, list.getAdapter().getItemCount());
        click(select, "☐ 图斑2\n未提交");
        await(() -> OOSConfig.isValid());
        click(select, "分享");
        // Sharing finishes the screen with RESULT_OK, the message id and the share info as
        // string-list extras.
        await(select::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("[share1]", result.getStringArrayListExtra(TestTubanListSelectActivity.EXTRA_MESSAGE_IDS).toString());
        JsonObject info = JsonParser.parseString(result.getStringArrayListExtra(TestTubanListSelectActivity.EXTRA_SHARE_INFOS).get(0)).getAsJsonObject();
        assertEquals("图斑2", info.get("heading").getAsString());
        assertEquals(BIZ, info.get("bizId").getAsString());
        // The server's first share holds the tuban id, the target users as passed, and the id that
        // was returned to the screen.
        JsonObject share = get("configtask/shares").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(BIZ + "_2", share.get("tbFid").getAsString());
        assertEquals("zhangsan,lisi", share.get("targetUsers").getAsString());
        assertEquals("share1", share.get("id").getAsString());
    }

    /**
     * The select screen orders tubans by creation time, can show only the user's own tubans, and
     * pages with load more.
     */
    @Test
    public void theSelectScreenOrdersByCreationShowsMineOnlyAndLoadsMore() throws Exception {
        for (int n = 1; n <= 45; n++) {
            // Tubans 1 to 3 are saved again from their stored rows, so they get creation times 1
            // to 3 like the added ones. Only tuban 7 is the user's.
            TaskTuban tuban = n <= 3 ? data.getTaskTubanById(BIZ + "_" + n) : new TaskTuban();
            tuban.setValue("f_id", BIZ + "_" + n);
            tuban.setValue("f_status", 0L);
            tuban.setValue("f_createtime", (long) n);
            tuban.setValue("f_ismy", n == 7 ? 1L : 0L);
            tuban.setValue("tbmc", "图斑" + n);
            assertTrue(data.saveTuban(BIZ, tuban));
        }
        TestTubanListSelectActivity select = select("zhangsan");
        RecyclerView list = select.findViewById(R.id.tuban_list_recycler);
        // The default order is oldest first, so tuban 1 heads the list.
        assertNotNull(find(list.getChildAt(0), "☐ 图斑1\n未调查"));
        click(select, "加载更多");
        assertEquals(45, list.getAdapter().getItemCount());
        // Newest first puts tuban 45 on top.
        click(select, "最新在前");
        assertNotNull(find(list.getChildAt(0), "☐ 图斑45\n未调查"));
        click(select, "只看我的");
        // Mine only keeps tuban 7 alone.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(find(list, "☐ 图斑7\n未调查"));
    }

    /**
     * A share the server refuses shows its message, and the screen stays open to share again.
     */
    @Test
    public void aShareTheServerRefusesShowsItsMessageAndTheScreenStaysToShareAgain() throws Exception {
        // An empty target list is refused by the server. The share is tried twice, so sharing
        // after a refusal is covered, and the server stores no share.
        TestTubanListSelectActivity select = select("");
        click(select, "☐ 图斑1\n未调查");
        await(() -> OOSConfig.isValid());
        for (int i = 0; i < 2; i++) {
            // Reset so that the await sees this round's toast, not the one from the round before.
            ShadowToast.reset();
            click(select, "分享");
            await(() -> "发起分享失败：没有分享对象".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(select.isFinishing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(0, get("configtask/shares").getAsJsonArray().size());
    }

    /**
     * Builds the select activity from its route and checks that it shows the assigned task.
     */
    private TestTubanListSelectActivity select(String targetUserIds) {
        Intent intent = ARouterManager.getInstance().startConfigTaskTubanSelectList(targetUserIds);
        assertEquals(TestTubanListSelectActivity.class.getName(), intent.getComponent().getClassName());
        TestTubanListSelectActivity select = Robolectric.buildActivity(TestTubanListSelectActivity.class, intent).setup().get();
        idle();
        assertNotNull(find(select.findViewById(R.id.select_task), "调查任务cfg"));
        return select;
    }

    /**
     * Reads JSON from the stub server at its base URL plus path.
     */
    private JsonElement get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * show_view 3 with the bizId opens on this task's tuban list.
     */
    private MainActivity tubans() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("show_view", 3).putExtra("bizId", BIZ)).setup().get();
        idle();
        return screen;
    }

    /**
     * Writes a 100-byte file in the task database directory and inserts an unapplied type-1 Media
     * row for the tuban, with a relative server path. The row is returned so tests can change it
     * and update it.
     */
    private Media addPhoto(String id, String fid) throws Exception {
        File file = new File(Common.getConfigTaskDbPath(), id + ".jpg");
        Files.write(file.toPath(), new byte[100]);
        Media media = new Media();
        media.f_id = id;
        media.f_galleryid = fid;
        media.f_type = 1;
        media.f_isApply = 0;
        media.f_localpath = file.getPath();
        media.f_serverpath = "media/" + BIZ + "/" + id + ".jpg";
        data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).insert(media);
        return media;
    }

    /**
     * Idles first so that a fragment added by the last tap is attached. It fails unless a visible
     * TaskDetailFragment is present.
     */
    private static TaskDetailFragment detail(MainActivity screen) {
        idle();
        List<androidx.fragment.app.Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        TaskDetailFragment detail = (TaskDetailFragment) fragments.stream().filter(f -> f instanceof TaskDetailFragment).findFirst().get();
        assertTrue(detail.isVisible());
        return detail;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 times with 20 ms sleeps, about 30 s, idling the main looper each round.
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
