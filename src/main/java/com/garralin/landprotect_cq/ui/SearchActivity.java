/*
 * Searches the tuban tables of each lower task listed by TaskTubanListSelectPresenter for a key.
 * If a task's name contains the key, all of its tubans are listed. Otherwise only tubans whose
 * search field matches LIKE %key% are listed, using fid when no SEARCH group exists. Each hit adds
 * a display line and a bizId/fid pair at the same index, and tapping a line opens that tuban
 * through ARouterManager.
 */
package com.garralin.landprotect_cq.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.presenter.TaskTubanListSelectPresenter;
import com.garralin.core.navigation.ARouterManager;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the tasks and tubans the user holds here: a tuban matches by its search field, or by
 * its task's name. A result opens the tuban.
 */
public class SearchActivity extends AppCompatActivity {
    /**
     * lines and results grow together, so list position i maps to results.get(i).
     */
    private final List<String> lines = new ArrayList<>();
    private final List<String[]> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        EditText etKey = findViewById(R.id.search_key);
        ListView listView = findViewById(R.id.search_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String[] result = results.get(position);
            // result[0] is the task's bizId and result[1] the tuban's fid.
            startActivity(ARouterManager.getInstance().startConfigTaskTubanLocal(result[0], result[1]));
        });
        findViewById(R.id.search_btn).setOnClickListener(v -> search(etKey.getText().toString().trim()));
        findViewById(R.id.search_back).setOnClickListener(v -> finish());
    }

    private void search(String key) {
        lines.clear();
        results.clear();
        // An empty key or an empty config task database path skips the search; the list is still
        // cleared and the no-result toast shown.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            List<LowerTaskNote> tasks = new TaskTubanListSelectPresenter().getLowerTaskNodeList();
            for (LowerTaskNote task : tasks == null ? new ArrayList<LowerTaskNote>() : tasks) {
                // A task that throws is logged and skipped, so the remaining tasks are still
                // searched.
                try {
                    searchTask(task, key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (lines.isEmpty()) {
            ToastUtil.showMsg(this, "未搜索到相关图斑");
        }
    }

    private void searchTask(LowerTaskNote task, String key) throws Exception {
        TaskDataManager manager = TaskDataManagerFactory.getTaskDataManager(task.bizId, task.locapath);
        List<TbTaskGroup> search = manager.getTbTaskGroupsByGroupCode(GroupCode.SEARCH);
        // The first SEARCH group's field is both matched and shown; with no such group, fid is
        // used.
        String field = search.isEmpty() ? BaseField.fid : search.get(0).f_fieldname;
        List<TaskFields> fields = manager.getDaoFactory().getBaseDao(BaseDao.class, TaskFields.class).queryAll();
        List<TaskTuban> tubans = new ArrayList<>();
        // When the task name matches, the selection and its arguments are null, so every tuban of
        // that task is returned.
        boolean taskMatches = task.taskName != null && task.taskName.contains(key);
        // For example, key "12" gives the selection "<field> like ?" with the argument "%12%",
        // which matches a value such as "A123"; rows come ordered by fid.
        manager.getDaoFactory().query(tubans, task.tableName, fields, taskMatches ? null : field + " like ?",
                taskMatches ? null : new String[]{"%" + key + "%"}, null, null, BaseField.fid, null);
        for (TaskTuban tuban : tubans) {
            // Each line shows the matched field's value with the task name beneath it.
            lines.add(tuban.getValue(field) + "\n" + task.taskName);
            results.add(new String[]{task.bizId, tuban.getFid()});
        }
    }
}
