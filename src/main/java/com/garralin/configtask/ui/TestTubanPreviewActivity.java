/*
 * Builds the read-only detail screen for one tuban of a task stored on the device. The task's data
 * manager is found through openTask. The tuban and its photos come either from JSON extras, when
 * no tbId is given, or from that task's database by tbId. Any failure shows a toast, closes the
 * activity and returns no fragment.
 */
package com.garralin.configtask.ui;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.LowerTaskNoteDao;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.ui.TaskDetailFragment;

import java.io.File;
import java.util.List;

/**
 * A tuban shown read-only (ARouterManager's startConfigTaskTubanPreview and
 * startConfigTaskTubanLocal): of the local task "bizId", the tuban and its photos given as JSON
 * ("tuban", "medias", as a share sends them), or the task's own tuban "tbId" and its photos.
 */
public class TestTubanPreviewActivity extends MainActivity {

    @Override
    protected Fragment home() {
        // bizId picks the local task in both modes; a non-empty tbId picks the database mode.
        String bizId = getIntent().getStringExtra("bizId");
        String tbId = getIntent().getStringExtra("tbId");
        try {
            // The tabs come from the task's database.
            TaskDataManager manager = openTask(bizId);
            // A missing task is raised as an exception so the catch below handles it like every
            // other failure.
            if (manager == null) {
                throw new IllegalStateException("本地没有该任务");
            }
            TaskTuban tuban;
            List<Media> medias;
            // An empty or missing tbId means the tuban and photos are read from the "tuban" and
            // "medias" JSON extras.
            if (TextUtils.isEmpty(tbId)) {
                tuban = JSON.parseObject(getIntent().getStringExtra("tuban"), TaskTuban.class);
                medias = JSON.parseArray(getIntent().getStringExtra("medias"), Media.class);
            } else {
                tuban = manager.getTaskTubanById(tbId);
                Media where = new Media();
                where.f_galleryid = tbId;
                medias = manager.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where);
            }
            // Checked for both sources: an empty JSON extra or an unknown tbId both end here.
            if (tuban == null) {
                throw new IllegalStateException("没有该图斑");
            }
            return new TaskDetailFragment(tuban, bizId, true, medias);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "预览失败：" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return null;
        }
    }

    /**
     * Reuses the task's data manager when one is already open. Otherwise it reopens the shared
     * connection on lowertask.db, replacing whatever that connection had open. It then looks up
     * the task by bizId and opens the manager at the first match's locapath; with no match it
     * returns null.
     */
    private static TaskDataManager openTask(String bizId) throws Exception {
        TaskDataManager manager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (manager != null) {
            return manager;
        }
        BaseDaoFactory.getInstance().init(Common.getConfigTaskDbPath() + File.separator + "lowertask.db");
        LowerTaskNote where = new LowerTaskNote();
        where.bizId = bizId;
        List<LowerTaskNote> tasks = BaseDaoFactory.getInstance().getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class).query(where);
        return tasks.isEmpty() ? null : TaskDataManagerFactory.getTaskDataManager(bizId, tasks.get(0).locapath);
    }
}
