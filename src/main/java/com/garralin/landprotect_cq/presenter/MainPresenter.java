/*
 * Runs the main screen's server calls through LoginApi; each call does its work on io threads,
 * delivers its result on the main thread, and is held by the base presenter's subscriptions.
 * Answers are checked through LoginApi.data or their status field and passed to the attached view,
 * and failures of background fetches are only logged. The patrol permission is cached in a field,
 * and a location report waits on the RxBus for one location fix.
 */
package com.garralin.landprotect_cq.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.configtasklib.config.Common;
import com.garralin.core.base.RxPresenter;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.core.location.LocationRefreshBean;
import com.garralin.core.navigation.NavigaCommon;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.RxUtil;
import com.garralin.landprotect_cq.api.LoginApi;
import com.garralin.landprotect_cq.bean.ApkInfo;
import com.garralin.landprotect_cq.contract.MainContract;
import com.garralin.landprotect_cq.util.AppInfoUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import okhttp3.ResponseBody;

/**
 * The main screen's calls to the server: the user's patrol permission and points, the location
 * report, the enum and region databases, the web sign-in by QR code and the plug-ins.
 */
public class MainPresenter extends RxPresenter<MainContract.MainViewContract, MainContract.MainModelContract, MainContract.MainPresenterContract>
        implements MainContract.MainPresenterContract {
    private static final String TAG = "MainPresenter";
    private Context context;
    private boolean hasPatrol;

    @Override
    public void attachView(MainContract.MainViewContract view) {
        super.attachView(view);
        // The view must be a Context; only its application context is kept, so the presenter does
        // not hold the screen itself.
        context = ((Context) view).getApplicationContext();
    }

    @Override
    public void detachView() {
        // Drops a location report that is still waiting for a fix before the view goes away.
        RxBus.getInstance().unRegister(this);
        super.detachView();
    }

    private static LoginApi api() {
        // Creates a new LoginApi for CommonArgs.BASEURL on each call; MyApp reads that address
        // from the manifest at start.
        return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class);
    }

    /** The plug-in's version on the server; failing that, the version of the one held here. */
    @Override
    public void getPlugin(final String pluginName, final String path) {
        addSubscribe(api().getPlugin(pluginName).compose(RxUtil.transToMain()).subscribe(answer -> {
            JSONObject json = new JSONObject(answer.toString());
            // A status other than "OK" falls back to the version of the copy at path, while any
            // error in the call or in parsing reports that the version could not be fetched.
            if ("OK".equals(json.getString("status"))) {
                JSONObject data = json.getJSONObject("data");
                ApkInfo info = new ApkInfo();
                info.path = data.optString("path");
                info.version = data.optString("version");
                getView().afterGetPluginVersionInfo(pluginName, info);
            } else {
                getView().notGetPlugin(pluginName, AppInfoUtil.getVersionName(context, path));
            }
        }, throwable -> getView().getPluginVersionFail(pluginName)));
    }

    /** Downloads the plug-in to its place under NavigaCommon.PLUGIN_PATH. */
    @Override
    public void downloadPlugin(final String pluginName, ApkInfo info) {
        File file = new File(NavigaCommon.PLUGIN_PATH, NavigaCommon.getPluginApkName(pluginName));
        // save runs its map on the io thread, before observeOn moves the result to the main
        // thread.
        addSubscribe(save(api().download(info.path), file).compose(RxUtil.transToMain())
                .subscribe(saved -> getView().afterDownloadPlugin(pluginName),
                        throwable -> getView().showErrorMsg(NavigaCommon.getPluginName(pluginName) + "插件下载失败")));
    }

    /** The config tasks' enum database, beside the user's task databases. */
    @Override
    public void getConfigEnumDb() {
        // Nothing is fetched until the config task database path has been set.
        if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            return;
        }
        addSubscribe(save(api().getConfigEnumDb(), new File(Common.getConfigTaskDbPath(), "enum.db")).compose(RxUtil.transToMain())
                .subscribe(file -> Log.i(TAG, "enum db " + file), throwable -> Log.e(TAG, "enum db", throwable)));
    }

    /** The region database, in the user's folder. */
    @Override
    public void downRegionDB() {
        addSubscribe(save(api().downRegionDB(), new File(PathConstant.getUserPath(), "region.db")).compose(RxUtil.transToMain())
                .subscribe(file -> Log.i(TAG, "region db " + file), throwable -> Log.e(TAG, "region db", throwable)));
    }

    private static Observable<File> save(Observable<ResponseBody> download, File file) {
        return download.map(body -> {
            // Creates any missing folders and then copies the stream in 8 KB chunks, overwriting
            // an existing file. Both streams are closed even when a read or write fails, and that
            // failure then goes to onError.
            file.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file;
        });
    }

    @Override
    public void loginQRCode(String token) {
        addSubscribe(api().loginQRCode(token).compose(RxUtil.transToMain()).subscribe(answer -> {
            // A non-OK status throws here with the server's message, and RxJava routes a throw
            // from onNext to the error consumer, which shows that message.
            LoginApi.data(answer);
            getView().showSuccessMsg("登录成功");
        }, throwable -> getView().showErrorMsg("登录失败：" + throwable.getMessage())));
    }

    /** Reports the next fix; locating starts when no screen has started it. */
    @Override
    public void reportLocation() {
        AMapLocationUtil.getInstance(context);
        // The presenter registers before the action is sent, so the first fix posted back reaches
        // refreshLocation.
        RxBus.getInstance().register(this);
        RxBus.getInstance().sendDataActoin("startLocation");
    }

    @RegisterRxBus(method = "refreshLocation")
    private void refreshLocation(LocationRefreshBean location) {
        // Unregisters at once so that only this one fix is reported; the answer goes through
        // LoginApi.data only to turn a non-OK status into a logged error.
        RxBus.getInstance().unRegister(this);
        addSubscribe(api().reportLocation(location.getLon(), location.getLat()).compose(RxUtil.transToMain())
                .subscribe(LoginApi::data, throwable -> Log.e(TAG, "reportLocation", throwable)));
    }

    @Override
    public void getJf() {
        // data is a JSON number; intValue drops any fraction, so 12.0 shows as 12.
        addSubscribe(api().getJf().compose(RxUtil.transToMain())
                .subscribe(answer -> getView().showJf(((Number) LoginApi.data(answer)).intValue()),
                        throwable -> Log.e(TAG, "getJf", throwable)));
    }

    @Override
    public void getPatrolPermission() {
        addSubscribe(api().getUserInfo().compose(RxUtil.transToMain()).subscribe(answer -> {
            // A missing patrol key reads as false.
            hasPatrol = ((JSONObject) LoginApi.data(answer)).optBoolean("patrol");
            initPatrolPermission();
        }, throwable -> Log.e(TAG, "getPatrolPermission", throwable)));
    }

    /** Shows the tabs of the permission last fetched. */
    @Override
    public void initPatrolPermission() {
        // Before any fetch succeeds, hasPatrol is false.
        getView().initPatrolPermission(hasPatrol);
    }

    @Override
    public MainContract.MainPresenterContract getAction() {
        return this;
    }

    @Override
    protected MainContract.MainModelContract getModel() {
        // There is no model; the presenter calls LoginApi itself.
        return null;
    }
}
