package com.garralin.configtasklib.config.fixtable;

/** A task the user was sent, in lowertask.db: its bizId and where its database lies. */
public class LowerTaskNote {
    public String bizId;
    public String tableName;
    public String taskName;
    public Integer tableVersion;
    public String locapath;
    public Integer mode;
    public String classId;
    public String remark;
}
