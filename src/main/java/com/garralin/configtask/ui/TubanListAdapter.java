package com.garralin.configtask.ui;

import com.garralin.configtasklib.config.adapter.base.BaseSimpleItemClickListener;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.util.CollectionUtil;

import java.util.List;

/** A task's tubans, each by its first list field (or its id), with its survey status where asked. */
class TubanListAdapter extends TextListAdapter<TaskTuban> {
    private final boolean withStatus;
    private String titleField;

    TubanListAdapter(BaseSimpleItemClickListener<TaskTuban> listener, boolean withStatus) {
        super(listener);
        this.withStatus = withStatus;
    }

    /** The first of the task's list fields names a tuban, as in the task's other lists. */
    void setListGroups(List<TbTaskGroup> listGroups) {
        titleField = CollectionUtil.isNotEmpty(listGroups) ? listGroups.get(0).f_fieldname : null;
    }

    @Override
    CharSequence textOf(TaskTuban tuban) {
        Object title = titleField == null ? null : tuban.getValue(titleField);
        String text = title == null ? tuban.getFid() : String.valueOf(title);
        return withStatus ? text + "\n" + TaskTubanListFragment.statusName(tuban.getStatus()) : text;
    }
}
