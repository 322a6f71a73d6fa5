package com.garralin.configtasklib.config.message;

/** A record of a message received, kept whether or not it could be dealt with. */
public class GwLog {
    public String messageId;
    public String taskBizId;
    public String action;
    public String content;
    public Long createtime;

    public GwLog() {
    }

    public GwLog(Message message) {
        messageId = message.id;
        taskBizId = message.taskBizId;
        action = message.action;
        content = message.content;
        createtime = System.currentTimeMillis();
    }
}
