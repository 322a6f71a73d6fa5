/*
 * The survey-task part of the backend stand-in: the tasks it assigns, each held as its table
 * version and its tubans. A download builds the task's database with the app's own schema (the
 * BaseDao tables and BaseDaoFactory.createTable) holding the tubans not downloaded before. It uses
 * Android's SQLite, so it runs where the app does (under Robolectric).
 */
package com.garralin.stub;

import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskPart {
    private static class Task {
        int version = 1;
        final List<TaskTuban> tubans = new ArrayList<>();
        int downloaded;
    }

    /** The area of the office that assigns the tasks (Guiyang). */
    private static final String AREA_CODE = "520100";
    private final Map<String, Task> tasks = new HashMap<>();
    private final PushPart push;

    TaskPart(PushPart push) {
        this.push = push;
    }

    void register(StubServer server) {
        // GET ?bizId=: the task's database, with the tubans not downloaded yet.
        server.handle("/configtask/taskdb", exchange -> {
            String bizId = StubServer.params(exchange).get("bizId");
            byte[] db;
            synchronized (this) {
                db = build(bizId, task(bizId), true);
            }
            StubServer.send(exchange, 200, "application/octet-stream", db);
        });
        // GET ?bizId=: an empty database of the task, for the app to fill with tubans to submit.
        server.handle("/configtask/uploaddb", exchange -> {
            String bizId = StubServer.params(exchange).get("bizId");
            byte[] db;
            synchronized (this) {
                db = build(bizId, task(bizId), false);
            }
            StubServer.send(exchange, 200, "application/octet-stream", db);
        });
        // The office's side, GET ?bizId=&tubans=N[&upgrade=1]: assigns N more tubans, and pushes
        // the assignment to the app; upgrade raises the table version, which adds a field.
        server.handle("/configtask/assign", exchange -> {
            Map<String, String> params = StubServer.params(exchange);
            Map<String, Object> answer = new HashMap<>();
            int news;
            synchronized (this) {
                Task task = task(params.get("bizId"));
                if ("1".equals(params.get("upgrade"))) {
                    task.version++;
                }
                addTubans(params.get("bizId"), task, Integer.parseInt(params.getOrDefault("tubans", "1")));
                answer.put("version", task.version);
                answer.put("tubans", task.tubans.size());
                news = task.tubans.size() - task.downloaded;
            }
            String name = "调查任务" + params.get("bizId");
            push.queue(params.get("bizId"), "新任务：" + name, name + "有" + news + "个新图斑", AREA_CODE);
            StubServer.json(exchange, answer);
        });
    }

    private Task task(String bizId) {
        Task task = tasks.get(bizId);
        if (task == null) {
            task = new Task();
            addTubans(bizId, task, 3);
            tasks.put(bizId, task);
        }
        return task;
    }

    /** Squares of 0.0005 degrees side in a row eastwards, each a new tuban not yet surveyed. */
    private static void addTubans(String bizId, Task task, int count) {
        for (int i = 0; i < count; i++) {
            int n = task.tubans.size() + 1;
            double x = 106.7 + n * 0.001, y = 26.5, side = 0.0005;
            TaskTuban tuban = new TaskTuban();
            tuban.setValue(BaseField.fid, bizId + "_" + n);
            tuban.setValue(BaseField.fstatus, 0L);
            tuban.setValue(BaseField.shape, String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))",
                    x, y, x + side, y, x + side, y + side, x, y + side, x, y));
            tuban.setValue(BaseField.ismy, 0L);
            tuban.setValue(BaseField.ismycreate, 0L);
            tuban.setValue(BaseField.createtime, System.currentTimeMillis());
            tuban.setValue("tbmc", "图斑" + n);
            tuban.setValue("mj", side * 111320 * Math.cos(Math.toRadians(y)) * side * 110574);
            task.tubans.add(tuban);
        }
    }

    /** A connection of its own, as the app's reflective callers make them. */
    static BaseDaoFactory newFactory() throws IOException {
        try {
            Constructor<BaseDaoFactory> constructor = BaseDaoFactory.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static byte[] build(String bizId, Task task, boolean withTubans) throws IOException {
        File file = File.createTempFile("task", ".db");
        file.delete();
        BaseDaoFactory db = newFactory();
        db.init(file.getPath());
        TableInfo info = new TableInfo();
        info.f_bizid = bizId;
        info.f_bizname = "调查任务" + bizId;
        info.f_tablename = "tb_" + bizId.replaceAll("\\W", "_");
        info.f_tableversion = task.version;
        info.f_mode = 1;
        info.f_classid = "1";
        info.f_remark = "";
        info.f_isapprove = 0;
        db.getBaseDao(TableInfoDao.class, TableInfo.class).insert(info);

        List<TaskFields> fields = new ArrayList<>();
        List<TbTaskGroup> groups = new ArrayList<>();
        field(fields, BaseField.fid, "编号", "TEXT");
        field(fields, BaseField.fstatus, "状态", "INTEGER");
        field(fields, BaseField.shape, "图形", "TEXT");
        field(fields, BaseField.shape1, "图形", "TEXT");
        field(fields, BaseField.ismy, "我的", "INTEGER");
        field(fields, BaseField.ismycreate, "我创建的", "INTEGER");
        field(fields, BaseField.createtime, "创建时间", "INTEGER");
        field(fields, "tbmc", "图斑名称", "TEXT");
        field(fields, "mj", "面积", "REAL");
        field(fields, "dcjg", "调查结果", "TEXT");
        group(groups, GroupCode.LIST, null, null, "tbmc", 0, 0);
        group(groups, GroupCode.SEARCH, null, null, "tbmc", 0, 0);
        group(groups, GroupCode.TAB, "1", "基本信息", "tbmc", 0, 0);
        group(groups, GroupCode.TAB, "1", "基本信息", "mj", 0, 0);
        group(groups, GroupCode.TAB, "2", "调查", "dcjg", 1, 1);
        for (int v = 2; v <= task.version; v++) {
            field(fields, "bz" + v, "备注" + v, "TEXT");
            group(groups, GroupCode.TAB, "2", "调查", "bz" + v, 1, 0);
        }
        db.getBaseDao(BaseDao.class, TaskFields.class).insertAll(fields);
        db.getBaseDao(BaseDao.class, TbTaskGroup.class).insertAll(groups);
        db.createTable(info.f_tablename, fields);
        if (withTubans) {
            db.insert(task.tubans.subList(task.downloaded, task.tubans.size()), info.f_tablename);
            task.downloaded = task.tubans.size();
        }
        db.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        new File(file.getPath() + "-journal").delete();
        return bytes;
    }

    private static void field(List<TaskFields> fields, String name, String alias, String type) {
        TaskFields field = new TaskFields();
        field.f_fieldname = name;
        field.f_fieldalias = alias;
        field.f_fieldtype = type;
        fields.add(field);
    }

    private static void group(List<TbTaskGroup> groups, GroupCode code, String tabId, String tabName, String fieldName,
                              int controlType, int required) {
        TbTaskGroup group = new TbTaskGroup();
        group.f_groupcode = code.name();
        group.f_tabid = tabId;
        group.f_tabname = tabName;
        group.f_fieldname = fieldName;
        group.f_controltype = controlType;
        group.f_code = controlType;
        group.f_required = required;
        groups.add(group);
    }
}
