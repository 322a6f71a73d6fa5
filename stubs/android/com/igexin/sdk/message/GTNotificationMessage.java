/*
 * Stand-in for the push SDK's notification message (the push SDK is not to be had here): the
 * fields of a notification as the SDK hands it over, Serializable so that it rides in an intent,
 * and the area code that the push server sends with it.
 */
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTNotificationMessage implements Serializable {
    private String messageId;
    private String taskId;
    private String title;
    private String content;
    private String areaCode;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAreaCode() {
        return areaCode;
    }
}
