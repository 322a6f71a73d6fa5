/*
 * Shows one task's tubans in two lists: those not yet submitted, ticked to submit, and those
 * already submitted. Both lists are filled by load, which asks the presenter for each set; the
 * presenter calls showUnUploadTubans and showUploadedTubans back, and each also sets the task
 * name. During a submit the presenter drives the progress dialog through setUploadDialogTotalSize,
 * then updateUploadDialogProgress increments, then closeUploadDialog. refreshData reloads both
 * lists and signals other lists.
 */
package com.garralin.configtask.ui;

import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtask.R;
import com.garralin.configtasklib.config.adapter.base.BaseSimpleItemClickListener;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.contract.TaskUploadFragContract;
import com.garralin.configtasklib.databus.RxBus;
import com.garralin.configtasklib.presenter.TaskUploadFragPresenter;
import com.garralin.configtasklib.ui.base.BaseFragment;
import com.garralin.configtasklib.widget.UploadDialog;

import java.util.List;

/**
 * A task's upload screen: its complete tubans not yet submitted, to tick and submit, and those
 * submitted, under the task's name.
 */
public class TaskUploadFragment extends BaseFragment<TaskUploadFragContract.TaskUploadFragPresenterContract,
        TaskUploadFragContract.TaskUploadFragViewContract> implements TaskUploadFragContract.TaskUploadFragViewContract {
    private final String bizId;
    private TextView nameTv;
    /**
     * Neither adapter shows status text, and both are given the same list groups for their titles.
     */
    private TubanListAdapter unUploadAdapter, uploadedAdapter;
    private UploadDialog uploadDialog;
    /**
     * totalSize is set once per submit; uploadSize is the running sum of the increments reported
     * since then.
     */
    private long totalSize;
    private long uploadSize;

    public TaskUploadFragment(String bizId) {
        this.bizId = bizId;
    }

    @Override
    protected int getLayout() {
        return R.layout.config_task_upload;
    }

    @Override
    protected TaskUploadFragContract.TaskUploadFragPresenterContract getPresenter() {
        return new TaskUploadFragPresenter();
    }

    @Override
    public TaskUploadFragContract.TaskUploadFragViewContract getAction() {
        return this;
    }

    @Override
    protected void initView() {
        nameTv = rootView.findViewById(R.id.upload_biz_name);
        // Only the tubans not submitted are ticked; a tap on a submitted one does nothing.
        unUploadAdapter = list(R.id.upload_un_recycler, null);
        // A non-null listener is what turns ticking off in TextListAdapter, so this list shows no
        // box marks.
        uploadedAdapter = list(R.id.upload_done_recycler, (view, tuban, position) -> {
        });
    }

    /** The tubans by their first list field. */
    private TubanListAdapter list(int id, BaseSimpleItemClickListener<TaskTuban> listener) {
        RecyclerView recycler = rootView.findViewById(id);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The same helper builds both lists; only the listener decides whether rows can be ticked.
        TubanListAdapter adapter = new TubanListAdapter(listener, false);
        recycler.setAdapter(adapter);
        return adapter;
    }

    @Override
    protected void bindClick() {
        rootView.findViewById(R.id.upload_btn).setOnClickListener(v -> {
            List<TaskTuban> selected = unUploadAdapter.getChecked();
            // With nothing ticked, no submit starts and an error message is shown.
            if (selected.isEmpty()) {
                showErrorMsg("请选择要提交的图斑");
                return;
            }
            mPresenter.uploadDatas(bizId, selected);
        });
        try {
            // If reading the list groups throws, both lists keep a null title field and show each
            // tuban by its id.
            List<TbTaskGroup> listGroups = mPresenter.getListTbGroups(bizId);
            unUploadAdapter.setListGroups(listGroups);
            uploadedAdapter.setListGroups(listGroups);
        } catch (Exception e) {
            showErrorMsg(e.getLocalizedMessage());
        }
        mPresenter.getOOSinfo();
        // Runs last, once the click handler and the title field are in place.
        load();
    }

    /**
     * One try covers both queries, so if the first throws, the second never runs.
     */
    private void load() {
        try {
            mPresenter.getUnUploadTaskTubans(bizId);
            mPresenter.getUploadedTaskTubans(bizId);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMsg(e.getLocalizedMessage());
        }
    }

    @Override
    public void showUnUploadTubans(String bizName, List<TaskTuban> tubans) {
        // Both callbacks set the name, so it shows whichever list arrives first.
        nameTv.setText(bizName);
        unUploadAdapter.setDatas(tubans);
    }

    @Override
    public void showUploadedTubans(String bizName, List<TaskTuban> tubans) {
        nameTv.setText(bizName);
        uploadedAdapter.setDatas(tubans);
    }

    /**
     * Starts a fresh progress count for a new submit. The dialog is built once, with cancel and
     * outside touch turned off so it cannot be dismissed by hand, and is reused by later submits.
     */
    @Override
    public void setUploadDialogTotalSize(long total) {
        totalSize = total;
        uploadSize = 0;
        if (uploadDialog == null) {
            uploadDialog = new UploadDialog(getActivity());
            uploadDialog.setCancelable(false);
            uploadDialog.isShowSize(true);
            uploadDialog.setCanceledOnTouchOutside(false);
        }
        uploadDialog.show();
        uploadDialog.updateProgress((int) uploadSize, (int) totalSize);
    }

    @Override
    public void updateUploadDialogProgress(long size) {
        // size is an increment, not a total, e.g. total 1000 with increments 300 and 300 shows 600
        // of 1000.
        uploadSize += size;
        // An increment that arrives before any dialog exists is still counted but not shown.
        if (uploadDialog != null) {
            uploadDialog.updateProgress((int) uploadSize, (int) totalSize);
        }
    }

    @Override
    public void closeUploadDialog() {
        if (uploadDialog != null) {
            // The dialog is only dismissed, not dropped, so the next submit reuses it.
            uploadDialog.dismiss();
        }
    }

    /** Reads both lists again; the task's tuban list underneath does too ("refreshList"). */
    @Override
    public void refreshData() {
        load();
        // The message goes out on the shared bus with the action "refreshList".
        RxBus.getInstance().sendDataActoin("提交 刷新", "refreshList");
    }
}
