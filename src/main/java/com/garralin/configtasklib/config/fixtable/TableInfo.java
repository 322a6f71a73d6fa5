package com.garralin.configtasklib.config.fixtable;

/** What a task database holds: the task, the name of its tuban table and that table's version. */
public class TableInfo {
    public String f_bizid;
    public String f_bizname;
    public String f_tablename;
    public Integer f_tableversion;
    public Integer f_mode;
    public String f_classid;
    /** "DTXC" marks a patrol task. */
    public String f_remark;
    /** 1 when a surveyed tuban waits for approval (status 8). */
    public Integer f_isapprove;
}
