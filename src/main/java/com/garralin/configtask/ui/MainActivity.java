package com.garralin.configtask.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garralin.configtask.ConfigCommon;
import com.garralin.configtask.R;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.presenter.TaskTubanListSelectPresenter;
import com.garralin.configtasklib.ui.base.IOnBackPressd;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.core.databus.RxBus;

import java.util.List;

/**
 * The config task screen, opened with the "show_view" extra: SHOW_TASK shows the user's tasks, or,
 * given a "bizId", that task's tubans; SHOW_MAP shows the tubans of that task, or of the first
 * task, on the map. A tuban opens over them (open); back goes first to the screen on top when it
 * is an IOnBackPressd. As it opens it tells the main screen ("isShowConfig", on core's RxBus, where
 * the main screen listens) to go back to its last tab when it shows again.
 */
public class MainActivity extends AppCompatActivity {
    public static final String EXTRA_BIZ_ID = "bizId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made again (rotation, process restore), the screen starts anew from its intent: its
        // fragments, made with their tuban or task, are not restored by the framework.
        super.onCreate(null);
        setContentView(R.layout.config_main);
        RxBus.getInstance().sendDataActoin("isShowConfig");
        Fragment home = home();
        if (home != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame, home).commit();
        }
    }

    protected Fragment home() {
        int showView = getIntent().getIntExtra(ConfigCommon.EXTRA_SHOW_VIEW, ConfigCommon.SHOW_TASK);
        String bizId = getIntent().getStringExtra(EXTRA_BIZ_ID);
        if (showView == ConfigCommon.SHOW_MAP && bizId == null) {
            // Patrol tasks (DTXC) come first.
            List<LowerTaskNote> tasks = new TaskTubanListSelectPresenter().getLowerTaskNodeList();
            if (CollectionUtil.isNotEmpty(tasks)) {
                bizId = tasks.get(0).bizId;
            }
        }
        if (bizId == null) {
            return new TaskListFragment();
        }
        return new TaskTubanListFragment(bizId, showView == ConfigCommon.SHOW_MAP);
    }

    /** Shows the fragment over the one shown; back takes it away again. */
    public void open(Fragment fragment) {
        Fragment top = top();
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment);
        if (top != null) {
            transaction.hide(top);
        }
        transaction.addToBackStack(null).commit();
    }

    /** The fragment shown last (fragments without a view, such as image loaders', don't count). */
    private Fragment top() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) {
                return fragments.get(i);
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        Fragment top = top();
        if (top instanceof IOnBackPressd && !((IOnBackPressd) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
