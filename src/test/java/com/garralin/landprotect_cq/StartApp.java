/*
 * Runs the app end to end under Robolectric against a local stub server. The server's address is
 * set as the API base URL and as the PUSHURL meta-data before any activity starts, and every
 * requested permission is granted. It then goes from the launcher's guide page to login and the
 * main screen, has the server assign a task, and runs the push and task-sync services as the
 * system would. Finally it clicks through the main screen's tabs and menus, printing each screen's
 * visible text.
 */
package com.garralin.landprotect_cq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.service.SynConfigTaskService;
import com.garralin.landprotect_cq.service.PushIntentService;
import com.garralin.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.net.URL;

/**
 * The start command (README), not a test: the stub server and the app from its launcher under
 * Robolectric, signed in with an account the stub server knows; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        // Set before the first activity is built, so every request the app makes goes to the stub
        // server.
        CommonArgs.BASEURL = server.baseUrl();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("PUSHURL", server.baseUrl());
        System.out.println("stub server at " + server.baseUrl());
        // what the user allows the app at its first start
        ShadowSettings.setCanDrawOverlays(true);
        // Grants every permission the manifest requests, as a user accepting all prompts would.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        Activity guide = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), "启动页");
        guide.findViewById(R.id.login_guide_login).performClick();
        Activity login = open(shadowOf(app).getNextStartedActivity(), "登录");
        ((EditText) login.findViewById(R.id.login_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.login_password)).setText("Zs123456");
        System.out.println("登录 zhangsan");
        login.findViewById(R.id.login_btn).performClick();
        // Polls until login starts the next activity: at most 500 rounds of idle(20), about 400 ms
        // each, so roughly 200 s.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) idle(20);
        Activity main = open(shadowOf(app).getNextStartedActivity(), "主界面");
        // a task assigned at the server comes by push: the push receiver, then the task sync
        new URL(server.baseUrl() + "configtask/assign?bizId=demo&tubans=2").openStream().close();
        System.out.println("服务器分配任务 调查任务demo");
        run(PushIntentService.class);
        run(SynConfigTaskService.class);
        idle(50);

        // tabs and titles are parallel arrays. A 0 in tabs means press back on the main screen;
        // e.g. index 7 goes back after "积分兑换" before "积分明细" is clicked.
        int[] tabs = {R.id.nav_home, R.id.nav_search, R.id.nav_task, R.id.nav_config_task, R.id.nav_top_mine,
                R.id.main_top_jf, R.id.jf_dh, 0, R.id.jf_detail, 0, R.id.jf_earn, 0, 0, R.id.main_top_searchkey};
        String[] titles = {"首页", "云查询", "任务", "巡查", "我的", "积分", "积分兑换", "", "积分明细", "", "如何赚积分", "", "", "搜索"};
        tabs:
        for (int t = 0; t < tabs.length; t++) {
            if (tabs[t] == 0) {
                main.onBackPressed();
                continue;
            }
            main.findViewById(tabs[t]).performClick();
            String title = titles[t];
            Intent started;
            // Drains every activity the click started, printing each one. When one is a
            // SearchActivity it is opened and printed, and the loop jumps to the next tab without
            // printing the main screen.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("== " + title + " 打开 " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                        + (started.getExtras() != null ? " " + started.getExtras() : ""));
                if (started.getComponent() != null && started.getComponent().getClassName().endsWith("SearchActivity")) {
                    open(started, title);
                    continue tabs;
                }
            }
            show(main, title);
        }
        server.stop();
    }

    private Activity open(Intent intent, String title) throws Exception {
        // Builds the activity class named by the intent's component, passing the intent, and runs
        // it through setup so it is created, started and resumed before printing.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        show(activity, title);
        return activity;
    }

    /** Runs the service of the type once the app has started it, as Android would. */
    private void run(Class<? extends Service> type) throws InterruptedException {
        // At most 500 rounds, each letting the main looper run once for about 20 ms. Each round
        // drains the started services; getNextStartedService consumes them, so non-matching ones
        // are discarded. Only the first matching one is created and given one start command; if
        // none appears, the method returns without running anything.
        for (int i = 0; i < 500; i++, idle(1)) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (type.getName().equals(started.getComponent().getClassName())) {
                    System.out.println("== 服务 " + type.getSimpleName() + " " + started.getExtras());
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                    return;
                }
            }
        }
    }

    /**
     * Each sleep lets background threads, such as network calls, get ahead before queued
     * main-thread work runs; idle(50) waits about one second.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints the texts shown, once the server's answers are in. */
    private static void show(Activity activity, String title) throws InterruptedException {
        // About one second of idling so server answers have reached the views before their text is
        // read.
        idle(50);
        StringBuilder out = new StringBuilder("== " + title + " ==\n");
        print(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // An invisible view is skipped with everything inside it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // A list prints its adapter items through String.valueOf, with newlines flattened so
            // each item stays on one line.
            for (int i = 0; i < list.getCount(); i++) out.append("  - ").append(String.valueOf(list.getItemAtPosition(i)).replace('\n', ' ')).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // of the pages in the main screen's frame, only the one on top
                int child = view.getId() == R.id.appframe ? group.getChildCount() - 1 - i : i;
                print(group.getChildAt(child), out);
                if (view.getId() == R.id.appframe && group.getChildAt(child).getVisibility() == View.VISIBLE) break;
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead, so empty inputs still print something.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            // Selected views, such as the current tab, are printed in brackets.
            if (shown != null && shown.length() > 0) out.append(view.isSelected() ? "  [" + shown + "]\n" : "  " + shown + "\n");
        }
    }
}
