/*
 * Receives a request's outcome: the parsed HttpResponse, or a failure message.
 */
package com.garralin.cloudlib.callback;

import com.garralin.cloudlib.manager.net.HttpResponse;

public interface OnResultCallback {
    void onSuccess(HttpResponse result);

    void onFail(String msg);
}
