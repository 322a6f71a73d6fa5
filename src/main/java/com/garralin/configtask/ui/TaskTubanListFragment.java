/*
 * Shows one task's tubans, a page at a time, in a list and in a child PlotMapFragment that always
 * receives the same rows. The map button switches which of the two is visible. The presenter
 * delivers the first page through showTbs and more rows through loadMoreTbs. A search condition
 * built from the keyword is kept in searchSql, so later pages and reloads after refreshList keep
 * the same filter. On the map the patrol button starts patrolling, or stops it without blocking,
 * and the label follows PatrolManager's state.
 */
package com.garralin.configtask.ui;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtask.R;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.contract.TaskTubanListSelectContract;
import com.garralin.configtasklib.patrol.PatrolManager;
import com.garralin.configtasklib.databus.RegisterRxBus;
import com.garralin.configtasklib.databus.RxBus;
import com.garralin.configtasklib.presenter.TaskTubanListSelectPresenter;
import com.garralin.configtasklib.ui.PlotMapFragment;
import com.garralin.configtasklib.ui.TaskDetailFragment;
import com.garralin.configtasklib.ui.base.BaseFragment;

import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * A task's tubans, a page at a time, as a list or on the map: each by its first list field and
 * its survey status. The search looks in the task's search fields; a tuban opens its detail, the
 * upload button the task's upload screen. Leaving a detail or an upload ("refreshList") reads the
 * tubans again. On the map sits the patrol's start and stop.
 */
public class TaskTubanListFragment extends BaseFragment<TaskTubanListSelectContract.TaskTubanListSelectPresenterContract,
        TaskTubanListSelectContract.TaskTubanListSelectViewContract> implements TaskTubanListSelectContract.TaskTubanListSelectViewContract {
    private final String bizId;
    /**
     * Changed by the map button; the constructor sets its first value.
     */
    private boolean showMap;
    private EditText searchEt;
    private Button mapBtn, patrolBtn;
    /**
     * The stop call still in progress, if any; null until the first stop. It is disposed when the
     * view is destroyed.
     */
    private Disposable stopping;
    private View moreBtn, recycler, mapLayout;
    private PlotMapFragment mapFragment;
    private TubanListAdapter adapter;
    /**
     * Null means no filter. It is only replaced by search.
     */
    private String searchSql;

    /**
     * This fragment has no no-argument constructor. It relies on MainActivity passing null to
     * super.onCreate, so the framework never has to re-create it.
     */
    public TaskTubanListFragment(String bizId, boolean showMap) {
        this.bizId = bizId;
        this.showMap = showMap;
    }

    @Override
    protected int getLayout() {
        return R.layout.config_tuban_list;
    }

    @Override
    protected TaskTubanListSelectContract.TaskTubanListSelectPresenterContract getPresenter() {
        return new TaskTubanListSelectPresenter();
    }

    @Override
    public TaskTubanListSelectContract.TaskTubanListSelectViewContract getAction() {
        return this;
    }

    @Override
    protected void initView() {
        // Registering lets refreshList receive bus events; onDestroyView unregisters.
        RxBus.getInstance().register(this);
        searchEt = rootView.findViewById(R.id.tuban_list_search);
        mapBtn = rootView.findViewById(R.id.tuban_list_map);
        moreBtn = rootView.findViewById(R.id.tuban_list_more);
        mapLayout = rootView.findViewById(R.id.tuban_list_map_layout);
        patrolBtn = rootView.findViewById(R.id.tuban_list_patrol);
        RecyclerView list = rootView.findViewById(R.id.tuban_list_recycler);
        recycler = list;
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The cast requires the host to be the config MainActivity, whose open shows the detail
        // over this list.
        adapter = new TubanListAdapter((view, tuban, position) ->
                ((MainActivity) getActivity()).open(new TaskDetailFragment(tuban, bizId)), true);
        list.setAdapter(adapter);
        // The map fragment is added even in list mode and is only hidden, so it always holds the
        // tubans the list holds.
        mapFragment = new PlotMapFragment(bizId, null);
        getChildFragmentManager().beginTransaction().add(R.id.tuban_list_map_layout, mapFragment).commit();
    }

    @Override
    protected void bindClick() {
        rootView.findViewById(R.id.tuban_list_search_btn).setOnClickListener(v -> search());
        mapBtn.setOnClickListener(v -> {
            showMap = !showMap;
            showMode();
        });
        // The offset is the number of rows already shown, so the next page follows them. For
        // example, 20 rows shown gives load(20).
        moreBtn.setOnClickListener(v -> load(adapter.getItemCount()));
        patrolBtn.setOnClickListener(v -> patrol());
        rootView.findViewById(R.id.tuban_list_upload).setOnClickListener(v ->
                ((MainActivity) getActivity()).open(new TaskUploadFragment(bizId)));
        try {
            // The list fields must be set before the first load. If this fails, the error is shown
            // and loading still goes on.
            adapter.setListGroups(mPresenter.getListTbGroups(bizId));
        } catch (Exception e) {
            showErrorMsg(e.getLocalizedMessage());
        }
        showMode();
        load(0);
    }

    private void showMode() {
        mapLayout.setVisibility(showMap ? View.VISIBLE : View.GONE);
        patrolBtn.setVisibility(showMap ? View.VISIBLE : View.GONE);
        recycler.setVisibility(showMap ? View.GONE : View.VISIBLE);
        mapBtn.setText(showMap ? R.string.config_list : R.string.config_map);
        // The patrol label is read from PatrolManager each time, not tracked in this fragment.
        patrolBtn.setText(PatrolManager.isPatrolling(getContext()) ? R.string.config_patrol_stop : R.string.config_patrol_start);
    }

    private void patrol() {
        if (!PatrolManager.isPatrolling(getContext())) {
            PatrolManager.startPatrol(getContext());
            // The label is refreshed right after starting. When stopping, it is only refreshed in
            // onStopped, because the stop finishes later.
            showMode();
        } else if (stopping == null || stopping.isDisposed()) {
            stopping = PatrolManager.stopPatrol(getContext(), new PatrolManager.OnStopListener() {
                @Override
                public void onStopped(int uploaded) {
                    showSuccessMsg("巡查结束，已上传" + uploaded + "个轨迹点");
                    showMode();
                }

                @Override
                public void onFail(String msg) {
                    // On failure showMode is not called, so the label still offers to stop.
                    showErrorMsg(msg);
                }
            });
        }
    }

    /**
     * Status codes not listed, such as 1 or 7, get an empty label; 2 and 6 share one label, as do
     * 3 and 5.
     */
    static String statusName(int status) {
        switch (status) {
            case 0:
                return "未调查";
            case 2:
            case 6:
                return "未完成";
            case 3:
            case 5:
                return "未提交";
            case 4:
                return "已提交";
            case 8:
                return "待审批";
            default:
                return "";
        }
    }

    private void search() {
        // A blank keyword gives null, so the search button also clears the filter. The list then
        // reloads from the first row.
        searchSql = searchSql(bizId, searchEt.getText().toString().trim());
        load(0);
    }

    /** The keyword in any search field of the task, as an SQL condition with the keyword quoted. */
    static String searchSql(String bizId, String keyword) {
        StringBuilder sql = new StringBuilder();
        // With no task data manager or no search fields, the result is null and nothing is
        // filtered.
        if (!keyword.isEmpty() && TaskDataManagerFactory.getTaskDataManager(bizId) != null) {
            for (TbTaskGroup group : TaskDataManagerFactory.getTaskDataManager(bizId).getTbTaskGroupsByGroupCode(GroupCode.SEARCH)) {
                // Fields are joined with or inside one pair of brackets. For fields a and b and
                // keyword x, this gives (a like '%x%' or b like '%x%'). sqlEscapeString wraps the
                // pattern in quotes and doubles any quote inside it.
                sql.append(sql.length() == 0 ? "(" : " or ").append(group.f_fieldname)
                        .append(" like ").append(DatabaseUtils.sqlEscapeString("%" + keyword + "%"));
            }
        }
        return sql.length() == 0 ? null : sql.append(")").toString();
    }

    private void load(int start) {
        try {
            // Exceptions thrown while querying are shown to the user instead of ending the screen.
            mPresenter.getTubansByFilter(bizId, null, null, searchSql, false, false, start);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMsg(e.getLocalizedMessage());
        }
    }

    @Override
    public void showTbs(List<TaskTuban> tbs, boolean hasMore) {
        // The page replaces what the list holds.
        adapter.setDatas(tbs);
        moreBtn.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        // The map gets every row the adapter holds, not only the latest page.
        mapFragment.showTubans(adapter.getDatas());
    }

    @Override
    public void loadMoreTbs(List<TaskTuban> tbs, boolean hasMore) {
        // More rows are appended to the list, and the map then redraws with all of them.
        adapter.addDatas(tbs);
        moreBtn.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        mapFragment.showTubans(adapter.getDatas());
    }

    @RegisterRxBus(method = "refreshList")
    private void refreshList(String msg) {
        // Reloads from the first row with the current search, so earlier extra pages are dropped.
        load(0);
    }

    /** Sharing is the tuban select screen's: not done here. */
    @Override
    public void sendShareTuban(String messageId, String shareInfo) {
    }

    @Override
    public void onSendFinish() {
    }

    @Override
    public void onDestroyView() {
        RxBus.getInstance().unRegister(this);
        if (stopping != null) {
            // Disposing the pending stop keeps its listener from touching the destroyed views.
            stopping.dispose();
        }
        super.onDestroyView();
    }
}
