package com.garralin.configtasklib.config.bean;

import com.garralin.configtasklib.config.fixtable.TbTaskGroup;

import java.util.List;

/** One tab of a tuban's detail: its groups in order. Compared by identity (a map key). */
public class TabTaskInfo {
    public String fid;
    public String tabName;
    public List<TbTaskGroup> groupInfos;
    public boolean isSelect;
}
