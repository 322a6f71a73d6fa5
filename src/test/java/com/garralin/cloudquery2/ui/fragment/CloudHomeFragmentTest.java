/*
 * Drives the cloud query screens under Robolectric against a StubServer. A bare FragmentActivity
 * hosts CloudHomeFragment, whose buttons open MainActivity for drawing or history and
 * CloudDeclareActivity for the instructions. History rows open CloudDetailActivity. Robolectric
 * only records the activities an app starts, so open() reads the recorded intent and builds that
 * activity itself. start() keeps each controller at the front of controllers, so sendQuery can
 * close the newest screen and tearDown destroys screens from newest to oldest. The RxJava
 * computation scheduler is replaced by a TestScheduler so timed steps run only when the test
 * advances time. Network work is awaited by polling, and results are checked in the view tree and
 * through LocalCloudDao.
 */
package com.garralin.cloudquery2.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.cloudlib.SortType;
import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.cloudlib.manager.net.HttpResponse;
import com.garralin.cloudlib.ui.detail.BaseDetailFragment;
import com.garralin.cloudlib.ui.detail.CloudDetailActivity;
import com.garralin.cloudlib.ui.detail.CloudServiceDetailFrg;
import com.garralin.cloudlib.ui.detail.TemporalDetailFragment;
import com.garralin.cloudquery2.R;
import com.garralin.cloudquery2.ui.CloudDeclareActivity;
import com.garralin.cloudquery2.ui.MainActivity;
import com.garralin.cloudquery2.ui.widget.CloudSuccessDialog;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.core.map.DrawType;
import com.garralin.core.map.PlotMapManager;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.ui.MapView;
import com.garralin.stub.StubServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class CloudHomeFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed as the computation scheduler in setUp; delays scheduled on it run only when
     * advanceTimeBy is called.
     */
    private final TestScheduler timer = new TestScheduler();
    /**
     * Newest controller first; the draw helpers rely on index 0 being the screen just opened.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private StubServer server;
    private LocalCloudDao dao;
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        PathConstant.ROOT_PATH = app.getFilesDir().getPath();
        // A new user id each run keeps one test's cached queries and database rows out of the
        // next.
        CommonArgs.USERID = "u" + System.nanoTime();
        CloudManager.initContext(app);
        CloudManager.initUserDataCachePath(CommonArgs.USERID);
        dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        // RxJavaPlugins consults this handler every time the computation scheduler is asked for,
        // so every timer the screens create later uses the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> timer);
        home = start(Robolectric.buildActivity(FragmentActivity.class));
        // commitNow builds the fragment's views at once, so the home buttons can be found straight
        // away.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CloudHomeFragment()).commitNow();
    }

    @After
    public void tearDown() {
        // Destroys from newest to oldest, in the order start() keeps.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        // Puts back the real schedulers so the test clock does not reach other tests.
        RxJavaPlugins.reset();
        CloudManager.getInstance().relese();
        server.stop();
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        // Added at the front before setup, so it is registered even if setup throws.
        controllers.add(0, controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Taps the view and starts the screen it asks for. */
    private <T extends Activity> T open(Activity from, View view, Class<T> type) {
        view.performClick();
        idle();
        // The click only records the intent. The test checks its target class and then starts the
        // activity with that same intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(type, intent));
    }

    private <T extends Activity> T open(int homeButton, Class<T> type) {
        return open(home, home.findViewById(homeButton), type);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 500 × 20 ms, idling on each pass. The final assert makes a timeout
        // fail here instead of at a later, less clear step.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first TextView under root whose text starts so. */
    private static TextView text(View root, String start) {
        // Depth-first: the root is checked before its children, and the first match wins. A view
        // that is neither a matching TextView nor a ViewGroup gives null.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    private MainActivity openDraw() {
        MainActivity main = open(R.id.cloudsearch_draw_self, MainActivity.class);
        // The draw button asks MainActivity for type 1.
        assertEquals(1, main.getIntent().getIntExtra("type", 0));
        MapView map = main.getMapView();
        // Centres the map on 106.5, 29.5 at zoom 15 with no animation, so the fixed screen taps in
        // drawSquare land on the same ground every run.
        map.setFocusPos(map.getOptions().getBaseProjection().fromWgs84(new MapPos(106.5, 29.5)), 0);
        map.setZoom(15, 0);
        return main;
    }

    private static NewAddCloudFragment drawScreen(MainActivity main) {
        // Assumes the draw screen is the first fragment MainActivity holds.
        return (NewAddCloudFragment) main.getSupportFragmentManager().getFragments().get(0);
    }

    private static void drawSquare(MainActivity main) {
        // Four separate taps, each a down and up at the same pixel 10 ms apart, on the corners of
        // a 100 px square.
        for (int[] p : new int[][]{{100, 100}, {200, 100}, {200, 200}, {100, 200}}) {
            main.getMapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            main.getMapView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p[0], p[1], 0));
        }
    }

    private Dialog send(MainActivity main, int button) throws InterruptedException {
        click(main, button);
        // Sending goes over the network, so the test waits until the latest dialog is the success
        // notice.
        await(() -> ShadowDialog.getLatestDialog() instanceof CloudSuccessDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** Draws and sends a query, then leaves the screen. */
    private void sendQuery() throws InterruptedException {
        MainActivity main = openDraw();
        drawSquare(main);
        send(main, R.id.new_cloud_btn_send);
        // Index 0 is the MainActivity that openDraw just started. Destroying and removing it here
        // means tearDown does not handle it a second time.
        controllers.remove(0).pause().stop().destroy();
    }

    /** The history, once the results still being analysed have come. */
    private RecyclerView history() throws InterruptedException {
        MainActivity main = open(R.id.cloudsearch_history, MainActivity.class);
        // In history mode MainActivity hides the map.
        assertEquals(View.GONE, main.getMapView().getVisibility());
        RecyclerView list = main.findViewById(R.id.cloud_history_rv);
        // Waits until the first row reports all three parts done and none failed, so later clicks
        // see finished results.
        await(() -> list.getChildCount() > 0 && item(list, 0).endsWith("完成3/3，失败0"));
        return list;
    }

    private static String item(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.cloud_history_item_text)).getText().toString();
    }

    private static List<BaseDetailFragment> results(FragmentActivity activity) {
        List<BaseDetailFragment> list = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseDetailFragment) list.add((BaseDetailFragment) f);
        }
        return list;
    }

    private static BaseDetailFragment shown(FragmentActivity activity) {
        for (BaseDetailFragment f : results(activity)) {
            if (!f.isHidden()) return f;
        }
        return null;
    }

    /** The areas under the heading whose first cell is given, top to bottom. */
    private static List<Double> areas(View root, String heading) {
        // The heading's parent is its row, and that row's parent holds the whole table.
        View row = (View) text(root, heading).getParent();
        ViewGroup rows = (ViewGroup) row.getParent();
        List<Double> areas = new ArrayList<>();
        // Reads the second cell of every row below the heading, down to the last row, as a number.
        for (int i = rows.indexOfChild(row) + 1; i < rows.getChildCount(); i++) {
            areas.add(Double.parseDouble(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString()));
        }
        return areas;
    }

    @Test
    public void aDrawnPolygonIsSentAndTheScreenGoesBackAfterTheNotice() throws Exception {
        MainActivity main = openDraw();
        // Sending with nothing drawn is refused with a toast and saves nothing; the list query
        // returns null, not an empty list.
        click(main, R.id.new_cloud_btn_send);
        assertEquals("请绘制图形!", toast());
        assertNull(dao.getListCloudBeans(0, -1, SortType.Desc, null, false));

        drawSquare(main);
        // The shape is read before sending so the saved rows can be compared with it.
        String wkt = PlotMapManager.getInstance().getWkt();
        Dialog dialog = send(main, R.id.new_cloud_btn_send);
        assertEquals("15秒左右查询结果将发送到您的手机", ((TextView) dialog.findViewById(R.id.success_dialog_info)).getText().toString());
        List<LocalCloud> rows = dao.getUnsuccessAnalysisLocalCloud();
        // The first query is saved as three rows named NO.1, each holding the drawn shape.
        assertEquals(3, rows.size());
        for (LocalCloud row : rows) {
            assertEquals("NO.1", row.bhOrName);
            assertEquals(wkt, row.wkt);
        }

        // The notice closes after exactly 3500 ms. At 3499 ms it is still showing; one more
        // millisecond closes it and finishes the draw screen.
        timer.advanceTimeBy(3499, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(dialog.isShowing());
        timer.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theStandingPointIsSentOnceAFixHasCome() throws Exception {
        MainActivity main = openDraw();
        NewAddCloudFragment screen = drawScreen(main);
        click(main, R.id.iv_stand_point);
        // With no location fix, the standing-point button is refused.
        assertEquals("未定位到当前位置，无法发送当前站立点云查询!", toast());

        // Grants location permission, enables GPS and feeds one fix, which moves the map focus to
        // the fix's longitude.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AMapLocationUtil util = AMapLocationUtil.getInstance(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(106.52);
        fix.setLatitude(29.53);
        shadowOf(manager).simulateLocation(fix);
        idle();
        MapPos focus = main.getMapView().getOptions().getBaseProjection().toWgs84(main.getMapView().getFocusPos());
        assertEquals(106.52, focus.getX(), 1e-9);

        drawSquare(main);
        send(main, R.id.iv_stand_point);
        util.onDestroy();
        // After a standing-point send, the point view shows, the button is disabled and no polygon
        // is left drawn.
        assertEquals(View.VISIBLE, screen.pointView.getVisibility());
        assertFalse(screen.standPointView.isEnabled());
        assertEquals(0, PlotMapManager.getInstance().getWkt(DrawType.TYPE_POLYGON).length);
        Geometry sent = new WKTReader().read(dao.getUnsuccessAnalysisLocalCloud().get(0).wkt);
        // The sent shape is built around the fix and contains it.
        assertTrue(sent.contains(new GeometryFactory().createPoint(new Coordinate(106.52, 29.53))));
        // Turns the area from square degrees into square metres: 110574 m per degree of latitude
        // times 111320 m per degree of longitude scaled by cos 29.53°. The result must be 400 m²
        // within 1, the size of a 20 m by 20 m square.
        assertEquals(20 * 20, sent.getArea() * 111320 * 110574 * Math.cos(Math.toRadians(29.53)), 1);
    }

    @Test
    public void typedCoordinatesDrawTheShapeAndTextThatGivesNoneKeepsTheDialog() {
        MainActivity main = openDraw();
        click(main, R.id.iv_input_coord_group);
        InputCoorFragment input = (InputCoorFragment) drawScreen(main).getChildFragmentManager().getFragments().get(0);
        EditText coor = input.getView().findViewById(R.id.cloud_input_coor_et);
        // Two points give no shape, so the dialog stays open.
        coor.setText("106.50,29.50\n106.51,29.50");
        input.getView().findViewById(R.id.cloud_input_coor_draw).performClick();
        idle();
        assertTrue(input.getDialog().isShowing());

        // Three points close into a triangle; the stored WKT repeats the first point, and the
        // dialog fragment is removed.
        coor.setText("106.50,29.50\n106.51,29.50\n106.51,29.51");
        input.getView().findViewById(R.id.cloud_input_coor_draw).performClick();
        idle();
        assertFalse(input.isAdded());
        assertEquals("POLYGON ((106.5 29.5, 106.51 29.5, 106.51 29.51, 106.5 29.5))", PlotMapManager.getInstance().getWkt());
    }

    @Test
    public void adjustModeMovesTheShapeAndRefusesTheOtherTools() {
        MainActivity main = openDraw();
        NewAddCloudFragment screen = drawScreen(main);
        click(main, R.id.iv_adjust);
        // Adjust mode is refused, with a toast, until something is drawn, and the move controls
        // stay hidden.
        assertEquals("勾绘地块后可进行调整！", toast());
        assertEquals(View.GONE, screen.moveView.getVisibility());

        drawSquare(main);
        click(main, R.id.new_cloud_tip_close_iv);
        click(main, R.id.iv_adjust);
        assertEquals(View.VISIBLE, screen.moveView.getVisibility());
        assertEquals(View.GONE, screen.standPointView.getVisibility());
        String wkt = PlotMapManager.getInstance().getWkt();
        // In adjust mode each of these five tools gives the same refusal. The toast is reset
        // before each click so an earlier toast cannot pass, and the shape stays unchanged.
        for (int id : new int[]{R.id.new_cloud_iv_revoke, R.id.new_cloud_iv_multipolygon, R.id.new_cloud_btn_send, R.id.iv_stand_point, R.id.iv_input_coord_group}) {
            ShadowToast.reset();
            click(main, id);
            assertEquals("请先退出调整模式", toast());
        }
        assertEquals(wkt, PlotMapManager.getInstance().getWkt());

        double y = PlotMapManager.getInstance().getCenter(DrawType.TYPE_POLYGON).getY();
        click(main, R.id.iv_move_top);
        // One step up moves the centre by 1/110574°, which is about 1 m of latitude at 110574 m
        // per degree.
        assertEquals(y + 1 / 110574.0, PlotMapManager.getInstance().getCenter(DrawType.TYPE_POLYGON).getY(), 1e-7);
        // Leaving adjust mode hides the move controls, brings back the standing-point button and
        // shows the second tip instead of the first.
        click(main, R.id.iv_move_close);
        assertEquals(View.GONE, screen.moveView.getVisibility());
        assertEquals(View.VISIBLE, screen.standPointView.getVisibility());
        assertEquals(View.GONE, screen.tipView.getVisibility());
        assertEquals(View.VISIBLE, screen.tipView2.getVisibility());
        assertFalse(PlotMapManager.getInstance().isAdjust());
    }

    @Test
    public void theTutorialShowsOnceAndStaysClosed() {
        NewAddCloudFragment screen = drawScreen(openDraw());
        assertEquals(View.VISIBLE, screen.viewLayout.getVisibility());
        screen.closeView.performClick();
        assertEquals(View.GONE, screen.viewLayout.getVisibility());
        // A second draw screen starts with the tutorial hidden, so closing it is remembered beyond
        // one screen.
        assertEquals(View.GONE, drawScreen(openDraw()).viewLayout.getVisibility());
    }

    @Test
    public void theTutorialSurfaceMayGoBeforeItsPlayerIsMade() {
        NewAddCloudFragment screen = drawScreen(openDraw());
        // Destroying the surface before the player exists, even with a null texture, returns true
        // instead of throwing.
        assertTrue(screen.videoPlayer.getSurfaceTextureListener().onSurfaceTextureDestroyed(null));
    }

    @Test
    public void theInstructionsOpen() {
        CloudDeclareActivity declare = open(R.id.cloudsearch_instruction, CloudDeclareActivity.class);
        assertTrue(((TextView) declare.findViewById(R.id.cloud_declare_text)).getText().toString().startsWith("云查询说明"));
    }

    @Test
    public void theHistoryFindsMarksDeletesAndOpensTheQueries() throws Exception {
        sendQuery();
        sendQuery();
        RecyclerView list = history();
        assertEquals(2, list.getAdapter().getItemCount());
        // The newest query is listed first; the row text is the failure message.
        assertTrue(item(list, 0), item(list, 0).startsWith("NO.2\n106.49"));

        Activity main = (Activity) list.getContext();
        EditText search = main.findViewById(R.id.cloud_history_search);
        CheckBox favOnly = main.findViewById(R.id.cloud_history_fav);
        // The search shows only NO.1, and its favourite button is tapped while it is alone in the
        // list.
        search.setText("NO.1");
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.cloud_history_item_fav).performClick();
        search.setText("");
        // With the search cleared and favourites-only checked, only the marked query shows,
        // labelled as collected.
        favOnly.setChecked(true);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(item(list, 0).startsWith("NO.1"));
        assertEquals("已收藏", ((TextView) list.getChildAt(0).findViewById(R.id.cloud_history_item_fav)).getText().toString());

        favOnly.setChecked(false);
        idle();
        // The id of NO.2, the top row once the filters are off, is looked up before deleting so
        // its rows can be checked afterwards.
        String deleted = dao.getListCloudBeans(0, -1, SortType.Desc, "NO.2", false).get(0).requestId;
        list.getChildAt(0).findViewById(R.id.cloud_history_item_del).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting from the list also removes the query's rows from the database.
        assertTrue(dao.getLocalCloudByRequestId(deleted).isEmpty());

        CloudDetailActivity detail = open(main, list.getChildAt(0), CloudDetailActivity.class);
        assertEquals("NO.1-基础查询", ((TextView) detail.findViewById(R.id.title_tv)).getText().toString());
    }

    /** The results of a query sent once the nodes are loaded. */
    private CloudDetailActivity resultScreen() throws Exception {
        final List<String> answers = new ArrayList<>();
        // Loads the nodes before sending, so the results show per node; a failed load still ends
        // the wait, with the message in answers.
        CloudManager.getInstance().initCloud(Common.APPKEY, new OnResultCallback() {
            @Override
            public void onSuccess(HttpResponse result) {
                answers.add("ok");
            }

            @Override
            public void onFail(String msg) {
                answers.add(msg);
            }
        });
        await(() -> !answers.isEmpty());
        sendQuery();
        RecyclerView list = history();
        return open((Activity) list.getContext(), list.getChildAt(0), CloudDetailActivity.class);
    }

    @Test
    public void theResultsShowByNodeWithTablesPicturesAndSource() throws Exception {
        CloudDetailActivity detail = resultScreen();
        TextView title = detail.findViewById(R.id.title_tv);
        TextView switchTv = detail.findViewById(R.id.title_cloud_detail_switch_tv);
        assertEquals("NO.1-基础查询", title.getText().toString());
        // The results open on the national base query, and the switch offers the province.
        assertEquals("切换省级", switchTv.getText().toString());

        View page = ((CloudServiceDetailFrg) shown(detail)).getView();
        TextView source = page.findViewById(R.id.cloud_detail_source_tv);
        assertEquals("数据来源：第三次全国国土调查", source.getText().toString());
        List<Double> areas = areas(page, "地类名称");
        assertTrue(areas.size() > 1);
        // Areas start in descending order.
        for (int i = 1; i < areas.size(); i++) assertTrue(areas.get(i - 1) >= areas.get(i));
        text(page, "面积 ↓").performClick();
        idle();
        // Tapping the area header reverses the order, so the first row becomes the smaller of the
        // two ends.
        assertEquals(Math.min(areas.get(0), areas.get(areas.size() - 1)), areas(page, "地类名称").get(0), 0);

        // The online map hides the picture content, the thematic map shows the layer picture, and
        // another data type changes the source text.
        text(page, "在线影像").performClick();
        assertEquals(View.GONE, page.findViewById(R.id.cloudservice_detail_pic_content).getVisibility());
        text(page, "专题图").performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cloudservice_detail_layer_pic).getVisibility());
        text(page, "永久基本农田").performClick();
        idle();
        assertEquals("数据来源：永久基本农田划定成果", source.getText().toString());

        // The temporal tab changes the title and selects 2021 over 2019.
        text(detail.findViewById(R.id.activity_cloud_detail_bottom_rv), "时序查询").performClick();
        idle();
        View temporal = ((TemporalDetailFragment) shown(detail)).getView();
        assertEquals("NO.1-时序查询", title.getText().toString());
        assertTrue(text(temporal, "2021").isSelected());
        assertFalse(text(temporal, "2019").isSelected());
        assertTrue(areas(temporal, "地类名称").size() > 1);

        click(detail, R.id.title_cloud_detail_switch);
        assertEquals("NO.1-重庆基础", title.getText().toString());
        assertEquals("切换国家", switchTv.getText().toString());
        // Switching to the province leaves one result page. Restarting the screen brings back the
        // national pages, and the count of two survives a recreate.
        assertEquals(1, results(detail).size());
        controllers.get(0).pause().stop().restart().start().resume();
        idle();
        assertEquals("NO.1-基础查询", title.getText().toString());
        assertEquals(2, results(detail).size());
        assertEquals(2, results((FragmentActivity) controllers.get(0).recreate().get()).size());
    }

    @Test
    public void anotherTypeAfterTheOnlineMapBringsBackThePictureControls() throws Exception {
        View page = shown(resultScreen()).getView();
        text(page, "在线影像").performClick();
        text(page, "永久基本农田").performClick();
        idle();
        // Picking another type after the online map shows the add-to-map control again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.cloud_detail_add_pic_on_map).getVisibility());
    }

    /** A result page with a map: the ids of the pictures on it. */
    public static class MapPage extends CloudServiceDetailFrg {
        /**
         * Static because the detail screen creates the page itself; the test clears the list
         * before use.
         */
        static final List<String> onMap = new ArrayList<>();

        @Override
        public void addBitmapOnMap(Bitmap bitmap, String id, String wkt) {
            onMap.add(id);
        }

        @Override
        public void clearBitmapOnMap() {
            onMap.clear();
        }
    }

    @Test
    public void aPictureTakenOffTheMapLeavesIt() throws Exception {
        // Puts MapPage's class name under the CLOUD_DETAIL meta-data key before the results open,
        // so the page shown records its pictures in onMap.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("CLOUD_DETAIL", MapPage.class.getName());
        MapPage.onMap.clear();
        View toggle = shown(resultScreen()).getView().findViewById(R.id.cloud_detail_add_pic_on_map);
        // The first tap puts one picture on the map; the second tap clears it.
        toggle.performClick();
        assertEquals(1, MapPage.onMap.size());
        toggle.performClick();
        assertEquals(0, MapPage.onMap.size());
    }
}
