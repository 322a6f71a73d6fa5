/*
 * Result callback: onSuccess with a request id, or onError with a message.
 */
package com.garralin.core.listener;

public interface AcceptShareCloudListener {
    void onSuccess(String requestId);

    void onError(String msg);
}
