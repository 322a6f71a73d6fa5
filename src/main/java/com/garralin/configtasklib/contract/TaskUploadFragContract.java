/*
 * Declares the upload screen's MVP contract. The view shows a task's complete but unsubmitted
 * tubans, its submitted ones and an upload progress dialog. The presenter loads those lists, the
 * field groups and the task name, and runs the upload. The model only holds the presenter.
 */
package com.garralin.configtasklib.contract;

import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.ui.base.BaseView;
import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.IModel;

import java.util.List;

/** A task's tubans to submit and those submitted, and their upload. */
public interface TaskUploadFragContract {
    interface TaskUploadFragViewContract extends BaseView {
        /** The complete tubans not yet submitted (status 3 or 5). */
        void showUnUploadTubans(String bizName, List<TaskTuban> tubans);

        /** The submitted tubans (status 4). */
        void showUploadedTubans(String bizName, List<TaskTuban> tubans);

        /**
         * Same signature as the dialog methods of TaskDetailViewContract, where this call opens
         * the dialog with the total bytes.
         */
        void setUploadDialogTotalSize(long total);

        /**
         * There, each call adds the bytes sent since the previous call.
         */
        void updateUploadDialogProgress(long size);

        void closeUploadDialog();

        /** An upload went through: read the lists again. */
        void refreshData();
    }

    interface TaskUploadFragPresenterContract extends BasePresenter<TaskUploadFragViewContract> {
        /**
         * The groupCode chooses which groups come back: tab, search or list.
         */
        List<TbTaskGroup> getTbTaskGroupsByGroupCode(String bizId, GroupCode groupCode) throws Exception;

        /**
         * Returns nothing, so the list is expected to reach the view through showUnUploadTubans.
         */
        void getUnUploadTaskTubans(String bizId) throws Exception;

        /**
         * The result is expected to reach the view through showUploadedTubans.
         */
        void getUploadedTaskTubans(String bizId) throws Exception;

        String getBizName(String bizId) throws Exception;

        List<TbTaskGroup> getListTbGroups(String bizId) throws Exception;

        void uploadDatas(String bizId, List<TaskTuban> selectTbs);

        void getOOSinfo();
    }

    interface TaskUploadFragModelContract extends IModel<TaskUploadFragPresenterContract> {
    }
}
