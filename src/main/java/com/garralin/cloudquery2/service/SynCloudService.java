/*
 * Pages through a shared query by its requestId, one network call per page, and inserts every
 * returned service into the cloud DAO as a SHARECLOUD row under one name. The first empty page
 * ends the chain, as does a missing DAO or a failed call. Each of these ends reports once through
 * acceptShareCloudResult and then stops the service for that startId.
 */
package com.garralin.cloudquery2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.cloudlib.manager.net.HttpResponse;
import com.garralin.core.navigation.ARouterManager;

import java.util.List;

/**
 * Takes in a query shared with the user (extras requestId, bhOrName and tag "syn", "previewCloud"
 * or "acceptCloud"): fetches its services page by page from the server, keeps them as shared
 * queries (SHARECLOUD) and answers through ARouterManager.acceptShareCloudResult, then stops.
 */
public class SynCloudService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("requestId"))) {
            // Paging starts at page 1 with a count of zero rows kept.
            fetch(intent.getStringExtra("requestId"), intent.getStringExtra("bhOrName"), 1, 0, startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each successful page calls fetch again with page + 1 and the running count, so the pages
     * load one after another. For example, pages of 20 and 5 rows followed by an empty page end
     * with kept = 25, which is reported as success.
     */
    private void fetch(final String requestId, final String bhOrName, final int page, final int kept, final int startId) {
        CloudManager.getInstance().getClient().getCloudByRequestId(requestId, String.valueOf(page), new OnResultCallback() {
            @Override
            public void onSuccess(HttpResponse result) {
                // The result is cast without a check to a list of CloudQueryBean.
                List<CloudQueryBean> clouds = (List<CloudQueryBean>) result.getResult();
                if (clouds == null || clouds.isEmpty()) {
                    // An empty first page reports failure with a message. An empty later page
                    // reports success with a null message, because rows were already kept.
                    ARouterManager.getInstance().acceptShareCloudResult(requestId, kept > 0, kept > 0 ? null : "未获取到共享的云查询");
                    stopSelf(startId);
                    return;
                }
                LocalCloudDao dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
                if (dao == null) {
                    ARouterManager.getInstance().acceptShareCloudResult(requestId, false, "用户未登录");
                    stopSelf(startId);
                    return;
                }
                // The name is chosen once, on the first page, and passed down to later calls.
                // Every page therefore saves its rows under the same bhOrName, even when the
                // intent gave none.
                String name = TextUtils.isEmpty(bhOrName) ? dao.getNewBhOrName() : bhOrName;
                for (CloudQueryBean cloud : clouds) {
                    dao.insert(cloud.toLocalCloud(name, LocalCloud.SHARECLOUD));
                }
                fetch(requestId, name, page + 1, kept + clouds.size(), startId);
            }

            @Override
            public void onFail(String msg) {
                // If any page fails, the result is reported as failure, but rows from earlier
                // pages stay inserted.
                ARouterManager.getInstance().acceptShareCloudResult(requestId, false, msg);
                stopSelf(startId);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
