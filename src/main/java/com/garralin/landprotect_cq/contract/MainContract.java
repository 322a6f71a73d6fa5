/*
 * Declares the view, presenter and model interfaces for the main screen as nested types, each
 * bound to its neighbour through generic parameters. The presenter interface lists requests about
 * plugins, the config enum and region databases, QR-code login, location reporting, jf and patrol
 * permission. The view interface lists callbacks that receive per-plugin version results, a jf
 * value and a patrol flag.
 */
package com.garralin.landprotect_cq.contract;

import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.BaseView;
import com.garralin.core.base.IModel;
import com.garralin.landprotect_cq.bean.ApkInfo;

public interface MainContract {
    interface MainViewContract extends BaseView {
        void getPluginVersionFail(String pluginName);
        void afterGetPluginVersionInfo(String pluginName, ApkInfo info);
        void notGetPlugin(String pluginName, String localVersion);
        void afterDownloadPlugin(String pluginName);
        void showJf(int jf);
        void initPatrolPermission(boolean hasPatrol);
    }

    interface MainPresenterContract extends BasePresenter<MainContract.MainViewContract> {
        void getPlugin(String pluginName, String path);
        void downloadPlugin(String pluginName, ApkInfo info);
        void getConfigEnumDb();
        void downRegionDB();
        void loginQRCode(String token);
        void reportLocation();
        void getJf();
        void getPatrolPermission();
        /**
         * A second initPatrolPermission takes no argument here, while the view's version takes a
         * boolean.
         */
        void initPatrolPermission();

    }
    /**
     * The model interface adds no methods beyond those of IModel.
     */
    interface MainModelContract extends IModel<MainContract.MainPresenterContract> {

    }
}
