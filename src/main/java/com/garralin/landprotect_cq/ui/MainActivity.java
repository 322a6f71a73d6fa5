/*
 * Runs the app's main screen: a top bar, a bottom tab bar and one frame in which a single fragment
 * is shown at a time. A tab click goes through onNavClick and checkAndShowPlugin, which skips tabs
 * that are already showing, asks for missing runtime permissions and then marks the tab and shows
 * its fragment. After a grant, onRequestPermissionsResult clicks the same tab again. The field
 * currentFrag is the shared state: every show method hides it, adds or shows the target, and
 * reports the new one to UINavManager. The presenter's callbacks, RxBus events, a points broadcast
 * receiver and a network observer feed in the other updates.
 */
package com.garralin.landprotect_cq.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.garralin.base.CommonArgs;
import com.garralin.configtask.ConfigCommon;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.patrol.db.TrackDbManager;
import com.garralin.core.UINavManager;
import com.garralin.core.base.ActivityController;
import com.garralin.core.base.BaseImmersiveActivity;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.core.mapload.MapHelper;
import com.garralin.core.navigation.ARouterManager;
import com.garralin.core.navigation.NavigaCommon;
import com.garralin.core.networkobsever.NetType;
import com.garralin.core.networkobsever.Network;
import com.garralin.core.networkobsever.NetworkManager;
import com.garralin.core.util.CollectionUtil;
import com.garralin.core.util.DensityUtil;
import com.garralin.core.util.RxUtil;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.garralin.core.util.StringUtil;
import com.garralin.core.util.TimeUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.core.widget.GwContentWrapDialog;
import com.garralin.core.widget.LogoffDialog2;
import com.garralin.landprotect_cq.Common;
import com.garralin.landprotect_cq.MyApp;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.bean.ApkInfo;
import com.garralin.landprotect_cq.bean.BroadcastFilter;
import com.garralin.landprotect_cq.bean.FragmentSubscriber;
import com.garralin.landprotect_cq.contract.MainContract;
import com.garralin.landprotect_cq.presenter.MainPresenter;
import com.garralin.landprotect_cq.service.PatrolTrackService;
import com.garralin.landprotect_cq.ui.frag.MineFragment;
import com.garralin.landprotect_cq.ui.frag.NewsFragment;
import com.garralin.landprotect_cq.ui.jf.JfDetailFragment;
import com.garralin.landprotect_cq.ui.jf.JfDhFragment;
import com.garralin.landprotect_cq.ui.jf.JfEarnFragment;
import com.garralin.landprotect_cq.ui.jf.JfFragment;
import com.garralin.landprotect_cq.util.ActivityCollector;
import com.garralin.landprotect_cq.util.AppInfoUtil;
import com.garralin.landprotect_cq.view.RnameAndPhoneDialog;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * View side of MainContract. The base class calls initView and bindClick, and uses getPresenter to
 * obtain mPresenter, whose results come back through the overridden view methods below.
 */
public class MainActivity extends BaseImmersiveActivity<MainContract.MainPresenterContract, MainContract.MainViewContract> implements MainContract.MainViewContract {
    /**
     * Passed to startActivityForResult for the QR scanner, and matched again in onActivityResult
     * before the scan text is read.
     */
    public static final int REQUEST_CODE_SCAN = 0x74;
    /**
     * Permission request codes, one per plugin name, chosen in getRequestPermissionCode.
     * onRequestPermissionsResult reads them back to click the matching tab again once every
     * permission is granted.
     */
    private static final int REQUEST_PERMISSION_REPORT = 0x6f;
    private static final int REQUEST_PERMISSION_WORK = 0x70;
    private static final int REQUEST_PERMISSION_CLOUD = 0x71;
    private static final int REQUEST_PERMISSION_CONFIG = 0x72;
    private static final int REQUEST_PERMISSION_SEARCH = 0x73;
    private static final int REQUEST_PERMISSION_CONTACTS = 0x74;



    /**
     * Tab views bound by ButterKnife in initView. refreshNavView leaves only one of them selected,
     * and onBackPressed reads that selected state to find the tab to return to from a points page.
     */
    @BindView(R.id.nav_home)
    View navHomeView;
    @BindView(R.id.nav_report)
    View navReportView;
    @BindView(R.id.nav_task)
    View navTaskView;
    @BindView(R.id.nav_search)
    View navSearchView;

    /**
     * Patrol clock area, visible only while the user's patrol sign-in flag is set.
     * refreshPatrolTime rewrites its text every second.
     */
    @BindView(R.id.nav_patrol_time)
    View navPatrolTime;
    @BindView(R.id.nav_patrol_time_tv)
    TextView navPatrolTimeTV;

    /**
     * Shown and hidden together with bottomView whenever the bottom bar is toggled.
     */
    @BindView(R.id.nav_patrol)
    View navPatrol;
    @BindView(R.id.nav_patrol_start)
    View navPatrolStart;

    @BindView(R.id.nav_bottom_report)
    View navBottomReport;
    @BindView(R.id.nav_bottom_report_start)
    View navBottomReportStart;

    @BindView(R.id.nav_team)
    View navTeam;

    @BindView(R.id.nav_top_mine)
    View navMineView;

    @BindView(R.id.nav_work)
    View navWorkView;

    @BindView(R.id.nav_config_task)
    View navConfigTask;

    @BindView(R.id.main_top_scan)
    ImageView ivScan;

    /**
     * Alternative bottom layouts, switched by initPatrolPermission depending on whether the user
     * has patrol rights.
     */
    @BindView(R.id.nav_has_patrol)
    View navHasPatrol;
    @BindView(R.id.nav_has_report)
    View navHasReport;
    /**
     * Container with id appframe, into which every fragment of this activity is added.
     */
    @BindView(R.id.appframe)
    FrameLayout appFrame;

    @BindView(R.id.main_top)
    View topView;
    @BindView(R.id.activity_main_bottom)
    View bottomView;

    /**
     * Clicking this opens the points page. tvJf holds the current points as text and is parsed
     * back to an int when a new value is compared with it.
     */
    @BindView(R.id.main_top_jf)
    View jfView;
    @BindView(R.id.main_top_jf_tv)
    TextView tvJf;
    @BindView(R.id.main_top_searchkey)
    TextView tvSearchKey;

    /**
     * Unread-message badge, set by msgNumToMineFragment.
     */
    @BindView(R.id.tv_msg_num)
    TextView tvMsgNum;

    /**
     * Registered for fragment lifecycle callbacks in initView and unregistered in onDestroy.
     */
    private FragmentSubscriber fragmentSubscriber = new FragmentSubscriber();
    /**
     * currentFrag is the fragment now visible. The tab fragments are created once and then only
     * hidden and shown. The four points fragments are created again on every open, replacing the
     * previous reference.
     */
    private Fragment currentFrag, newsFragment, workFragment, reportFragment, searchFragment, taskFragment, configTaskFragment, cloudHomeFragment, contactsHomeFragment, mineFragment,
        jfFragment,jfDhFragment,jfDetailFragment,jfEarnFragment;
    private Unbinder bind;
    /**
     * Time of the last back press that showed the exit toast. A second press within 1500 ms of it
     * exits.
     */
    private long backTime = 0;
    /**
     * Created lazily and shared by the report tip timer and the patrol clock ticker.
     * refreshPatrolTime clears it, which also drops a pending tip timer, and onDestroy disposes
     * it.
     */
    protected CompositeDisposable mCompositeDisposable;

    /**
     * Set by the isShowConfig RxBus event and consumed in the next onResume, which then clicks the
     * tab recorded in lastTab.
     */
    private boolean isShowConfig = false;
    /**
     * Last tab opened among home (1), team (2) and mine (3). Other tabs leave it unchanged, so
     * showCallOnClick can only return to one of these three.
     */
    private int lastTab = 1;

    /**
     * Listens for JF_CHANGE broadcasts. initBroadcast creates it and registers it once, and
     * unregistBroadcast removes it in onDestroy.
     */
    private JfChangeBroadcastReceiver jfChangeBroadcastReceiver;

    /**
     * Startup order matters. The bus and network registrations come first, ButterKnife.bind must
     * run before anything touches a bound view, and the presenter requests go last because their
     * callbacks write into those views.
     */
    @Override
    protected void initView() {

        ActivityCollector.addActivity(this);
        NetworkManager.getDefalut().initContext(this.getApplication());
        NetworkManager.getDefalut().register(this);
        RxBus.getInstance().register(this);

        // Per-user cache directory under the app cache, built from the current user id.
        // onNewIntent builds it again.
        Common.CACHEPATH = getCacheDir().getAbsolutePath() + File.separator+ CommonArgs.USERID;

        bind = ButterKnife.bind(this);
        // The second argument true makes the callbacks cover child fragments as well as those
        // added directly here.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentSubscriber, true);


        // The two cloud services start only when the plugin first-load flag is set, while
        // onDestroy stops them in every case.
        if (Common.isFristLoadPluginFinish){
            startService(ARouterManager.getInstance().startToCLoudService());
            startService(ARouterManager.getInstance().startToCloudResultService());
        }

        this.initBroadcast();

        initBottomNavView();
        // May block the screen with a dialog before the user can do anything else: either a phone
        // entry dialog or a forced password-change prompt.
        checkPhoneAndPassword();

        // The overlay prompt and the camera, microphone and location request both serve video
        // calls. The request uses code 121, which matches no tab in onRequestPermissionsResult, so
        // a grant replays nothing.
        videoPermissionDialog();
        checkVideoPermission();

        RxBus.getInstance().sendDataActoin("refreshMsgNumRxBus");

        // Each request answers asynchronously through a view callback; for example,
        // getPatrolPermission answers through initPatrolPermission.
        mPresenter.getPatrolPermission();
        mPresenter.getConfigEnumDb();
        mPresenter.downRegionDB();
    }

    /**
     * The null check keeps the receiver from being registered twice when this is called again.
     */
    private void initBroadcast(){
        if(jfChangeBroadcastReceiver == null){
            jfChangeBroadcastReceiver = new JfChangeBroadcastReceiver();
            mContext.registerReceiver(jfChangeBroadcastReceiver, new IntentFilter(BroadcastFilter.JF_CHANGE));
        }
    }
    private void unregistBroadcast(){
        if(jfChangeBroadcastReceiver != null){
            mContext.unregisterReceiver(jfChangeBroadcastReceiver);
        }
    }

    /**
     * Asks the presenter for fresh points only when the broadcast value differs from the one on
     * screen. For example, tvJf shows "120" and the broadcast carries 150, so getJf runs. A
     * broadcast sent by showJf(int) carries the value just written to tvJf, so it triggers no
     * further fetch.
     */
    class JfChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast may arrive before the presenter or the bound views exist, or after the
            // views are unbound; it is then ignored.
            if(mPresenter == null || tvJf == null){
                return;
            }
            // A missing extra reads as 0, and text that StringUtil.getInt cannot read falls back
            // to 0.
            int jf = intent.getIntExtra("jf", 0);
            int oldJf = StringUtil.getInt(tvJf.getText().toString(),0);
            if(oldJf!=jf){
                mPresenter.getJf();
            }
        }
    }

    /**
     * If no phone number is stored, a dialog that cannot be cancelled collects one, and closing it
     * in any way logs the user out. If a phone exists and the stored login mode is 1 with a
     * password equal to the initial one, the password-change prompt is shown instead.
     */
    private void checkPhoneAndPassword() {
        String phone = CommonArgs.PHONE;
        if (TextUtils.isEmpty(phone)) {
            RnameAndPhoneDialog dialog = new RnameAndPhoneDialog(mContext, false, true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every dismissal of the phone dialog. It clears the task data cache
                    // and the stored token, password, login flags and mode, closes all activities
                    // and opens the login screen.
                    TaskDataManagerFactory.clear();
                    SharedPrefrencesUtil.saveData(mContext, "user", "login_token", "");
                    SharedPrefrencesUtil.saveData(mContext, "user", "password", "");
                    SharedPrefrencesUtil.saveData(mContext, "user", "isWxLogin", false);
                    SharedPrefrencesUtil.saveData(mContext, "user", "loginmode",0);

                    ActivityController.getInstance().onAllFinish();

                    Intent intentnew = new Intent(mContext, LoginActivity.class);
                    intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentnew);

                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setWidth(0.85);

            dialog.show();
        } else {
            // When the login mode has never been stored, it reads as 2, so only a stored mode of 1
            // leads to the initial-password check.
            int loginMode = (int) SharedPrefrencesUtil.getData(mContext, "user", "loginmode",2);
            String password = (String) SharedPrefrencesUtil.getData(mContext, "user", "password","");
            if(loginMode==1 && Common.isInitialPassword(password)){
                showChangePwdDlg("您的密码和初始密码一致，\n为了保障安全请立即修改密码！");
            }
        }
    }

    /**
     * Blocking prompt with two choices. Confirm opens the forgot-password screen; cancel wipes the
     * stored credentials and closes every activity.
     */
    private void showChangePwdDlg(String strTip) {

        LogoffDialog2 dialog = new LogoffDialog2(mContext, strTip,null,2);
        dialog.setOnDialogListener(new LogoffDialog2.OnDialogListener() {
            @Override
            public void setConfirm(LogoffDialog2 dialog2) {
                ForgetPasswordActivity.startActivity(mContext,false);
            }
            @Override
            public void setcancel(LogoffDialog2 dialog2) {
                SharedPrefrencesUtil.saveData(mContext, "user", "login_token", "");
                SharedPrefrencesUtil.saveData(mContext, "user", "password", "");
                SharedPrefrencesUtil.saveData(mContext, "user", "isWxLogin", false);
                SharedPrefrencesUtil.saveData(mContext, "user", "loginmode",0);
                ActivityController.getInstance().onAllFinish();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOperateStr("退出","修改密码");

        dialog.show();
        dialog.setWidth(0.89);
    }

    /**
     * Chooses between two exclusive layouts. Users with patrol rights get the task, patrol and
     * config-task entries; all other users get the work and report entries.
     */
    @Override
    public void initPatrolPermission(boolean hasPatrol) {
        if(hasPatrol){
            navWorkView.setVisibility(View.GONE);

            navTaskView.setVisibility(View.VISIBLE);

            navHasPatrol.setVisibility(View.VISIBLE);
            navConfigTask.setVisibility(View.VISIBLE);

            navHasReport.setVisibility(View.GONE);
            navReportView.setVisibility(View.GONE);


        } else {
            navWorkView.setVisibility(View.VISIBLE);

            navTaskView.setVisibility(View.GONE);

            navHasPatrol.setVisibility(View.GONE);
            navConfigTask.setVisibility(View.GONE);

            navHasReport.setVisibility(View.VISIBLE);
            navReportView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the selected state of all eight tab views and then selects the given one. It also
     * shows again the bottom bars that the points pages hide.
     */
    private void refreshNavView(View selNavView) {
        navHomeView.setSelected(false);
        navReportView.setSelected(false);
        navWorkView.setSelected(false);
        navTaskView.setSelected(false);
        navSearchView.setSelected(false);
        navMineView.setSelected(false);
        navConfigTask.setSelected(false);
        navTeam.setSelected(false);

        selNavView.setSelected(true);
        bottomView.setVisibility(View.VISIBLE);
        navPatrol.setVisibility(View.VISIBLE);
        navBottomReport.setVisibility(View.VISIBLE);
        navTeam.setVisibility(View.VISIBLE);
        initBottomNavView();




    }

    /**
     * Safe to call from any thread, because the work is posted to the UI thread. When the bottom
     * bar is hidden, the team tab is hidden with it.
     */
    public void setTopAndBottomVisibility(final boolean showTopView, final boolean showBottomView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomView.setVisibility(showBottomView ? View.VISIBLE : View.GONE);
                navPatrol.setVisibility(showBottomView ? View.VISIBLE : View.GONE);
                navBottomReport.setVisibility(showBottomView ? View.VISIBLE : View.GONE);
                if(showBottomView){
                    initBottomNavView();
                }else{
                    navTeam.setVisibility(View.GONE);
                }

                // Only measures the frame for the log line; the sizes are not used anywhere else.
                int h1 = DensityUtil.getViewHeight(appFrame);
                int w1 =  DensityUtil.getViewWidth(appFrame);
                Log.i("haha", "run: width = "+w1+", height = "+h1);

            }
        });
    }



    /**
     * One handler for all tab and button clicks. showCallOnClick, exitToNews and
     * onRequestPermissionsResult also enter it through callOnClick.
     */
    @OnClick({R.id.nav_home, R.id.nav_report, R.id.nav_task, R.id.nav_work,R.id.nav_config_task, R.id.nav_search,R.id.nav_top_mine,R.id.nav_team,
            R.id.main_top_scan, R.id.nav_patrol_start, R.id.nav_bottom_report_start, R.id.nav_patrol_time
    })
    public void onNavClick(View view) {
        switch (view.getId()) {
            case R.id.main_top_scan:
                startActivityForResult(ARouterManager.getInstance().startToScanQR(), REQUEST_CODE_SCAN);
                break;
            case R.id.nav_home:
                // Home is built in, so it skips the plugin and permission checks and switches
                // directly.
                refreshNavView(view);
                showNews();
                lastTab = 1;
                break;
            case R.id.nav_report:
                // Plugin tabs go through checkAndShowPlugin. If permissions are missing, nothing
                // is shown now, and the tab is clicked again after the grant.
                checkAndShowPlugin("report",false);
                break;
            case R.id.nav_task:
                checkAndShowPlugin("task",false);
                break;
            case R.id.nav_search:
                checkAndShowPlugin("cloud",false);
                break;
            case R.id.nav_work:
                checkPlugin("cloud", false);
                checkAndShowPlugin("work",false);
                break;
            case R.id.nav_config_task:
                checkAndShowPlugin("config",false);
                // Each time this tab is clicked, it also asks the system to exempt the app from
                // battery optimization, unless it is already exempt.
                openAppPower();

                break;
            case R.id.nav_patrol_start:
            // Both patrol buttons open the config-task activity on its map view, without changing
            // the selected tab.
            case R.id.nav_patrol_time:
                Intent intent = ARouterManager.getInstance().startConfigTaskMain();
                intent.putExtra(ConfigCommon.EXTRA_SHOW_VIEW, ConfigCommon.SHOW_MAP);
                startActivity(intent);
                break;
            case R.id.nav_bottom_report_start:
                // The report tab is opened first. The tip event is sent 200 ms later on the main
                // thread, so that the fragment transactions committed just before have run by the
                // time it arrives.
                checkAndShowPlugin("report",false);
                if(mCompositeDisposable==null){
                    mCompositeDisposable = new CompositeDisposable();
                }
                mCompositeDisposable.add(
                        Observable.timer(200, TimeUnit.MILLISECONDS)
                                .compose(RxUtil.transToMain())
                                .subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        RxBus.getInstance().sendDataActoin("showTipsForReport");
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {

                                    }
                                })
                );

                break;
            // Contacts has no cached fragment in getPluginFragment, so checkPlugin never blocks
            // this tab; only the permission check can.
            case R.id.nav_team:
                checkAndShowPlugin("contacts",false);
                lastTab = 2;
                break;
            case R.id.nav_top_mine:
                // The work permissions, asked under "task", whose request code replays no tab.
                checkPluginPermission("task");
                // The mine tab opens whether or not the permission check above passed.
                refreshNavView(view);
                showMine();
                lastTab = 3;
                break;
            default:
                break;
        }
    }


    /**
     * Cached fragment for a plugin name, used only to tell whether that plugin is already on
     * screen. "contacts" and unknown names give null.
     */
    private Fragment getPluginFragment(String pluginName) {
        if (pluginName == null) {
            return null;
        }
        switch (pluginName) {
            case "report":
                return reportFragment;
            case "work":
                return workFragment;
            case "task":
                return taskFragment;
            case "cloud":
                return cloudHomeFragment;
            case "cloud_search":
                return searchFragment;
            case "config":
                return configTaskFragment;
            default:
                return null;
        }
    }

    /**
     * Permission set per plugin name; work and task share one list. null means no check, so
     * checkPluginPermission then passes at once.
     */
    private String[] getPluginPermissions(String pluginName) {
        if (pluginName == null) {
            return null;
        }
        switch (pluginName) {
            case "report":
                return reportPermissions;
            case "work":
            case "task":
                return workPermissions;
            case "cloud":
            case "cloud_search":
                return searchPermissions;
            case "config":
                return getConfigPermissions();
            case "contacts":
                return contactsPermissions;
            default:
                return null;
        }
    }



    /**
     * Only on API 23 and up, where the battery-optimization exemption exists. The system request
     * screen opens only while the app is not already exempt.
     */
    private void openAppPower() {
          PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
             if (!isIgnoring) {
                 String packageName = getPackageName();
                 Intent intents = new Intent();
                 intents.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                 intents.setData(Uri.parse("package:" + packageName));
                 startActivity(intents);
             }

          }
      }

    /**
     * Report needs location, camera, microphone and storage.
     */
    private static String[] reportPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static String[] workPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private static String[] searchPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private static String[] configPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,Manifest.permission.CALL_PHONE}
            ;

    /**
     * Same as configPermissions plus background location, a permission that exists only from API
     * 29. getConfigPermissions picks this list on those versions.
     */
    private static String[] configPermissionsQ = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION}
    ;
    private String[] getConfigPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return configPermissionsQ;
        }
        return configPermissions;
    }

    private static String[] contactsPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};


    /**
     * Unlike the plugin show methods, this hides every fragment the manager holds, not just
     * currentFrag, before adding or showing the news fragment.
     */
    private void showNews() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (CollectionUtil.isNotEmpty(fragments)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (Fragment f : fragments) {
                ft.hide(f);
            }
            ft.commit();
        }
        if(newsFragment == null){
            newsFragment = new NewsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.appframe, newsFragment).show(newsFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(newsFragment).commit();
        }
        currentFrag = newsFragment;
        UINavManager.getInstance().setCurrentFrag(currentFrag);

    }
    /**
     * Three gates in order: the plugin must not already be current, its permissions must all be
     * granted, and only then are the tab selection and the fragment changed. For example, tapping
     * report while report is showing stops at the first gate, and nothing changes.
     */
    public void checkAndShowPlugin(String pluginName,boolean isReload) {
        if(pluginName==null){
            return;
        }
        boolean canUse = this.checkPlugin(pluginName,isReload);
        if(!canUse){
            return;
        }

        boolean hasPer = checkPluginPermission(pluginName);
        if(!hasPer){
            return;
        }

        refreshNavView(pluginName);
        showPlugin(pluginName);

    }

    /**
     * Passes unless the plugin's cached fragment is the one showing. Before anything is shown,
     * currentFrag is null and this passes. It also passes when the plugin has no fragment yet
     * while another fragment is current, because null differs from that fragment.
     */
    private boolean checkPlugin(String pluginName,boolean isReload) {
        if (currentFrag == null) {
            return true;
        } else {
            if (getPluginFragment(pluginName) != currentFrag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects only the permissions not yet granted and requests just those, under the plugin's
     * request code. It returns false whenever any are missing, so the caller stops and waits for
     * onRequestPermissionsResult.
     */
    private boolean checkPluginPermission(String pluginName) {
        String[] pers = getPluginPermissions(pluginName);
        if (pers == null) {
            return true;
        }
        List<String> list = new ArrayList<>();
        int size = pers.length;
        for (int i = 0; i < size; i++) {
            String permission = pers[i];
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        if (CollectionUtil.isNotEmpty(list)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(list.toArray(new String[list.size()]), getRequestPermissionCode(pluginName));
            } else {
                // Below API 23, runtime requests are not available, so only an error message is
                // shown.
                showErrorMsg("权限未打开，无法使用该功能");
            }
            return false;
        }

        return true;
    }
    /**
     * Same collect-and-request pattern as checkPluginPermission, for the four permissions a video
     * call uses, under the fixed code 121.
     */
    private boolean checkVideoPermission(){
        String pers[] = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
        List<String> list = new ArrayList<>();
        int size = pers.length;
        for (int i = 0; i < size; i++) {
            String permission = pers[i];
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        if (CollectionUtil.isNotEmpty(list)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(list.toArray(new String[list.size()]), 121);
            } else {
                showErrorMsg("权限未打开，无法使用该功能");
            }
            return false;
        }

        return true;
    }
    /**
     * Shows a prompt that cannot be cancelled unless the device is on API 23 or later and the app
     * may already draw overlays. The right button opens the system overlay permission screen.
     */
    private void videoPermissionDialog(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) {
            return;
        } else {
            GwContentWrapDialog overlayDlg = new GwContentWrapDialog(mContext, null,
                "你的手机没有授权悬浮窗的权限，\n无法正常视频通话，是否开启?");
            overlayDlg.setCancelable(false);
            overlayDlg.setCanceledOnTouchOutside(false);
            overlayDlg.show();
            overlayDlg.setLeftButtonText("取消");
            overlayDlg.setRightButtonText("确定");
            overlayDlg.setOnGWDialogListener(new GwContentWrapDialog.OnGWDialogClickListener() {
                @Override
                public void onLeftButtonClick() {
                    overlayDlg.dismiss();
                }

                @Override
                public void onRightButtonClick() {
                    overlayDlg.dismiss();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
    }







    /**
     * 0 is returned for "task", null and unknown names. That code matches no branch in
     * onRequestPermissionsResult, so a grant under it clicks no tab.
     */
    private int getRequestPermissionCode(String pluginName){
        if (pluginName == null) {
            return 0;
        }
        switch (pluginName) {
            case "report":
                return REQUEST_PERMISSION_REPORT;
            case "work":
                return REQUEST_PERMISSION_WORK;
            case "cloud":
                return REQUEST_PERMISSION_CLOUD;
            case "cloud_search":
                return REQUEST_PERMISSION_SEARCH;
            case "config":
                return REQUEST_PERMISSION_CONFIG;
            case "contacts":
                return REQUEST_PERMISSION_CONTACTS;
            default:
                return 0;
        }
    }
    /**
     * Maps a plugin name to its tab view. "cloud" and "cloud_search" share the search tab, and an
     * unknown name changes no selection.
     */
    private void refreshNavView(String pluginName) {
        if (pluginName == null) {
            return;
        }
        View view = null;
        switch (pluginName) {
            case "report":
                view = navReportView;
                break;
            case "work":
                view =navWorkView;
                break;
            case "task":
                view = navTaskView;
                break;
            case "cloud":
            case "cloud_search":
                view = navSearchView;
                break;
            case "config":
                view = navConfigTask;
                break;
            case "contacts":
                view = navTeam;
                break;
            default:
                break;
        }

        if (view != null) {
            refreshNavView(view);
        }
    }

    /**
     * Dispatches to the show method for the plugin. An unknown name shows nothing, after
     * refreshNavView has also changed nothing.
     */
    private void showPlugin(String pluginName) {
        if (pluginName == null) {
            return;
        }
        switch (pluginName) {
             case "report":
                 showReport();
                 break;
             case "work":
                 showWork();
                 break;
             case "task":
                 showTask();
                 break;
            case "cloud":
                 showCloudHome();
                 break;
             case "cloud_search":
                 showCloudSearch();
                 break;
             case "config":
                 showConfigTask();
                 break;
            case "contacts":
                 showContactsHome();
                 break;
            default:

                 break;
        }
    }

    /**
     * Hides the current fragment, then shows the cached report fragment or builds it. Building
     * reads a class name from the application meta-data and calls that class's public no-argument
     * constructor. If the name is empty, currentFrag still points at the fragment just hidden.
     */
    private void showReport() {
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if (reportFragment == null) {
            try {
                ApplicationInfo applicationInfo =
                        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                // A missing class, a missing constructor, or meta-data that is absent (which makes
                // this call throw) all end in the catch below, leaving no fragment shown.
                String reportFragmentName = applicationInfo.metaData.getString("REPORT_MAIN");
                if (!TextUtils.isEmpty(reportFragmentName)) {
                    reportFragment = (Fragment) Class.forName(reportFragmentName).getConstructor().newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.appframe, reportFragment).show(reportFragment).commit();
                    currentFrag = reportFragment;
                    UINavManager.getInstance().setCurrentFrag(currentFrag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(reportFragment).commit();
            currentFrag = reportFragment;
            UINavManager.getInstance().setCurrentFrag(currentFrag);
        }

        // Obtains the location helper with this context; the returned instance is not kept.
        AMapLocationUtil.getInstance(mContext);
    }

    /**
     * Same pattern as showReport, with the class name under WORK_MAIN.
     */
    private void showWork() {
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if (workFragment == null) {
            try {
                ApplicationInfo applicationInfo =
                        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String workFragmentName = applicationInfo.metaData.getString("WORK_MAIN");
                if (!TextUtils.isEmpty(workFragmentName)) {
                    workFragment = (Fragment) Class.forName(workFragmentName).getConstructor().newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.appframe, workFragment).show(workFragment).commit();
                    currentFrag = workFragment;
                    UINavManager.getInstance().setCurrentFrag(currentFrag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(workFragment).commit();
            currentFrag = workFragment;
            UINavManager.getInstance().setCurrentFrag(currentFrag);
        }

        AMapLocationUtil.getInstance(mContext);
    }

    /**
     * Builds its fragment from the same CONFIG_TASK_HOME class as showConfigTask, but keeps it as
     * a separate instance in taskFragment. It then also opens the config-task activity on its task
     * view.
     */
    private void showTask() {
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if (taskFragment == null) {
            try {
                ApplicationInfo applicationInfo =
                        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String taskFragmentName = applicationInfo.metaData.getString("CONFIG_TASK_HOME");
                if (!TextUtils.isEmpty(taskFragmentName)) {
                    taskFragment = (Fragment) Class.forName(taskFragmentName).getConstructor().newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.appframe, taskFragment).show(taskFragment).commit();
                    currentFrag = taskFragment;
                    UINavManager.getInstance().setCurrentFrag(currentFrag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(taskFragment).commit();
            currentFrag = taskFragment;
            UINavManager.getInstance().setCurrentFrag(currentFrag);
        }

        AMapLocationUtil.getInstance(mContext);
        Intent intent = new Intent(mContext, com.garralin.configtask.ui.MainActivity.class);
        intent.putExtra(ConfigCommon.EXTRA_SHOW_VIEW, ConfigCommon.SHOW_TASK);
        startActivity(intent);

    }
    /**
     * Same pattern as showReport, with the class name under SEARCH_MAIN. It is reached only
     * through the "cloud_search" name.
     */
    private void showCloudSearch() {
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if (searchFragment == null) {
            try {
                ApplicationInfo applicationInfo =
                        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String searchFragmentName = applicationInfo.metaData.getString("SEARCH_MAIN");
                if (!TextUtils.isEmpty(searchFragmentName)) {
                    searchFragment = (Fragment) Class.forName(searchFragmentName).getConstructor().newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.appframe, searchFragment).show(searchFragment).commit();
                    currentFrag = searchFragment;
                    UINavManager.getInstance().setCurrentFrag(currentFrag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(searchFragment).commit();
            currentFrag = searchFragment;
            UINavManager.getInstance().setCurrentFrag(currentFrag);
        }

        AMapLocationUtil.getInstance(mContext);
    }
    /**
     * Returns early when mine is already current. The fragment is added and shown in two separate
     * transactions, which run in order.
     */
    private void showMine(){
        if (currentFrag != null && currentFrag == this.mineFragment) {
            return;
        }
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if(mineFragment == null){
            mineFragment = new MineFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.appframe, mineFragment).commit();
        }

        getSupportFragmentManager().beginTransaction().show(mineFragment).commit();
        currentFrag = mineFragment;
        UINavManager.getInstance().setCurrentFrag(currentFrag);

    }

    /**
     * Same pattern as showTask, with its own configTaskFragment, but the activity it opens starts
     * on the map view.
     */
    private void showConfigTask() {
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if (configTaskFragment == null) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String configTaskFragmentName = applicationInfo.metaData.getString("CONFIG_TASK_HOME");
                if (!TextUtils.isEmpty(configTaskFragmentName)) {
                    configTaskFragment = (Fragment) Class.forName(configTaskFragmentName).getConstructor().newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.appframe, configTaskFragment).show(configTaskFragment).commit();
                    currentFrag = configTaskFragment;
                    UINavManager.getInstance().setCurrentFrag(currentFrag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(configTaskFragment).commit();
            currentFrag = configTaskFragment;
            UINavManager.getInstance().setCurrentFrag(currentFrag);
        }

        AMapLocationUtil.getInstance(mContext);
        Intent intent = new Intent(mContext, com.garralin.configtask.ui.MainActivity.class);
        intent.putExtra(ConfigCommon.EXTRA_SHOW_VIEW, ConfigCommon.SHOW_MAP);
        startActivity(intent);

    }

    /**
     * Same pattern as showReport, with the class name under CLOUD_HOME. The search tab shows this
     * fragment.
     */
    private void showCloudHome(){
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if (cloudHomeFragment == null) {
            try {
                ApplicationInfo applicationInfo =
                        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String searchFragmentName = applicationInfo.metaData.getString("CLOUD_HOME");
                if (!TextUtils.isEmpty(searchFragmentName)) {
                    cloudHomeFragment = (Fragment) Class.forName(searchFragmentName).getConstructor().newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.appframe, cloudHomeFragment).show(cloudHomeFragment).commit();
                    currentFrag = cloudHomeFragment;
                    UINavManager.getInstance().setCurrentFrag(currentFrag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(cloudHomeFragment).commit();
            currentFrag = cloudHomeFragment;
            UINavManager.getInstance().setCurrentFrag(currentFrag);
        }

        AMapLocationUtil.getInstance(mContext);
    }


    /**
     * Same pattern as showReport, with the class name under CONTACTS_HOME. Unlike the other
     * plugins, it does not touch the location helper.
     */
    private void showContactsHome(){
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFrag).commit();
        }
        if (contactsHomeFragment == null) {
            try {
                ApplicationInfo applicationInfo =
                        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String searchFragmentName = applicationInfo.metaData.getString("CONTACTS_HOME");
                if (!TextUtils.isEmpty(searchFragmentName)) {
                    contactsHomeFragment = (Fragment) Class.forName(searchFragmentName).getConstructor().newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.appframe, contactsHomeFragment).show(contactsHomeFragment).commit();
                    currentFrag = contactsHomeFragment;
                    UINavManager.getInstance().setCurrentFrag(currentFrag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(contactsHomeFragment).commit();
            currentFrag = contactsHomeFragment;
            UINavManager.getInstance().setCurrentFrag(currentFrag);
        }

    }

    /**
     * Adds a new points fragment on top of the current one without hiding it. The show step is put
     * on the back stack, and all bottom bars are hidden until refreshNavView or
     * setTopAndBottomVisibility brings them back.
     */
    public void showJf() {
        if (currentFrag != null && currentFrag == jfFragment) {
            return;
        }

        jfFragment = new JfFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.appframe, jfFragment).commit();
        getSupportFragmentManager().beginTransaction().show(jfFragment).addToBackStack(null).commit();

        currentFrag = jfFragment;
        UINavManager.getInstance().setCurrentFrag(currentFrag);
        bottomView.setVisibility(View.GONE);
        navPatrol.setVisibility(View.GONE);
        navBottomReport.setVisibility(View.GONE);
        navTeam.setVisibility(View.GONE);
    }

    /**
     * Same pattern as showJf for the points exchange page.
     */
    public void showJfDh() {
        if (currentFrag != null && currentFrag == jfDhFragment) {
            return;
        }

        jfDhFragment = new JfDhFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.appframe, jfDhFragment).commit();
        getSupportFragmentManager().beginTransaction().show(jfDhFragment).addToBackStack(null).commit();

        currentFrag = jfDhFragment;
        UINavManager.getInstance().setCurrentFrag(currentFrag);
        bottomView.setVisibility(View.GONE);
        navPatrol.setVisibility(View.GONE);
        navBottomReport.setVisibility(View.GONE);
        navTeam.setVisibility(View.GONE);
    }

    /**
     * Same pattern as showJf for the points detail page.
     */
    public void showJfDetail() {
        if (currentFrag != null && currentFrag == jfDetailFragment) {
            return;
        }

        jfDetailFragment = new JfDetailFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.appframe, jfDetailFragment).commit();
        getSupportFragmentManager().beginTransaction().show(jfDetailFragment).addToBackStack(null).commit();

        currentFrag = jfDetailFragment;
        UINavManager.getInstance().setCurrentFrag(currentFrag);
        bottomView.setVisibility(View.GONE);
        navPatrol.setVisibility(View.GONE);
        navBottomReport.setVisibility(View.GONE);
        navTeam.setVisibility(View.GONE);
    }

    /**
     * Same pattern as showJf for the points earning page.
     */
    public void showJfEarn() {
        if (currentFrag != null && currentFrag == jfEarnFragment) {
            return;
        }

        jfEarnFragment = new JfEarnFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.appframe, jfEarnFragment).commit();
        getSupportFragmentManager().beginTransaction().show(jfEarnFragment).addToBackStack(null).commit();

        currentFrag = jfEarnFragment;
        UINavManager.getInstance().setCurrentFrag(currentFrag);
        bottomView.setVisibility(View.GONE);
        navPatrol.setVisibility(View.GONE);
        navBottomReport.setVisibility(View.GONE);
        navTeam.setVisibility(View.GONE);
    }

    /**
     * Pops each back stack entry (one asynchronous pop per entry counted now) and hides mine. It
     * then opens report through the full check, so the permission gate still applies.
     */
    public void exitToReport() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            int count = fm.getBackStackEntryCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    fm.popBackStack();
                }
            }
        }
        if (mineFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(mineFragment).commit();
        }
        checkAndShowPlugin("report", false);
    }

    /**
     * Pops the back stack and hides mine as exitToReport does. It then clicks home, which makes
     * newsFragment exist and show, and loads the given url in it; taskId is not used.
     */
    public void exitToNews(String taskId, String url) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            int count = fm.getBackStackEntryCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    fm.popBackStack();
                }
            }
        }
        if (mineFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(mineFragment).commit();
        }
        navHomeView.callOnClick();
        if (newsFragment != null && newsFragment instanceof NewsFragment) {
            ((NewsFragment) newsFragment).showNews(url);
        }
    }


    /**
     * Also makes the first screen: clicking the mine tab here means the app opens on mine. It then
     * fetches the points and reports the location.
     */
    @Override
    protected void bindClick() {

        tvSearchKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext,SearchActivity.class));
            }
        });

        jfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJf();
            }
        });


        navMineView.callOnClick();
        mPresenter.getJf();
        mPresenter.reportLocation();
    }

    /**
     * Runs on each onResume. The sign-in flag is stored per user, under the user id followed by
     * "is_sign_in". The start time is the first batch not yet uploaded, and the clock runs only
     * when that time is positive.
     */
    private void refreshPatrolTime() {
        Boolean isPatrol = (Boolean) SharedPrefrencesUtil.getData(this, "user",CommonArgs.USERID+ "is_sign_in", false);
        if(isPatrol){
            navPatrolTime.setVisibility(View.VISIBLE);
            long time = TrackDbManager.getInstance().getFirstNotUploadBatch();
            if (time > 0) {
                // Clearing first stops the ticker from an earlier onResume, so only one clock
                // updates the text.
                if(mCompositeDisposable!=null){
                    mCompositeDisposable.clear();
                }
                if(mCompositeDisposable==null){
                    mCompositeDisposable = new CompositeDisposable();
                }
                mCompositeDisposable.add(
                        Observable.interval(1, TimeUnit.SECONDS)
                                .compose(RxUtil.transToMain())
                                .subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        // elapsed patrol time, shown as a clock time counted from midnight of the start day
                                        long between_time = System.currentTimeMillis() - time;
                                        // Example: a patrol started at 09:15:00 and it is now
                                        // 11:45:30 the same day. The elapsed time is 2 h 30 min 30
                                        // s; midnight of the start day plus that amount formats as
                                        // "02:30:30".
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                        long start_today_time = TimeUtil.dateToStamp(format, TimeUtil.stampToDate(time, format));
                                        long finish_time = start_today_time + between_time;

                                        SimpleDateFormat format2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                        String timeNow = TimeUtil.stampToDate(finish_time, format2);
                                        navPatrolTimeTV.setText(timeNow);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                    }
                                })
                );
                // One check per refresh, 2 s later: the interval first fires after 1 s, so the
                // text has been written by then. The hour is the first two characters; for
                // example, "09:12:05" gives 9, which is at least 8, so the dialog appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // remind the user once a patrol has lasted 8 hours or more
                        String timeNow = navPatrolTimeTV.getText().toString();
                        if(!TextUtils.isEmpty(timeNow)){
                            int hour = Integer.parseInt(timeNow.substring(0, 2));
                            if(hour>=8){
                                showPatrolDialog();
                            }
                        }
                    }
                }, 2000);
            }
        }else{
            navPatrolTime.setVisibility(View.GONE);
        }
    }

    /**
     * Each return to the screen restarts the video service and the patrol clock. It clicks the
     * last home, team or mine tab again only if an isShowConfig event arrived meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((MyApp)getApplication()).startVideoService();

        refreshPatrolTime();

        if(isShowConfig){
            showCallOnClick();
            isShowConfig = false;
        }

    }

    /**
     * callOnClick goes through onNavClick, so the tab is selected and shown exactly as on a user
     * tap.
     */
    private void showCallOnClick(){
       if(lastTab == 1){
              navHomeView.callOnClick();
       } else if(lastTab == 2){
              navTeam.callOnClick();
       } else if(lastTab == 3){
              navMineView.callOnClick();
       }
    }

    /**
     * The cache path is rebuilt so that it follows the user id current when the activity is
     * reused.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Common.CACHEPATH = getCacheDir().getAbsolutePath() + File.separator+ CommonArgs.USERID;
    }

    @Network(NetType.AUTO)
    public void onNetChange(NetType type) {
        if (type == NetType.NONE || type == NetType.WIFI) {
        } else if (type == NetType.GPRS) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }




    /**
     * When any denied permission may no longer be asked for (the rationale check says false after
     * a denial), a dialog leads to the app's settings page. For any other denial only an error
     * message is shown. Only when all are granted is the tab for the request code clicked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean denyFlag = false, showFlag = false;

        // Either array may be empty when the request is interrupted. Then neither flag is set and
        // nothing is replayed.
        if (permissions.length != 0 && grantResults.length != 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denyFlag = true;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        showFlag = true;
                        break;
                    }
                }
            }
        }
        if (showFlag) {
            Log.e("haha", "拒绝权限并且勾选了不再提示: ");
            new AlertDialog.Builder(this)
                    .setTitle("权限申请")
                    .setMessage("这些权限均是必要的权限，如不授予将无法正常使用。")
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Log.e("haha", "跳转到设置界面: ");
                            startActivity(getAppDetailSettingIntent());
                        }
                    }).show();
        } else if (denyFlag) {
            showErrorMsg("权限未打开，该功能无法使用");
        } else if (permissions.length != 0 && grantResults.length != 0) {
            // The replayed click runs checkAndShowPlugin again, which now passes the permission
            // gate. For example, a grant under the report code clicks the report tab, and the
            // report fragment is shown.
            if (requestCode == REQUEST_PERMISSION_REPORT) {
                navReportView.callOnClick();
            } else if (requestCode == REQUEST_PERMISSION_WORK) {
                navWorkView.callOnClick();
            } else if (requestCode == REQUEST_PERMISSION_CLOUD || requestCode == REQUEST_PERMISSION_SEARCH) {
                navSearchView.callOnClick();
            } else if (requestCode == REQUEST_PERMISSION_CONFIG) {
                navConfigTask.callOnClick();
            } else if (requestCode == REQUEST_PERMISSION_CONTACTS) {
                navTeam.callOnClick();
            }
        }
    }





    /**
     * Handles only a successful scan whose text starts with "login:". After the user confirms, the
     * part between the first and second colon is sent to the presenter; for example, "login:abc"
     * sends "abc".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SCAN) {
            if (data != null) {
                final String content = data.getStringExtra("codedContent");
                if (content != null && content.startsWith("login:")) {

                    new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                        .setCancelable(false)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            if (content.contains(":")) {
                                String[] strs = content.split(":");
                                mPresenter.loginQRCode(strs[1]);
                            }
                        }
                    }).setTitle("确认登录?").create().show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens this app's details page in system settings, where permissions can be turned on by
     * hand.
     */
    private Intent getAppDetailSettingIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }


    /**
     * Back is handled in order. It is blocked during a call, then news pages go back inside the
     * news fragment, then points pages close. Only after those does the double-press exit apply.
     */
    @Override
    public void onBackPressed() {
        if(((MyApp)getApplication()).getCustomNotification()!=null){
            ToastUtil.showMsgLongTime(this, "音视频正在通话中！");
            return;
        }

        if (currentFrag instanceof NewsFragment) {
            NewsFragment newsFragment = (NewsFragment) currentFrag;
            if(newsFragment.canBack()){
                newsFragment.back();
                return;
            }
        }

        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.i("haha", "onBackPressed: "+count);
        if(count>0){
            Log.i("haha", "onBackPressed: "+getSupportFragmentManager().getBackStackEntryAt(count-1).getName());
        }

        if(currentFrag instanceof JfDhFragment || currentFrag instanceof JfEarnFragment
        || currentFrag instanceof JfDetailFragment || currentFrag instanceof JfFragment) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The points page being left is removed, not hidden, because each opening of a points
            // page creates a new fragment.
            ft.remove(currentFrag).commit();

            // Jf sub-pages return to the main Jf page, its view made again so that it loads the
            // points as they are now. The Jf page itself falls through and returns to whichever
            // tab is still selected.
            if(currentFrag instanceof JfDhFragment || currentFrag instanceof JfEarnFragment || currentFrag instanceof JfDetailFragment){
                getSupportFragmentManager().beginTransaction().detach(jfFragment).attach(jfFragment).commit();
                currentFrag = jfFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
                return;
            }

            // Returns to the cached fragment of whichever tab is still selected, checking mine
            // first. refreshNavView brings back the bottom bars that the points page hid.
            if (navMineView.isSelected()) {
                refreshNavView(navMineView);
                currentFrag = mineFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            } else if (navHomeView.isSelected()) {
                refreshNavView(navHomeView);
                currentFrag = newsFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            } else if (navConfigTask.isSelected()) {
                refreshNavView(navConfigTask);
                currentFrag = configTaskFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            } else if (navReportView.isSelected()) {
                refreshNavView(navReportView);
                currentFrag = reportFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            } else if (navWorkView.isSelected()) {
                refreshNavView(navWorkView);
                currentFrag = workFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            } else if (navTaskView.isSelected()) {
                refreshNavView(navTaskView);
                currentFrag = taskFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            } else if (navSearchView.isSelected()) {
                refreshNavView(navSearchView);
                currentFrag = cloudHomeFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            } else if (navTeam.isSelected()) {
                refreshNavView(navTeam);
                currentFrag = contactsHomeFragment;
                UINavManager.getInstance().setCurrentFrag(currentFrag);
            }
            return;
        }

        // Example: a press at t=10000 ms shows the toast. Another at 10900 is 900 ms later, at
        // most 1500, so the app logs out of NIM and finishes; one at 12000 would be 2000 ms later
        // and only shows the toast again.
        long onBackTime = System.currentTimeMillis();
        if ((onBackTime - backTime) > 1500) {
            backTime = onBackTime;
            Toast.makeText(this, "再按一次返回键退出"+mContext.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
        } else {
            NIMClient.getService(AuthService.class).logout();
            finish();
        }
    }

    /**
     * Reverses the registrations made in initView, stops both cloud services, disposes the Rx
     * subscriptions and finishes every collected activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkManager.getDefalut().unRegister(this);
        NetworkManager.getDefalut().unRegisterAll();
        if (bind != null) {
            bind.unbind();
        }
        RxBus.getInstance().unRegister(this);
        stopService(ARouterManager.getInstance().startToCLoudService());
        stopService(ARouterManager.getInstance().startToCloudResultService());
        MapHelper.onDestroy();
        this.unregistBroadcast();
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentSubscriber);

        if(mCompositeDisposable!=null){
            mCompositeDisposable.clear();
            mCompositeDisposable.dispose();
        }
        ActivityCollector.finishAll();

    }

    @Override
    protected MainContract.MainPresenterContract getPresenter() {
        // Reuses the existing presenter and creates one only when none is set yet.
        return mPresenter == null ? new MainPresenter() : mPresenter;
    }

    @Override
    public MainContract.MainViewContract getAction() {
        return this;
    }


    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    /**
     * RxBus handler; the message text is ignored and a fixed toast is shown.
     */
    @RegisterRxBus(method = "checkNetAndOnline")
    private void checkNetAndOnline(String msg) {
        ToastUtil.showMsg(getApplicationContext(), "请检查网络是否可用或当前用户未登录!");
    }



    /**
     * Downloads the plugin when no local file exists or the remote version is newer, and otherwise
     * shows it. Versions are compared as numbers: remote "1.3" against local "1.2" downloads, and
     * equal versions show the plugin. An empty remote path stops with an error.
     */
    @Override
    public void afterGetPluginVersionInfo(String pluginId, ApkInfo apkInfo) {
        if(apkInfo==null){
            return;
        }
        if(TextUtils.isEmpty(pluginId)){
            return;
        }
        String strRemotePath = apkInfo.path;
        String strRemotePluginVersion = apkInfo.version;
        if(TextUtils.isEmpty(strRemotePath)){
           showErrorMsg(NavigaCommon.getPluginName(pluginId)+"插件地址为空");
            return;
        }
        String strLocalPlugin = NavigaCommon.PLUGIN_PATH+File.separator+NavigaCommon.getPluginApkName(pluginId);
        File fileTarget = new File(strLocalPlugin);
        if(!fileTarget.exists()){
            mPresenter.downloadPlugin(pluginId, apkInfo);
        }else{
            String strLocalPluginVersion = AppInfoUtil.getVersionName(mContext,NavigaCommon.PLUGIN_PATH+File.separator+NavigaCommon.getPluginApkName(pluginId));
            double remoteVer = StringUtil.getDouble(strRemotePluginVersion,0.0);
            double localVer = StringUtil.getDouble(strLocalPluginVersion,0.0);
            if(remoteVer> localVer){
                mPresenter.downloadPlugin(pluginId, apkInfo);
            }else{
                checkAndShowPlugin(pluginId,false);
            }
        }
    }

    /**
     * If the version lookup fails, the plugin is shown anyway.
     */
    @Override
    public void getPluginVersionFail(String pluginId) {
        checkAndShowPlugin(pluginId,false);
    }

    /**
     * A local version above 0.0 (including an unreadable one, which falls back to 0.0) is required
     * to show the plugin; otherwise an error is shown.
     */
    @Override
    public void notGetPlugin(String pluginId,String strLocalPluginVersion) {
        double localVer = StringUtil.getDouble(strLocalPluginVersion,0.0);
        if(localVer>0.0){
            checkAndShowPlugin(pluginId,false);
        }else{
            showErrorMsg("抱歉，未获取到插件！");
        }
    }

    /**
     * Once the download ends, the same show path runs as for a tab click.
     */
    @Override
    public void afterDownloadPlugin(String pluginId) {
        checkAndShowPlugin(pluginId,false);
    }

    /**
     * Writes the text and broadcasts only on a change. The receiver then sees a value equal to the
     * text and does not fetch again.
     */
    @Override
    public void showJf(int jf){
        int oldJf = StringUtil.getInt(tvJf.getText().toString(),0);
        if(jf!=oldJf){
            tvJf.setText(String.valueOf(jf));
            Intent intent = new Intent(BroadcastFilter.JF_CHANGE);
            intent.putExtra("jf", jf);
            sendBroadcast(intent);

        }
    }

    /**
     * RxBus handler for a login on another device. It logs out of NIM first, then shows a blocking
     * dialog stamped with the current time; both buttons finish this activity, and confirm also
     * opens the login screen.
     */
    @RegisterRxBus(method = "showLogoutDialog")
    private void showLogoutDialog(String msg) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
        String strMsg = "您的账号于"+ TimeUtil.stampToDate(System.currentTimeMillis(), format)+"在其他设备上登录，本设备需要您重新登录！如果不是您的操作，您的密码已经泄露，请尽快修改密码!";
        NIMClient.getService(AuthService.class).logout();
        LogoffDialog2 dialog = new LogoffDialog2(this, strMsg,"下线通知",2);
        dialog.setOnDialogListener(new LogoffDialog2.OnDialogListener() {
            @Override
            public void setConfirm(LogoffDialog2 dialog) {
                dialog.dismiss();
                finish();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                MainActivity.this.startActivity(intent);
            }
            @Override
            public void setcancel(LogoffDialog2 dialog) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOperateStr("退出","重新登录");
        dialog.show();
        dialog.setWidth(0.89);

    }

    /**
     * Patrol-duration notice with a single button, since the left text is passed as null; both
     * listeners only dismiss it.
     */
    private void showPatrolDialog() {
        String strMsg = "为更好的开展日常巡查工作，保证"+mContext.getString(R.string.app_name)+"APP的正常使用，建议一次巡查时间不超过8小时，感谢您对耕地保护工作的关心和支持！";
        LogoffDialog2 dialog = new LogoffDialog2(this, strMsg,"巡查须知",2);
        dialog.setOnDialogListener(new LogoffDialog2.OnDialogListener() {
            @Override
            public void setConfirm(LogoffDialog2 dialog) {
                dialog.dismiss();
            }
            @Override
            public void setcancel(LogoffDialog2 dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOperateStr(null,"知道了");
        dialog.show();
        dialog.setWidth(0.89);

    }

    /**
     * Badge text: counts above 99 show "99+" (for example, 150), smaller positive counts show as
     * they are (7 shows "7"), and zero or less hides the badge.
     */
    @RegisterRxBus(method = "msgNumToMineFragment")
    public void msgNumToMineFragment(Integer msgNum) {

        if(msgNum>0){
            String num = String.valueOf(msgNum);
            if(msgNum>99){
                num = "99+";
            }
            tvMsgNum.setVisibility(View.VISIBLE);
            tvMsgNum.setText(num);
        }else{
            tvMsgNum.setVisibility(View.GONE);
        }
    }

    /**
     * From API 26 the patrol tracking service is started as a foreground service; earlier versions
     * use a plain start.
     */
    @RegisterRxBus(method = "startPatrolService")
    public void startPatrolService() {
            Intent intent = new Intent(getApplicationContext(), PatrolTrackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
    }

    @RegisterRxBus(method = "stopPatrolService")
    public void stopPatrolService() {
        Intent intent = new Intent(getApplicationContext(), PatrolTrackService.class);
        stopService(intent);
    }

    /**
     * Only sets the flag; the tab itself is clicked again later, in onResume.
     */
    @RegisterRxBus(method = "isShowConfig")
    public void isShowConfig() {
        isShowConfig = true;
    }

    private void initBottomNavView() {



    }

}
