package com.garralin.configtasklib.config.dao;

import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;

public class LowerTaskNoteDao extends BaseDao<LowerTaskNote> {
}
