package com.garralin.configtasklib.util;

import android.text.TextUtils;

import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.config.manager.TaskDataManager;

import java.util.List;

/** A tuban's survey status from what is filled in. */
public class TaskTbStatuGenerater {
    /**
     * 3 (complete) when every required field of the tab groups is filled and the tuban has a
     * photo, else 2 (incomplete); -1, no change, without tab groups to judge by.
     */
    public static int generateStatu(String bizId, TaskTuban tuban, List<TbTaskGroup> tabGroups) {
        if (CollectionUtil.isEmpty(tabGroups)) {
            return -1;
        }
        for (TbTaskGroup group : tabGroups) {
            Object value = tuban.getValue(group.f_fieldname);
            if (group.f_required != null && group.f_required == 1 && (value == null || TextUtils.isEmpty(String.valueOf(value).trim()))) {
                return 2;
            }
        }
        TaskDataManager manager = TaskDataManagerFactory.getTaskDataManager(bizId);
        Media where = new Media();
        where.f_galleryid = tuban.getFid();
        if (manager == null || CollectionUtil.isEmpty(manager.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where))) {
            return 2;
        }
        return 3;
    }
}
