/*
 * Opens one task database on a BaseDaoFactory of its own and reads and writes it. The tab layout
 * comes from the TbTaskGroup rows, and tubans live in the table named by the TableInfo row. Each
 * tuban read or write looks that table name up first, and reads also load the column list from
 * TaskFields, so one manager serves any task's table layout. The caller must call close when done.
 */
package com.garralin.configtasklib.config.manager;

import android.content.ContentValues;

import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TabTaskInfo;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** One task database, open on a connection of its own: its tabs, groups and tubans. */
public class TaskDataManager {
    private final BaseDaoFactory daoFactory;

    public TaskDataManager(String path) throws Exception {
        // The factory is built through its declared no-argument constructor, made accessible
        // first, so each manager gets a factory of its own for this path.
        Constructor<BaseDaoFactory> constructor = BaseDaoFactory.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        daoFactory = constructor.newInstance();
        // A manager is only constructed when init(path) succeeds; otherwise the constructor
        // throws.
        if (!daoFactory.init(path)) {
            throw new IllegalAccessException("数据库初始化错误!");
        }
    }

    public BaseDaoFactory getDaoFactory() {
        return daoFactory;
    }

    /**
     * The table name comes from the first TableInfo row. With no rows it is null, and that null is
     * then passed on as the table name to the query, update and insert calls.
     */
    private String getTableName() {
        List<TableInfo> infos = daoFactory.getBaseDao(TableInfoDao.class, TableInfo.class).queryAll();
        return infos.isEmpty() ? null : infos.get(0).f_tablename;
    }

    private List<TaskFields> getFields() {
        return daoFactory.getBaseDao(BaseDao.class, TaskFields.class).queryAll();
    }

    /**
     * Only f_groupcode, the enum's name, is set on the example row passed to query.
     */
    public List<TbTaskGroup> getTbTaskGroupsByGroupCode(GroupCode groupCode) {
        TbTaskGroup where = new TbTaskGroup();
        where.f_groupcode = groupCode.name();
        return daoFactory.getBaseDao(BaseDao.class, TbTaskGroup.class).query(where);
    }

    /** The TAB groups gathered by tab, in their order. */
    public List<TabTaskInfo> getTabs() {
        List<TabTaskInfo> tabs = new ArrayList<>();
        // Groups are merged into the last tab only while their tab id repeats, so a tab's rows
        // must be adjacent in query order. For example, tab ids A, A, B, A give three tabs: A with
        // 2 groups, B with 1 and A again with 1.
        for (TbTaskGroup group : getTbTaskGroupsByGroupCode(GroupCode.TAB)) {
            TabTaskInfo tab = tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
            if (tab == null || !tab.fid.equals(group.f_tabid)) {
                tab = new TabTaskInfo();
                tab.fid = group.f_tabid;
                tab.tabName = group.f_tabname;
                tab.groupInfos = new ArrayList<>();
                tabs.add(tab);
            }
            tab.groupInfos.add(group);
        }
        return tabs;
    }

    public TaskTuban getTaskTubanById(String fid) {
        List<TaskTuban> tubans = new ArrayList<>();
        // The fid is bound as an argument. The result is the first matching row as a tuban, or
        // null when no row has this fid.
        daoFactory.query(tubans, getTableName(), getFields(), BaseField.fid + " = ?", new String[]{fid},
                null, null, null, null);
        return tubans.isEmpty() ? null : tubans.get(0);
    }

    /** Writes the tuban's values into its row, or adds the row when the tuban is new. */
    public boolean saveTuban(String bizId, TaskTuban tuban) {
        ContentValues values = new ContentValues();
        // Every field the tuban carries is put into the row values, not only the changed ones.
        for (TaskFields field : tuban.tbFields) {
            BaseDaoFactory.putValue(values, field.f_fieldname, field.value);
        }
        String table = getTableName();
        // The update runs first, matched by fid. When no row changes, for example for a new tuban,
        // the same values are inserted instead, and insert's -1 means failure.
        if (daoFactory.getSqLiteDatabase().update(table, values, BaseField.fid + " = ?", new String[]{tuban.getFid()}) > 0) {
            return true;
        }
        return daoFactory.getSqLiteDatabase().insert(table, null, values) != -1;
    }

    public boolean updataStatus(String bizId, String tbFid, int status) {
        ContentValues values = new ContentValues();
        // Only the status column is written. The result is false when no row has tbFid.
        values.put(BaseField.fstatus, status);
        return daoFactory.getSqLiteDatabase().update(getTableName(), values, BaseField.fid + " = ?", new String[]{tbFid}) > 0;
    }

    public void close() {
        // The manager cannot be used after this.
        daoFactory.close();
    }
}
