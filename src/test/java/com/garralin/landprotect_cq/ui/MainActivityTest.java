/*
 * Robolectric tests of the main screen and what it leads to: sign-in, the first-login prompts, the
 * tabs and their pages, pushed tasks and the unread badge, the points pages, patrol tracking, QR
 * web sign-in, the offline notice and the tubans search. Most tests begin with signIn, which goes
 * from launcher to login to main and waits until the points counter leaves 0, so the user's data
 * has reached the screen. Robolectric only records the services the app starts; nextService finds
 * their intents and the tests build and start them by hand, as push does for the push and sync
 * services. The page on show is found through the fragment manager by visible.
 */
package com.garralin.landprotect_cq.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import androidx.fragment.app.Fragment;

import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.cloudquery2.service.CloudService;
import com.garralin.cloudquery2.ui.fragment.CloudHomeFragment;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.message.GwMessageManager;
import com.garralin.configtasklib.patrol.PatrolManager;
import com.garralin.configtasklib.patrol.bean.TrackPointEntity;
import com.garralin.configtasklib.patrol.db.TrackDbManager;
import com.garralin.configtasklib.service.SynConfigTaskService;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.core.util.MD5;
import com.garralin.core.widget.LogoffDialog2;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.bean.BroadcastFilter;
import com.garralin.landprotect_cq.service.PatrolTrackService;
import com.garralin.landprotect_cq.service.PushIntentService;
import com.garralin.landprotect_cq.ui.frag.MineFragment;
import com.garralin.landprotect_cq.ui.frag.NewsFragment;
import com.garralin.landprotect_cq.ui.jf.JfFragment;
import com.garralin.landprotect_cq.ui.jf.JfListFragment;
import com.igexin.sdk.message.GTNotificationMessage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppScreens {
    /** From the launcher through the sign-in to the main screen. */
    private MainActivity signIn(String username, String password) throws InterruptedException {
        LoginGuideActivity guide = start(LoginGuideActivity.class, null);
        guide.findViewById(R.id.login_guide_login).performClick();
        // The login screen is started from the launch the guide recorded, so it carries the
        // guide's intent.
        LoginActivity login = start(LoginActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        poll(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity main = start(MainActivity.class, shadowOf(app).getNextStartedActivity());
        // The counter reads 0 until the points arrive, so any other value shows the loading after
        // sign-in has reached the screen.
        poll(() -> !"0".equals(text(main, R.id.main_top_jf_tv)));
        return main;
    }

    @Test
    public void signInRefusesAWrongPasswordThenOpensTheMainScreenWithPointsAndPatrolTabs() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_btn).performClick();
        // The refusal is a toast after the server's answer, and no screen is launched.
        poll(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录失败：用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        MainActivity main = signIn("zhangsan", "Zs123456");
        assertEquals("121", text(main, R.id.main_top_jf_tv));
        // Sign-in also leaves region.db in the user path and enum.db in the task database path;
        // the tab visibility is awaited after them.
        poll(() -> new File(PathConstant.getUserPath(), "region.db").exists() && new File(Common.getConfigTaskDbPath(), "enum.db").exists());
        poll(() -> main.findViewById(R.id.nav_task).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_config_task).getVisibility());
        // This user gets the task and config tabs but not the work tab, and enters on the mine
        // tab.
        assertEquals(View.GONE, main.findViewById(R.id.nav_work).getVisibility());
        assertTrue(main.findViewById(R.id.nav_top_mine).isSelected());
        assertEquals("张三", text(main, R.id.mine_name));
    }

    @Test
    public void aUserWithNoPhoneEntersNameAndPhoneThenSignsInAgain() throws Exception {
        MainActivity main = signIn("lisi", "Ls123456");
        // For this user the work tab shows instead of the task tab, and a dialog asks for real
        // name and phone.
        poll(() -> main.findViewById(R.id.nav_work).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.nav_task).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.dialog_rname_et)).setText("李四");
        ((EditText) dialog.findViewById(R.id.dialog_phone_et)).setText("12345");
        dialog.findViewById(R.id.dialog_rname_save).performClick();
        // 12345 is refused on the spot, checked with no poll; a valid number then saves, closes
        // the dialog and sends the user back to sign-in.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.dialog_phone_et)).setText("13900000002");
        dialog.findViewById(R.id.dialog_rname_save).performClick();
        poll(() -> !dialog.isShowing());
        assertEquals("13900000002", CommonArgs.PHONE);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        LoginActivity login = start(LoginActivity.class, null);
        // The login screen keeps the username; after signing in again, the mine page shows the new
        // phone.
        assertEquals("lisi", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        ((EditText) login.findViewById(R.id.login_password)).setText("Ls123456");
        login.findViewById(R.id.login_btn).performClick();
        poll(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity again = start(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("13900000002", text(again, R.id.mine_phone));
    }

    @Test
    public void theInitialPasswordIsAskedToBeChanged() throws Exception {
        signIn("wangwu", "123456");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog raised by the initial password opens the password screen from its 修改密码
        // button.
        assertTrue(click(dialog.getWindow().getDecorView(), "修改密码"));
        assertEquals(ForgetPasswordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the dialog stays until the user leaves by 退出 or changes the password
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theTabsShowTheirPagesOrOpenTheTaskScreen() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        main.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.appframe);
        ListView list = news.getView().findViewById(R.id.news_list);
        // The home tab's news list has two items; tapping position 1 loads the page for id=1 in
        // the web view.
        poll(() -> list.getCount() == 2);
        list.performItemClick(list, 1, 1);
        assertTrue(news.canBack());
        assertTrue(shadowOf((WebView) news.getView().findViewById(R.id.news_web)).getLastLoadedUrl().endsWith("news/page?id=1"));
        // Back first closes the news page and shows the list again instead of leaving the screen.
        main.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());

        assign("tabs");
        main.findViewById(R.id.nav_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent task = shadowOf(app).getNextStartedActivity();
        assertEquals(com.garralin.configtask.ui.MainActivity.class.getName(), task.getComponent().getClassName());
        // With a task assigned, the task tab starts the task screen with show_view 3 and stays
        // selected.
        assertEquals(3, task.getIntExtra("show_view", 0));
        assertTrue(main.findViewById(R.id.nav_task).isSelected());
        // the manifest's CONFIG_TASK_HOME: the user's tasks, a task opening on its tubans
        assertTrue(visible(main) instanceof com.garralin.configtask.ui.TaskListFragment);
        // The task shows as 调查任务 followed by its bizId; tapping it opens the task with that bizId.
        assertTrue(click(visible(main).getView(), "调查任务tabs"));
        assertEquals("tabs", shadowOf(app).getNextStartedActivity().getStringExtra("bizId"));

        main.findViewById(R.id.nav_config_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The config tab first asks to ignore battery optimisation; only the launch after that is
        // the task screen, with show_view 4.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(4, shadowOf(app).getNextStartedActivity().getIntExtra("show_view", 0));

        main.findViewById(R.id.nav_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting search takes the selection away from the config tab.
        assertTrue(main.findViewById(R.id.nav_search).isSelected());
        assertFalse(main.findViewById(R.id.nav_config_task).isSelected());
        // the manifest's CLOUD_HOME, its nodes loaded by the CloudService the sign-in started
        Robolectric.buildService(CloudService.class, nextService(CloudService.class)).startCommand(0, 1);
        poll(() -> CloudManager.getInstance().getNodeAndCloudItemsList().size() == 2);
        assertTrue(visible(main) instanceof CloudHomeFragment);
        // The draw button on the cloud home page opens the cloud module's main screen with type 1.
        visible(main).getView().findViewById(com.garralin.cloudquery2.R.id.cloudsearch_draw_self).performClick();
        Intent draw = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garralin.cloudquery2.ui.MainActivity", draw.getComponent().getClassName());
        assertEquals(1, draw.getIntExtra("type", 0));
    }

    @Test
    public void aTaskAssignedAtTheServerArrivesByPushOnTheTaskTab() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        // push returns the sync service's intent, whose areacode extra must be 520100.
        assertEquals("520100", push("pushed").getStringExtra("areacode"));
        // The new.msg broadcast is awaited so the pushed task is in place before the task tab is
        // opened.
        poll(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "new.msg".equals(i.getAction())));
        main.findViewById(R.id.nav_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(click(visible(main).getView(), "调查任务pushed"));
    }

    /**
     * Assigns the task at the server, whose push reaches the app's receiver, which starts the
     * task sync; both run as Android runs the services the app starts. The sync's intent.
     */
    private Intent push(String bizId) throws Exception {
        // Set before the push service is built below, so it runs with the stub's URL in PUSHURL.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("PUSHURL", server.baseUrl());
        get(server.baseUrl() + "configtask/assign?bizId=" + bizId);
        Robolectric.buildService(PushIntentService.class, nextService(PushIntentService.class)).create().startCommand(0, 1);
        Intent sync = nextService(SynConfigTaskService.class);
        Robolectric.buildService(SynConfigTaskService.class, sync).create().startCommand(0, 1);
        return sync;
    }

    /** The next service the app started of the type, the others before it passed over. */
    private Intent nextService(Class<?> type) throws InterruptedException {
        // A one-element array because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        poll(() -> {
            // Drains the queue of started services, dropping intents of other types, and stops at
            // the first match; each poll round resumes from where the last stopped, so a service
            // started later is still found.
            for (Intent s; found[0] == null && (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (type.getName().equals(s.getComponent().getClassName())) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void closingTheTaskScreenReturnsToTheTabLeft() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        main.findViewById(R.id.nav_top_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.nav_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Main is paused while the task screen runs and resumed after back, as Android would; the
        // tab left before, mine, must be selected again, not task.
        controllerOf(main).pause();
        start(com.garralin.configtask.ui.MainActivity.class, shadowOf(app).getNextStartedActivity()).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        controllerOf(main).resume();
        assertTrue(main.findViewById(R.id.nav_top_mine).isSelected());
        assertTrue(visible(main) instanceof MineFragment);
    }

    @Test
    public void anInterruptedPermissionRequestSwitchesNoTab() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        // the search tab's request (0x71) cancelled: Android answers it with empty arrays
        main.onRequestPermissionsResult(0x71, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Empty arrays grant nothing, so the mine tab stays selected.
        assertTrue(main.findViewById(R.id.nav_top_mine).isSelected());
    }

    @Test
    public void grantingTheMineTabsPermissionsAtStartStaysOnMine() throws Exception {
        // With READ_PHONE_STATE denied, the main screen asks for it at start; the test grants what
        // was asked and replays the answer Android would give.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = signIn("zhangsan", "Zs123456");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.nav_top_mine).isSelected());
        assertTrue(visible(main) instanceof MineFragment);
    }

    @Test
    public void backFromThePointsPageOpenedOnTheTeamTabShowsTheTabsAgain() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        main.findViewById(R.id.nav_team).performClick();
        // The points page is opened while the team tab is selected; the first back returns to the
        // tabs with the bottom bar, the second gives the exit prompt.
        main.findViewById(R.id.main_top_jf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_bottom).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_team).getVisibility());
        main.onBackPressed();
        assertEquals("再按一次返回键退出耕地保护", ShadowToast.getTextOfLatestToast());
    }

    private static Fragment visible(MainActivity main) {
        // The first fragment reporting isVisible; throws if none is.
        return main.getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).findFirst().get();
    }

    @Test
    public void pointsPagesExchangeAndGoBack() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        main.findViewById(R.id.main_top_jf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The points page hides the bottom bar, and its total matches the counter, 121.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_bottom).getVisibility());
        poll(() -> "121".equals(text(main, R.id.jf_total)));
        main.findViewById(R.id.jf_dh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView goods = main.findViewById(R.id.jf_list);
        poll(() -> goods.getCount() == 3);
        // Exchanging the third good lowers the counter from 121 to 101, a cost of 20.
        goods.performItemClick(goods, 2, 2);
        poll(() -> "101".equals(text(main, R.id.main_top_jf_tv)));

        // Back to the points page, whose total shows 101, then back to the tabs, after which no
        // points fragment remains.
        main.onBackPressed();
        poll(() -> "101".equals(text(main, R.id.jf_total)));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_bottom).getVisibility());
        assertTrue(main.findViewById(R.id.nav_top_mine).isSelected());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof JfListFragment || f instanceof JfFragment));
    }

    private static String get(String url) throws Exception {
        // A plain GET through a new client, returning the body; used to act on the stub server
        // beside the app.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void aPatrolRecordsItsTrackShowsItsClockAndUploadsOnStop() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        // the patrol control sits on the map of the config tab's task
        assign("patrol");
        main.findViewById(R.id.nav_config_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first launch is the battery optimisation request, dropped; the second is the task
        // screen.
        shadowOf(app).getNextStartedActivity();
        Activity map = start(com.garralin.configtask.ui.MainActivity.class, shadowOf(app).getNextStartedActivity());
        Button patrol = map.findViewById(com.garralin.configtask.R.id.tuban_list_patrol);
        assertTrue(patrol.isShown());
        patrol.performClick();
        // The label changes straight on the click; the track service's start is then recorded, run
        // by hand, and must show a foreground notification.
        assertEquals("结束巡查", patrol.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<PatrolTrackService> service = Robolectric.buildService(PatrolTrackService.class, nextService(PatrolTrackService.class)).create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        AMapLocationUtil.getInstance(app).onDestroy();   // as the photo screen does when it closes
        // Ten seconds of main-looper time pass before a GPS fix is injected; exactly one point,
        // with that longitude, is then stored as not uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(106.71);
        fix.setLatitude(26.51);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        List<TrackPointEntity> points = new ArrayList<>();
        TrackDbManager.getInstance().getNotUploadTrackPointList(points, new StringBuffer());
        assertEquals(1, points.size());
        assertEquals(106.71, points.get(0).getLon(), 0);

        // a patrol begun 8 hours ago, its points not yet uploaded
        TrackPointEntity old = new TrackPointEntity();
        old.setId("old");
        // The batch is the patrol's start in milliseconds: 8 × 3,600,000 = 28,800,000 ms before
        // now plus 5,000 more, so the clock reads 08:00:05 or a little later, within the 08:00:0
        // prefix polled for.
        old.setBatch(System.currentTimeMillis() - 8 * 3600_000L - 5000);
        old.setCreatetime(old.getBatch());
        TrackDbManager.getInstance().insertTrackPoint(old, new StringBuffer());
        // Pausing and resuming the main screen is what brings up the patrol clock for the stored
        // batch.
        controllerOf(main).pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_patrol_time).getVisibility());
        poll(() -> text(main, R.id.nav_patrol_time_tv).startsWith("08:00:0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds bring up a dialog, closed by its 知道了 button.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "知道了"));

        patrol.performClick();
        poll(() -> "开始巡查".equals(patrol.getText().toString()));
        // Stopping uploads both points, the fix and the old one; nothing stays unuploaded, the
        // patrol state is cleared and the service stop is recorded.
        assertEquals("巡查结束，已上传2个轨迹点", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TrackDbManager.getInstance().getFirstNotUploadBatch());
        assertFalse(PatrolManager.isPatrolling(main));
        assertEquals(PatrolTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // two patrols earn 5 points each
        app.sendBroadcast(new Intent(BroadcastFilter.JF_CHANGE).putExtra("jf", -1));
        // After this broadcast the counter must go from 121 to 131, that is 121 + 2 × 5.
        poll(() -> "131".equals(text(main, R.id.main_top_jf_tv)));
        // The service was built by hand, so it is destroyed by hand; closeAll only handles
        // screens.
        service.destroy();
    }

    @Test
    public void aScannedWebSignInIsConfirmedOnTheServer() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        main.findViewById(R.id.main_top_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The scan is started for a result; it is fed back with login:abc, and abc is the token
        // whose state is asked for below.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.garralin.zxing.android.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "login:abc"));
        // The positive button of the confirm dialog sends the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String state = server.baseUrl() + "app/qrLoginState?token=abc";
        poll(() -> ShadowToast.showedToast("登录成功"));
        // The stub's state for token abc must now name user u1.
        assertTrue(get(state).contains("\"data\":\"u1\""));
    }

    @Test
    public void aSignInElsewhereShowsTheOfflineNoticeLeadingToSignIn() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        get(server.baseUrl() + "app/login?username=zhangsan&password=" + MD5.getMD5("Zs123456"));
        app.sendBroadcast(new Intent(BroadcastFilter.JF_CHANGE).putExtra("jf", -1));
        poll(() -> ShadowDialog.getLatestDialog() instanceof LogoffDialog2);
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "重新登录"));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBadgeCountsUnreadMessagesAndBackTwiceExits() throws Exception {
        MainActivity main = signIn("zhangsan", "Zs123456");
        TextView badge = main.findViewById(R.id.tv_msg_num);
        assertEquals(View.GONE, badge.getVisibility());
        // two tasks pushed, the first message read before the second comes
        for (String bizId : new String[]{"badge1", "badge2"}) {
            // Each push adds one unread, so the badge reads 1 on both rounds: the first message is
            // marked read before the second comes.
            GTNotificationMessage message = (GTNotificationMessage) push(bizId).getSerializableExtra("msg");
            poll(() -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
            // Counts above 99 show as 99+, so 150 gives 99+.
            main.msgNumToMineFragment(150);
            assertEquals("99+", badge.getText().toString());
            GwMessageManager.getInstance().setMessageIsRead(message.getMessageId());
        }

        // The first back only shows the exit toast; the second finishes the screen.
        main.onBackPressed();
        assertEquals("再按一次返回键退出耕地保护", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchFindsTheUsersTubansByNameOrTaskAndOpensOne() throws Exception {
        // The user id is set directly, without going through sign-in, before the task is assigned.
        CommonArgs.USERID = "u1";
        assign("biz1");
        SearchActivity search = start(SearchActivity.class, null);
        ListView list = search.findViewById(R.id.search_list);
        ((EditText) search.findViewById(R.id.search_key)).setText("图斑2");
        search.findViewById(R.id.search_btn).performClick();
        // Each item is the tuban name over the task name; 图斑2 matches one item, 调查任务 matches
        // three.
        assertEquals("图斑2\n调查任务biz1", list.getItemAtPosition(0));
        assertEquals(1, list.getCount());
        ((EditText) search.findViewById(R.id.search_key)).setText("调查任务");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(3, list.getCount());
        // The third item opens tuban biz1_3 of task biz1.
        list.performItemClick(list, 2, 2);
        Intent tuban = shadowOf(app).getNextStartedActivity();
        assertEquals("biz1", tuban.getStringExtra("bizId"));
        assertEquals("biz1_3", tuban.getStringExtra("tbId"));
    }
}
