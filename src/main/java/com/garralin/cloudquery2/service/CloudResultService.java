/*
 * Polls every 10 seconds, starting at once, for the results of local queries whose analysis has
 * not succeeded, and logs each result or failure. The timer runs on the main thread from onCreate
 * until onDestroy. The static fetchAnalysing is shared with the history list. It reads the pending
 * rows from the current user's cloud DAO, puts each cloudId into its own CloudQueryBean, and sends
 * the whole batch in one getCloudResults call, which answers through the caller's callback.
 */
package com.garralin.cloudquery2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.callback.OnCloudResultCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * While it runs, fetches every 10 s the results of the user's queries still being analysed.
 */
public class CloudResultService extends Service {
    private static final String TAG = "CloudResultService";
    private Disposable disposable;

    @Override
    public void onCreate() {
        super.onCreate();
        // An initial delay of 0 makes the first fetch run right away, and observeOn(mainThread)
        // makes every fetch start on the main thread.
        disposable = Observable.interval(0, 10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> fetch());
    }

    private void fetch() {
        fetchAnalysing(new OnCloudResultCallback() {
            @Override
            public void onResult(String cloudId, int isSuccess) {
                Log.i(TAG, cloudId + " " + isSuccess);
            }

            @Override
            public void onFail(String msg) {
                Log.e(TAG, msg);
            }
        });
    }

    /**
     * Fetches the results of the user's queries still being analysed; nothing when none is or no
     * user's cloud database is open.
     */
    public static void fetchAnalysing(OnCloudResultCallback callback) {
        LocalCloudDao dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        // Returning here calls neither onResult nor onFail, so a caller hears nothing at all when
        // no database is open.
        if (dao == null) {
            return;
        }
        List<CloudQueryBean> pending = new ArrayList<>();
        for (LocalCloud cloud : dao.getUnsuccessAnalysisLocalCloud()) {
            CloudQueryBean bean = new CloudQueryBean();
            bean.cloudId = cloud.cloudId;
            pending.add(bean);
        }
        // When no row is pending, no request is sent and the callback is never called.
        if (pending.isEmpty()) {
            return;
        }
        CloudManager.getInstance().getClient().getCloudResults(pending, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops the interval; without it, fetch would keep firing after the service is
        // gone.
        disposable.dispose();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only runs when started, so it refuses binding.
        return null;
    }
}
