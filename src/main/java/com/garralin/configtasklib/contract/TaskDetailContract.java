package com.garralin.configtasklib.contract;

import com.garralin.configtasklib.config.bean.TabTaskInfo;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.ui.base.BaseView;
import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.IModel;

import java.util.List;

/** A tuban's detail: its tabs, saving, resetting its status and uploading it. */
public interface TaskDetailContract {
    interface TaskDetailViewContract extends BaseView {
        void setTabs(List<TabTaskInfo> infos);

        /** Opens the upload dialog at 0 of total bytes. */
        void setUploadDialogTotalSize(long total);

        /** Adds the bytes sent since the last call. */
        void updateUploadDialogProgress(long size);

        void closeUploadDialog();

        /** The tuban went up and is marked uploaded (4). */
        void afterUpload();
    }

    interface TaskDetailPresenterContract extends BasePresenter<TaskDetailViewContract> {
        void getTabs(String batchId);

        boolean save(String batchId, TaskTuban taskTuban);

        TaskTuban getTubanById(String batchId, String fid);

        List<TbTaskGroup> getTabTbGroups(String bizId);

        void resetStatus(String batchId, TaskTuban tuban);

        void uploadDatas(String bizId, List<TaskTuban> selectTbs);

        /** Fills OOSConfig from the server while it is not valid. */
        void getOOSinfo();
    }

    interface TaskDetailModelContract extends IModel<TaskDetailPresenterContract> {
    }
}
