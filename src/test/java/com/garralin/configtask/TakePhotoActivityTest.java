/*
 * Tests the tuban photo screen under Robolectric. Each test assigns the task through TaskScreens.
 * It then opens TakePhotoActivity either from the main screen's photo tab or straight from an
 * intent carrying the bizId and the tuban. GPS fixes and compass readings are fed to it through
 * Robolectric shadows. A photo is taken with shoot: it presses the button, writes bytes to the
 * file the capture intent names and delivers a result code, after which the test reads the stored
 * Media row back through the task's DAO. setUp points CommonArgs at a fresh StubServer with a new
 * user id, and tearDown ends the screen, drops cached task data and stops the server.
 */
package com.garralin.configtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garralin.configtask.TaskScreens.click;
import static com.garralin.configtask.TaskScreens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.configtask.ui.MainActivity;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.core.util.UAVutil;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.layers.Layers;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.ui.MapView;
import com.garralin.mobile.vectorelements.Point;
import com.garralin.mobile.vectorelements.Polygon;
import com.garralin.mobile.vectorelements.VectorElement;
import com.garralin.stub.StubServer;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The on-site photo screen of a tuban (the task's tuban 1, a square at 106.701 26.5 of 0.0005 degrees side). */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {
    /**
     * Task business id. Tuban ids and media paths are built from it, so TB is this task's tuban 1
     * and photo server paths begin with media/cam/.
     */
    private static final String BIZ = "cam";
    private static final String TB = BIZ + "_1";
    /**
     * Created once, when the class loads, so every test in the class gets the same external
     * storage root, the one the file provider keeps.
     */
    private static final Path STORAGE = temp();
    private StubServer server;
    private TaskDataManager data;
    private ShadowLocationManager locations;
    /**
     * Set by open. It stays null in tests that never open the camera screen, which is why tearDown
     * checks it.
     */
    private ActivityController<TakePhotoActivity> camera;

    @Before
    public void setUp() throws Exception {
        // Started before anything reads CommonArgs.BASEURL, so the task assignment in this method
        // reaches this server.
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        // nanoTime gives each test its own user id. The photo test checks that the stored row
        // carries exactly this id.
        CommonArgs.USERID = "u" + System.nanoTime();
        // The file provider keeps the first storage root it is asked with: the same one for every test.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // The app's root path follows the same temp root, so task files land under it too.
        PathConstant.ROOT_PATH = STORAGE + "/garralin";
        Application app = RuntimeEnvironment.getApplication();
        // The assignment creates the task's data. The returned manager is used afterwards to read
        // Media rows and tuban status.
        data = TaskScreens.assign(BIZ);
        // Granted before any screen starts, so the photo screen's location requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // simulateLocation in fix is delivered through this provider, so it must be enabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AMapLocationUtil.getInstance(app).onDestroy();   // one an earlier test left listens to its own app
    }

    @After
    public void tearDown() {
        // Tests that never opened the camera screen have nothing to close.
        if (camera != null) {
            camera.pause().stop().destroy();
        }
        // Drops the managers cached by bizId, so the next test's assign opens fresh data.
        TaskDataManagerFactory.clear();
        server.stop();
    }

    /**
     * Opened from the photo tab, the map must centre on the fix at zoom 17. It must hold the
     * tuban's four-corner polygon starting at 106.701, 26.5, and a point at the fix.
     */
    @Test
    public void openedFromThePhotoTabTheMapHoldsTheTubanAndCentresOnTheFix() {
        open(fromPhotoTab(screen()));
        // The fix is 0.0002 degrees inside the square from its corner, well inside the distance
        // limit.
        fix(106.7012, 26.5002);
        MapView map = camera.get().findViewById(R.id.mapview);
        assertEquals(106.7012, map.getFocusPos().getX(), 1e-9);
        assertEquals(26.5002, map.getFocusPos().getY(), 1e-9);
        assertEquals(17f, map.getZoom(), 0);
        // The first vertex is compared within 1e-9 degrees, so only the tuban's own corner
        // matches.
        assertTrue(elements(map).stream().anyMatch(e -> e instanceof Polygon && ((Polygon) e).getPoses().size() == 4
                && at(((Polygon) e).getPoses().get(0), 106.701, 26.5)));
        assertTrue(elements(map).stream().anyMatch(e -> e instanceof Point && at(((Point) e).getPos(), 106.7012, 26.5002)));
    }

    /**
     * One photo taken facing south must be stored with the fix, the user, a recent time and a
     * facing shape. The main screen's photo tab must then list it, and leaving the tuban must save
     * its status.
     */
    @Test
    public void aPhotoIsKeptWithItsPositionDirectionAndUserAndShowsInThePhotoTabAsAChange() throws Exception {
        ActivityController<MainActivity> screen = screen();
        open(fromPhotoTab(screen));
        fix(106.7012, 26.5002);
        // An azimuth of 180 is due south. The label shows the direction character and the degrees.
        face(180);
        assertEquals("南 180°", ((TextView) camera.get().findViewById(R.id.camera_tv_azimuth)).getText().toString());

        // RESULT_OK makes the screen store the photo. Its row is then found by the tuban id in
        // f_galleryid.
        File file = shoot(Activity.RESULT_OK);
        Media where = new Media();
        where.f_galleryid = TB;
        List<Media> photos = data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where);
        assertEquals(1, photos.size());
        Media photo = photos.get(0);
        assertEquals(file.getPath(), photo.f_localpath);
        // The server path is relative: media/, then the bizId, then the file name.
        assertEquals("media/" + BIZ + "/" + file.getName(), photo.f_serverpath);
        assertEquals(106.7012, photo.f_lon, 0);
        assertEquals(26.5002, photo.f_lat, 0);
        assertEquals(CommonArgs.USERID, photo.f_userid);
        // The creation time must fall within the last minute, so it is stamped at save time.
        assertTrue(System.currentTimeMillis() - photo.f_createtime < 60000);
        // f_shape is WKT for the area the photo faces. Its centroid must keep the fix's longitude
        // to 1e-7 and lie more than 0.0001 degrees from the fix along the azimuth.
        com.vividsolutions.jts.geom.Point facing = new WKTReader().read(photo.f_shape).getCentroid();
        assertEquals(106.7012, facing.getX(), 1e-7);
        assertTrue(facing.getY() < 26.5002 - 0.0001);   // ahead to the south

        // Back must finish the camera screen, not just hide it.
        camera.get().findViewById(R.id.camera_back).performClick();
        assertTrue(camera.get().isFinishing());
        // Pausing and resuming the main screen lets it refresh on resume, and its photo tab then
        // lists the one photo.
        screen.pause().resume();
        idle();
        assertEquals(1, ((RecyclerView) screen.get().findViewById(R.id.medies_recycler)).getAdapter().getItemCount());
        // Leaving the tuban detail is what saves its status.
        screen.get().onBackPressed();
        idle();
        assertEquals(2, data.getTaskTubanById(TB).getStatus());   // saved: a photo, the survey not filled in
    }

    /**
     * Facing 90 the centroid must lie east of the fix, facing 270 west, each time at the fix's
     * latitude. east is +1 or -1, so one inequality checks both sides.
     */
    @Test
    public void aPhotoFacingEastOrWestStoresItsRectangleOnThatSideOfTheFix() throws Exception {
        open(new Intent().putExtra("bizId", BIZ).putExtra("tuban", data.getTaskTubanById(TB)));
        fix(106.7012, 26.5002);
        for (int east : new int[]{1, -1}) {
            face(east > 0 ? 90 : 270);
            // Both photos share the tuban id, so each row is found by its own local path instead.
            Media where = new Media();
            where.f_localpath = shoot(Activity.RESULT_OK).getPath();
            com.vividsolutions.jts.geom.Point facing = new WKTReader().read(
                    data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where).get(0).f_shape).getCentroid();
            assertEquals(26.5002, facing.getY(), 1e-7);
            assertTrue(east * (facing.getX() - 106.7012) > 0.0001);
        }
    }

    /**
     * Three refusals: no fix yet, a fix too far away, and a cancelled capture. None of them may
     * leave a file or a Media row.
     */
    @Test
    public void noPhotoWithoutAFixOrTooFarFromTheTubanOrWhenTheCameraIsLeft() throws Exception {
        open(new Intent().putExtra("bizId", BIZ).putExtra("tuban", data.getTaskTubanById(TB)));
        // With no fix yet, the button only shows a toast and starts no capture.
        camera.get().findViewById(R.id.camera_take_photo).performClick();
        assertEquals("正在定位,请稍后拍照!", ShadowToast.getTextOfLatestToast());
        fix(106.7072, 26.5002);   // about 600 m east
        camera.get().findViewById(R.id.camera_take_photo).performClick();
        // One degree of longitude at 26.5 degrees north is about 111.3 km times cos 26.5, about
        // 99.6 km. So 0.006 degrees is about 598 m, over the 500 m limit the toast names.
        assertEquals("距离图斑超过500米,不能拍照!", ShadowToast.getTextOfLatestToast());
        // The refused tap started no capture intent.
        assertNull(shadowOf(camera.get()).getNextStartedActivityForResult());

        // 0.004 degrees is about 398 m, inside the limit, so the capture starts. Cancelling it
        // must delete the written file and store no row.
        fix(106.7052, 26.5002);   // about 400 m
        File file = shoot(Activity.RESULT_CANCELED);
        assertFalse(file.exists());
        assertTrue(data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).queryAll().isEmpty());
    }

    /**
     * The activity is rebuilt between starting the capture and getting its result. The stored row
     * must still carry the longitude of the fix taken before.
     */
    @Test
    public void aPhotoKeepsItsFixWhenTheScreenIsRecreatedWhileTheCameraIsOpen() throws Exception {
        open(new Intent().putExtra("bizId", BIZ).putExtra("tuban", data.getTaskTubanById(TB)));
        fix(106.7012, 26.5002);
        shoot(Activity.RESULT_OK, true);
        assertEquals(106.7012, data.getDaoFactory().getBaseDao(MediaDao.class, Media.class).queryAll().get(0).f_lon, 0);
    }

    /**
     * The drone button starts UAVutil.ACTION_UAV with the tuban id, its stored shape and its
     * display name, then finishes the screen.
     */
    @Test
    public void theDroneAppGetsTheTubansIdShapeAndListNameAndTheScreenCloses() {
        open(new Intent().putExtra("bizId", BIZ).putExtra("tuban", data.getTaskTubanById(TB)));
        camera.get().findViewById(R.id.camera_uav).performClick();
        Intent uav = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(UAVutil.ACTION_UAV, uav.getAction());
        assertEquals(TB, uav.getStringExtra("fid"));
        assertEquals(data.getTaskTubanById(TB).getShape(), uav.getStringExtra("shape"));
        assertEquals("图斑1", uav.getStringExtra("name"));
        assertTrue(camera.get().isFinishing());
    }

    /**
     * show_view 3 with the bizId opens the main screen on this task's tuban list. The idle lets
     * the list load before it is tapped.
     */
    private ActivityController<MainActivity> screen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("show_view", 3).putExtra("bizId", BIZ)).setup();
        idle();
        return screen;
    }

    /** The tuban's photo tab's take-photo button: the screen it opens. */
    private static Intent fromPhotoTab(ActivityController<MainActivity> screen) {
        // List row, then photo tab, then take-photo button. Each click idles the looper, so the
        // next view is shown before it is searched for.
        click(screen.get().getWindow().getDecorView(), "图斑1\n未调查");
        click(screen.get().getWindow().getDecorView(), "照片");
        click(screen.get().getWindow().getDecorView(), "拍照");
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /** The camera screen, on a device with a compass. */
    private void open(Intent intent) {
        // Only create runs here. The sensor must be added before start and resume, so it exists
        // when those lifecycle steps run.
        camera = Robolectric.buildActivity(TakePhotoActivity.class, intent).create();
        // Robolectric's sensor manager starts with no sensors. This orientation sensor is the one
        // face later gets from getDefaultSensor.
        shadowOf((SensorManager) camera.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // postCreate and visible complete the lifecycle so the views are attached and can be
        // clicked.
        camera.start().postCreate(null).resume().visible();
        idle();
    }

    /** The compass turns to this azimuth, clockwise from north. */
    private void face(float azimuth) {
        SensorManager sensors = (SensorManager) camera.get().getSystemService(Context.SENSOR_SERVICE);
        // values[0] of an orientation event is the azimuth; pitch and roll stay 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[]{azimuth, 0, 0}).build());
    }

    /**
     * Each fix moves the clock 3 seconds first, then is stamped with the current wall and elapsed
     * times. That makes it newer than any fix before it.
     */
    private void fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // fixes come every 2 s
        // The times are set after idling, so the fix carries the advanced clock, not the clock
        // before it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to the listeners on the GPS provider enabled in setUp. The idle then runs
        // whatever the screen posts in reply.
        locations.simulateLocation(location);
        idle();
    }

    /** Takes a photo; the camera writes it and returns with the result code. */
    private File shoot(int resultCode) throws Exception {
        return shoot(resultCode, false);
    }

    /** The same, the screen recreated while the camera is open if asked. */
    private File shoot(int resultCode, boolean recreate) throws Exception {
        // The screen must start a capture for result. If it starts none, the assert message is the
        // latest toast, which says why it refused.
        camera.get().findViewById(R.id.camera_take_photo).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast(), shadowOf(camera.get()).peekNextStartedActivityForResult());
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri path starts with /external/. The rest is resolved under the external
        // storage directory, which gives the file the camera is asked to write.
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        // Photos go in media/<bizId> under the task database directory.
        assertEquals(new File(Common.getConfigTaskDbPath(), "media/" + BIZ), file.getParentFile());
        // 500 zero bytes make the file exist before the result arrives, as a camera app's write
        // would.
        Files.write(file.toPath(), new byte[500]);
        if (recreate) {
            // recreate rebuilds the activity, and camera.get() then returns the new instance,
            // which receives the result.
            camera.recreate();
        }
        // receiveResult matches the capture intent to the request code it was started with, so the
        // screen's result handler runs with resultCode.
        shadowOf(camera.get()).receiveResult(capture, resultCode, new Intent());
        return file;
    }

    private static Path temp() {
        try {
            // Runs in STORAGE's static initializer. A field initializer cannot throw the checked
            // IOException, so it is wrapped in an unchecked one.
            return Files.createTempDirectory("storage");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean at(MapPos pos, double lon, double lat) {
        // Both coordinates must match within 1e-9 degrees, far below the 0.0002-degree spacing
        // between the positions these tests use.
        return Math.abs(pos.getX() - lon) < 1e-9 && Math.abs(pos.getY() - lat) < 1e-9;
    }

    private static List<VectorElement> elements(MapView map) {
        List<VectorElement> elements = new ArrayList<>();
        Layers layers = map.getLayers();
        // Collects the elements of every vector layer and skips layers of any other kind.
        for (int i = 0; i < layers.count(); i++) {
            if (layers.get(i) instanceof VectorLayer) {
                elements.addAll(((VectorLayer) layers.get(i)).getDataSource().getAll());
            }
        }
        return elements;
    }
}
