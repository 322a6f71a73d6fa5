package com.garralin.configtasklib.config.fixtable;

import java.io.Serializable;

/** A column of the tuban table; in a tuban it also carries that column's value. */
public class TaskFields implements Serializable {
    public String f_fieldname;
    public String f_fieldalias;
    /** TEXT, INTEGER or REAL. */
    public String f_fieldtype;
    /** The value in a tuban; not stored in this table. */
    public Object value;
}
