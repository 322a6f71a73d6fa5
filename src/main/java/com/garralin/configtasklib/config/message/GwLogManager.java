package com.garralin.configtasklib.config.message;

import com.garralin.configtasklib.basedb.dao.BaseDao;

/** The log of messages received, in the GwLog table of the message database. */
public class GwLogManager {
    private static GwLogManager instance;

    public static synchronized GwLogManager getInstance() {
        if (instance == null) {
            instance = new GwLogManager();
        }
        return instance;
    }

    /** Whether the log can be written: a user is signed in and the database opens. */
    public boolean isInit() {
        return GwMessageManager.getInstance().getSqLiteDatabase() != null;
    }

    public void addGwLog(GwLog log) {
        BaseDao<GwLog> dao = GwMessageManager.getInstance().getDao(GwLog.class);
        if (dao != null) {
            dao.insert(log);
        }
    }
}
