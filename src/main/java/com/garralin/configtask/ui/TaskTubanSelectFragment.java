/*
 * Lists the tubans of one chosen task, filtered and paged, in tick mode so the user can pick
 * several to share with targetUsers. The flow runs one way: a task choice runs openTask, and each
 * filter, checkbox or search change calls load(0). The presenter answers through showTbs or
 * loadMoreTbs. The share button hands the ticked tubans to the presenter. Each sendShareTuban
 * callback adds to messageIds and shareInfos and sets the activity result again, and onSendFinish
 * closes the activity.
 */
package com.garralin.configtask.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtask.R;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.contract.TaskTubanListSelectContract;
import com.garralin.configtasklib.presenter.TaskTubanListSelectPresenter;
import com.garralin.configtasklib.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks tubans of one of the user's tasks, by status, keyword, "mine only" and creation order, a
 * page at a time, and shares the ticked ones with the target users: each share's message is
 * handed on as the activity's result, which closes once all went through.
 */
public class TaskTubanSelectFragment extends BaseFragment<TaskTubanListSelectContract.TaskTubanListSelectPresenterContract,
        TaskTubanListSelectContract.TaskTubanListSelectViewContract> implements TaskTubanListSelectContract.TaskTubanListSelectViewContract {
    /** The status filter: each choice's label and its condition on the status (none for all). */
    private static final String[][] FILTERS = {{"全部", null}, {"未调查", " = 0"}, {"未完成", " in (2, 6)"},
            {"未提交", " in (3, 5)"}, {"已提交", " = 4"}, {"待审批", " = 8"}};
    /**
     * Handed unchanged to shareTaskTbs as the users to share with.
     */
    private final String targetUsers;
    /**
     * Comes from the presenter and may be null; a spinner position indexes it, since the names
     * were added in this list's order.
     */
    private List<LowerTaskNote> tasks;
    /**
     * bizId stays null until a task is opened, and load does nothing until then. searchSql is
     * rebuilt for the open task on each search and each openTask.
     */
    private String bizId, searchSql;
    private Spinner taskSp, filterSp;
    private CheckBox mineCb, orderCb;
    private EditText searchEt;
    private View moreBtn;
    private TubanListAdapter adapter;
    /**
     * These two lists grow together, one entry per completed share, so index i of each belongs to
     * the same share.
     */
    private final ArrayList<String> messageIds = new ArrayList<>();
    private final ArrayList<String> shareInfos = new ArrayList<>();

    public TaskTubanSelectFragment(String targetUsers) {
        this.targetUsers = targetUsers;
    }

    @Override
    protected int getLayout() {
        return R.layout.config_tuban_select;
    }

    @Override
    protected TaskTubanListSelectContract.TaskTubanListSelectPresenterContract getPresenter() {
        return new TaskTubanListSelectPresenter();
    }

    @Override
    public TaskTubanListSelectContract.TaskTubanListSelectViewContract getAction() {
        return this;
    }

    /**
     * The tuban adapter gets a null listener, which puts TextListAdapter in tick mode; it is also
     * built with status text under each title.
     */
    @Override
    protected void initView() {
        taskSp = rootView.findViewById(R.id.select_task);
        filterSp = rootView.findViewById(R.id.select_filter);
        mineCb = rootView.findViewById(R.id.select_mine);
        orderCb = rootView.findViewById(R.id.select_order);
        searchEt = rootView.findViewById(R.id.tuban_list_search);
        moreBtn = rootView.findViewById(R.id.tuban_list_more);
        RecyclerView list = rootView.findViewById(R.id.tuban_list_recycler);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TubanListAdapter(null, true);
        list.setAdapter(adapter);
        tasks = mPresenter.getLowerTaskNodeList();
        List<String> names = new ArrayList<>();
        // A null task list gives an empty spinner, so no selection ever opens a task.
        for (LowerTaskNote task : tasks == null ? new ArrayList<LowerTaskNote>() : tasks) {
            names.add(task.taskName);
        }
        taskSp.setAdapter(spinnerAdapter(names));
        List<String> filters = new ArrayList<>();
        for (String[] filter : FILTERS) {
            filters.add(filter[0]);
        }
        // The filter names keep FILTERS' order, so a spinner position is also the row index in
        // FILTERS that load reads.
        filterSp.setAdapter(spinnerAdapter(filters));
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> items) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return spinnerAdapter;
    }

    @Override
    protected void bindClick() {
        taskSp.setOnItemSelectedListener(new Selected() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The task names were built in the order of tasks, so position picks that task's
                // bizId.
                openTask(tasks.get(position).bizId);
            }
        });
        filterSp.setOnItemSelectedListener(new Selected() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any filter change starts again from the first row, which replaces the list and
                // drops the ticks.
                load(0);
            }
        });
        mineCb.setOnCheckedChangeListener((button, checked) -> load(0));
        orderCb.setOnCheckedChangeListener((button, checked) -> load(0));
        rootView.findViewById(R.id.tuban_list_search_btn).setOnClickListener(v -> {
            // The search text is read only when this button is pressed; typing alone changes
            // nothing until then.
            searchSql = TaskTubanListFragment.searchSql(bizId, searchEt.getText().toString().trim());
            load(0);
        });
        // The next page starts where the shown rows end, e.g. 20 rows shown asks from offset 20.
        moreBtn.setOnClickListener(v -> load(adapter.getItemCount()));
        rootView.findViewById(R.id.select_share).setOnClickListener(v -> {
            List<TaskTuban> selected = adapter.getChecked();
            // Nothing ticked means nothing is sent to the presenter; an error message is shown
            // instead.
            if (selected.isEmpty()) {
                showErrorMsg("请选择要分享的图斑");
                return;
            }
            mPresenter.shareTaskTbs(selected, bizId, targetUsers);
        });
        mPresenter.getOOSinfo();
    }

    /**
     * Implements onNothingSelected as a no-op, so each spinner listener only has to supply
     * onItemSelected.
     */
    private abstract static class Selected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Titles are cleared first, so if reading the list groups throws, tubans show by id instead of
     * by the previous task's title field.
     */
    private void openTask(String bizId) {
        this.bizId = bizId;
        adapter.setListGroups(null);
        try {
            adapter.setListGroups(mPresenter.getListTbGroups(bizId));
        } catch (Exception e) {
            showErrorMsg(e.getLocalizedMessage());
        }
        // The filter is rebuilt with the new bizId and the text currently in the box, so a search
        // typed for one task carries over to the next.
        searchSql = TaskTubanListFragment.searchSql(bizId, searchEt.getText().toString().trim());
        load(0);
    }

    private void load(int start) {
        if (bizId == null) {
            return;
        }
        // The second column is a condition appended to BaseField.fstatus, e.g. position 2 gives
        // BaseField.fstatus + " in (2, 6)", while position 0 gives null and so no status
        // condition.
        String status = FILTERS[filterSp.getSelectedItemPosition()][1];
        try {
            mPresenter.getTubansByFilter(bizId, null, status == null ? null : BaseField.fstatus + status, searchSql,
                    mineCb.isChecked(), orderCb.isChecked(), start);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMsg(e.getLocalizedMessage());
        }
    }

    @Override
    public void showTbs(List<TaskTuban> tbs, boolean hasMore) {
        // setDatas also clears all ticks, so changing a filter, the search or the task loses the
        // current selection.
        adapter.setDatas(tbs);
        moreBtn.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadMoreTbs(List<TaskTuban> tbs, boolean hasMore) {
        // Appending keeps existing ticks, so the user can tick across several pages.
        adapter.addDatas(tbs);
        moreBtn.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    @Override
    public void sendShareTuban(String messageId, String shareInfo) {
        messageIds.add(messageId);
        shareInfos.add(shareInfo);
        // The result is set again after every share with the full lists so far, so whenever the
        // activity ends it reports every share completed up to then.
        getActivity().setResult(Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(TestTubanListSelectActivity.EXTRA_MESSAGE_IDS, messageIds)
                .putStringArrayListExtra(TestTubanListSelectActivity.EXTRA_SHARE_INFOS, shareInfos));
    }

    @Override
    public void onSendFinish() {
        // The result set by the last sendShareTuban is what the calling screen receives.
        getActivity().finish();
    }
}
