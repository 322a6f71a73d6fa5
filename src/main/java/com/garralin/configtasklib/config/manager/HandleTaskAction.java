package com.garralin.configtasklib.config.manager;

/** What the task messages do to the tasks held on the device. */
public interface HandleTaskAction {
    boolean addNewTask(String bizId, String path) throws Exception;

    boolean updateTask(String bizId, String path) throws Exception;

    boolean addNewData(String bizId, String path) throws Exception;

    boolean deleteTask(String bizId) throws Exception;

    boolean updateTbState(String bizId, String tbIds, int stateEnum) throws Exception;

    boolean existTaskByBizid(String bizId) throws Exception;
}
