package com.garralin.configtasklib.config.fixtable;

/** Where a field shows: in a tab, in the search or in the list (f_groupcode, a GroupCode name). */
public class TbTaskGroup {
    public String f_groupcode;
    public String f_tabid;
    public String f_tabname;
    public String f_fieldname;
    /** Above 0 for a field edited through a control. */
    public Integer f_controltype;
    /** 1 for a field the user may edit. */
    public Integer f_code;
    /** 1 for a field that must be filled before the tuban is complete. */
    public Integer f_required;
}
