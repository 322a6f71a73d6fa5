package com.garralin.configtasklib.contract;

import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.ui.base.BaseView;
import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.IModel;

import java.util.List;

/** Picking tubans of a task, a page at a time, and sharing them with colleagues. */
public interface TaskTubanListSelectContract {
    interface TaskTubanListSelectViewContract extends BaseView {
        /** The first page; hasMore when a full page came. */
        void showTbs(List<TaskTuban> tbs, boolean hasMore);

        void loadMoreTbs(List<TaskTuban> tbs, boolean hasMore);

        void stateLoading();

        void stateMain();

        /** A tuban is shared: send the colleagues its message id and what to show of it. */
        void sendShareTuban(String messageId, String shareInfo);

        /** Every tuban asked for is shared. */
        void onSendFinish();
    }

    interface TaskTubanListSelectPresenterContract extends BasePresenter<TaskTubanListSelectViewContract> {
        /** The tasks in lowertask.db, patrol tasks (DTXC) first. */
        List<LowerTaskNote> getLowerTaskNodeList();

        List<TbTaskGroup> getListTbGroups(String bizId) throws Exception;

        /** A page of 40 tubans from start; the clauses are SQL put in as given. */
        void getTubansByFilter(String bizId, String regionFilterStr, String filterSql, String searchSql,
                               boolean filterMyTb, boolean orderByT, int start) throws Exception;

        void shareTaskTbs(List<TaskTuban> taskTbs, String bizId, String targetUsers);

        void getOOSinfo();
    }

    interface TaskTubanListSelectModelContract extends IModel<TaskTubanListSelectPresenterContract> {
    }
}
