package com.garralin.configtasklib.config;

import com.garralin.configtasklib.config.manager.TaskDataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** The open task databases: each task's by bizId, the upload copies by path. */
public class TaskDataManagerFactory {
    private static final Map<String, TaskDataManager> managers = new HashMap<>();
    private static final Map<String, TaskDataManager> uploadManagers = new HashMap<>();

    /** The task's open database, or null when it is not open. */
    public static synchronized TaskDataManager getTaskDataManager(String bizId) {
        return managers.get(bizId);
    }

    /** The task's database at the path, opened when it is not open there yet. */
    public static synchronized TaskDataManager getTaskDataManager(String bizId, String path) throws Exception {
        TaskDataManager manager = managers.get(bizId);
        if (manager != null && path.equals(manager.getDaoFactory().getSqlitePath())) {
            return manager;
        }
        remove(bizId);
        if (!new File(path).exists()) {
            throw new FileNotFoundException("文件不存在!");
        }
        manager = new TaskDataManager(path);
        managers.put(bizId, manager);
        return manager;
    }

    /**
     * The upload copy at the path, opened anew each call since the copy is replaced on every
     * upload; null when the file is missing or does not open.
     */
    public static synchronized TaskDataManager getUploadTaskDataManager(String bizId, String path) {
        TaskDataManager old = uploadManagers.remove(path);
        if (old != null) {
            old.close();
        }
        if (!new File(path).exists()) {
            return null;
        }
        try {
            TaskDataManager manager = new TaskDataManager(path);
            uploadManagers.put(path, manager);
            return manager;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void remove(String bizId) {
        TaskDataManager manager = managers.remove(bizId);
        if (manager != null) {
            manager.close();
        }
    }

    /** Closes every open task database, as at sign-out. */
    public static synchronized void clear() {
        for (TaskDataManager manager : managers.values()) {
            manager.close();
        }
        for (TaskDataManager manager : uploadManagers.values()) {
            manager.close();
        }
        managers.clear();
        uploadManagers.clear();
    }
}
