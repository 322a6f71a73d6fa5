package com.garralin.configtasklib.config.message;

/** A message pushed to the user, kept in the Message table that GwMessageProvider serves. */
public class Message {
    /** A task's data assigned (a new task, or more data for one held). */
    public static final String ACTION_TASK_ASSIGN = "9";
    /** A task withdrawn. */
    public static final String ACTION_TASK_DELETE = "10";
    /** Tubans' status set; content {"tbIds":"id1,id2","state":4}. */
    public static final String ACTION_TB_STATE = "11";

    public static final int TYPE_NOTICE = 0;
    public static final int TYPE_TASK = 1;
    public static final int TYPE_TASK_DELETE = 2;
    public static final int TYPE_TB_STATE = 3;

    public String id;
    public String taskBizId;
    public String title;
    public String content;
    /** Epoch milliseconds as text. */
    public String senddate;
    public String areaCode;
    public String tableName;
    public String action;
    public Integer type;
    /** 1 once read. */
    public Integer isRead;

    /** What the action does to the tasks held here. */
    public static int getType(String action) {
        if (ACTION_TASK_ASSIGN.equals(action)) return TYPE_TASK;
        if (ACTION_TASK_DELETE.equals(action)) return TYPE_TASK_DELETE;
        if (ACTION_TB_STATE.equals(action)) return TYPE_TB_STATE;
        return TYPE_NOTICE;
    }
}
