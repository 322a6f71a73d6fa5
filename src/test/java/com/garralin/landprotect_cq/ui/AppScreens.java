/*
 * Base class of the Robolectric screen tests. Before each test it starts a new StubServer, points
 * the app's base URL at it and its file root at a temporary folder, and grants each permission the
 * manifest requests, plus drawing over other apps. After each test it drains the main looper,
 * destroys the screens started through start that are still alive, resets shared singletons and
 * the token, and stops the server. Subclasses start screens through start so closeAll can find
 * them, and wait on asynchronous work with poll.
 */
package com.garralin.landprotect_cq.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.message.DealMessageManager;
import com.garralin.configtasklib.config.message.Message;
import com.garralin.configtasklib.patrol.db.TrackDbManager;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the app's screen tests share: the stub server the app is pointed at, and the screens they start. */
abstract class AppScreens {
    /**
     * Holds the app's files for one test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each controller start creates, so closeAll can tear down those still alive.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        CommonArgs.BASEURL = server.baseUrl();
        PathConstant.ROOT_PATH = tmp.getRoot().getPath();
        // Drawing over other apps is a setting, not a runtime permission, so it is turned on apart
        // from the grants below.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void closeAll() {
        // ButterKnife's click debouncing is re-armed by a runnable on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : controllers) {
            // Screens a test already destroyed are skipped; the others go through pause, stop and
            // destroy, in the order Android uses.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // These singletons and statics outlive the test instance, so they are reset here or the
        // next test would see this one's track database, task data, location client and token.
        TrackDbManager.getInstance().clearInstance();
        TaskDataManagerFactory.clear();
        AMapLocationUtil.getInstance(app).onDestroy();
        CommonArgs.TOKEN = null;
        server.stop();
    }

    /** Assigns the task to the user as its message does. */
    protected void assign(String bizId) throws Exception {
        // init must come before getInstance; the message id is built from bizId, and the manager
        // must accept the message or the test fails here.
        DealMessageManager.init(app);
        Message assign = new Message();
        assign.id = "assign-" + bizId;
        assign.taskBizId = bizId;
        assign.action = Message.ACTION_TASK_ASSIGN;
        assertTrue(DealMessageManager.getInstance().dealMessage(assign));
    }

    protected void poll(BooleanSupplier done) throws InterruptedException {
        // Up to 500 checks, 20 ms apart, each sleep followed by a looper drain: about 10 seconds
        // in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A last drain and check, so a condition that never held fails the test.
        assertTrue(done.getAsBoolean());
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The controller of a started screen. */
    protected ActivityController<?> controllerOf(Activity activity) {
        // Throws if the activity was not started through start.
        return controllers.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing the text. */
    protected static boolean click(View view, String text) {
        // Depth-first from the given view; returns what performClick returns, so a matching view
        // whose click reaches no listener counts as not clicked and the search goes on with later
        // siblings.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
