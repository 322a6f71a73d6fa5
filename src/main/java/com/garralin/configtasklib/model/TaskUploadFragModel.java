package com.garralin.configtasklib.model;

import com.garralin.configtasklib.contract.TaskUploadFragContract;

/** The upload screen's model: its presenter does the work, so it only holds it. */
public class TaskUploadFragModel implements TaskUploadFragContract.TaskUploadFragModelContract {
    private final TaskUploadFragContract.TaskUploadFragPresenterContract presenter;

    public TaskUploadFragModel(TaskUploadFragContract.TaskUploadFragPresenterContract presenter) {
        this.presenter = presenter;
    }
}
