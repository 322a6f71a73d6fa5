package com.garralin.configtask.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtask.ConfigCommon;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.presenter.TaskTubanListSelectPresenter;

/**
 * The user's survey tasks (lowertask.db), patrol tasks first; a task opens the config task screen
 * on its tubans. The manifest's CONFIG_TASK_HOME names it, for the app's main screen to show.
 */
public class TaskListFragment extends Fragment {
    private TextListAdapter<LowerTaskNote> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recycler = new RecyclerView(requireContext());
        recycler.setBackgroundColor(0xffffffff);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TextListAdapter<LowerTaskNote>((view, task, position) -> {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra(ConfigCommon.EXTRA_SHOW_VIEW, ConfigCommon.SHOW_TASK);
            intent.putExtra(MainActivity.EXTRA_BIZ_ID, task.bizId);
            startActivity(intent);
        }) {
            @Override
            CharSequence textOf(LowerTaskNote task) {
                return task.taskName;
            }
        };
        recycler.setAdapter(adapter);
        return recycler;
    }

    /** Tasks sent since show on return. */
    @Override
    public void onResume() {
        super.onResume();
        adapter.setDatas(new TaskTubanListSelectPresenter().getLowerTaskNodeList());
    }
}
