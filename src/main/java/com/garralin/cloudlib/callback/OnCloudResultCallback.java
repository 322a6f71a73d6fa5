package com.garralin.cloudlib.callback;

public interface OnCloudResultCallback {
    /**
     * A service's result was fetched and kept: isSuccess is LocalCloud.SUCCESS or FAIL, or
     * LocalCloud.ANALYSIS while the server still works on it.
     */
    void onResult(String cloudId, int isSuccess);

    void onFail(String msg);
}
