package com.garralin.cloudlib.callback;

import com.garralin.cloudlib.bean.CloudQueryBean;

import java.util.List;

public interface OnAddCloudQueryCallback {
    /**
     * The query was taken: its id and one bean a service (cloudId, nodeId, tag, analyzeType).
     */
    void onSuccess(String requestId, List<CloudQueryBean> clouds);

    void onFail(String msg);
}
