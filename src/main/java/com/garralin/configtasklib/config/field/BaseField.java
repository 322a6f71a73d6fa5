package com.garralin.configtasklib.config.field;

/** The columns every tuban table has. */
public class BaseField {
    public static final String fid = "f_id";
    public static final String fstatus = "f_status";
    public static final String shape = "SHAPE";
    public static final String shape1 = "SHAPE1";
    public static final String ismy = "f_ismy";
    public static final String ismycreate = "f_ismycreate";
    public static final String createtime = "f_createtime";
}
