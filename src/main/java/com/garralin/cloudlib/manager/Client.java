package com.garralin.cloudlib.manager;

import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.callback.OnAddCloudQueryCallback;
import com.garralin.cloudlib.callback.OnCloudResultCallback;
import com.garralin.cloudlib.callback.OnResultCallback;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public interface Client {

    /**
     * Interface fields are static and final, so every implementation shares this one container.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * 获取单服务云查询结果
     * @param cloudId
     * @param callback
     */
    void getCloudResultById(final String cloudId, final OnCloudResultCallback callback);

    void getCloudResults(List<CloudQueryBean> clouds, OnCloudResultCallback callback);


    void getCloudByRequestId(String requestId,  String pageId, OnResultCallback callback);

    /**
     * 新建云序号清单
     * @param cloudQuery
     * @param callback
     */
    void addNewCloudQuery(final CloudQueryBean cloudQuery, final OnAddCloudQueryCallback callback);

    void delRootCloudServiceFromServer(String requestId, final OnResultCallback callback);
}
