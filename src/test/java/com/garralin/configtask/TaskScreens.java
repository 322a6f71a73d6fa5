/*
 * Helpers shared by the config task tests. assign passes a task-assign message through the message
 * manager, opens the lower task database and looks up the task's local path, which it uses to get
 * the task's TaskDataManager. click and find walk the shown view tree by text or by type. click
 * idles the main looper after each tap, so posted work has run before the next step.
 */
package com.garralin.configtask;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.dao.LowerTaskNoteDao;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.config.message.DealMessageManager;
import com.garralin.configtasklib.config.message.Message;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** What the config task tests share: a task assigned by message, and taps on the shown screens. */
public final class TaskScreens {
    /**
     * Only static helpers; never instantiated.
     */
    private TaskScreens() {
    }

    /** Assigns the task to the user as its message does, and opens the task's data. */
    public static TaskDataManager assign(String bizId) throws Exception {
        // init must come before getInstance. nanoTime in the id means no two assignments share a
        // message id.
        DealMessageManager.init(RuntimeEnvironment.getApplication());
        Message assign = new Message();
        assign.id = "assign" + System.nanoTime();
        assign.taskBizId = bizId;
        assign.action = Message.ACTION_TASK_ASSIGN;
        assertTrue(DealMessageManager.getInstance().dealMessage(assign));
        // The assignment records the task in lowertask.db. Its row's locapath opens the task's
        // data manager, and get(0) fails the test if no row was stored.
        BaseDaoFactory.getInstance().init(Common.getConfigTaskDbPath() + File.separator + "lowertask.db");
        LowerTaskNote where = new LowerTaskNote();
        where.bizId = bizId;
        return TaskDataManagerFactory.getTaskDataManager(bizId,
                BaseDaoFactory.getInstance().getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class).query(where).get(0).locapath);
    }

    /**
     * Runs everything already queued on the main looper, without moving the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity screen, String text) {
        click(screen.getWindow().getDecorView(), text);
    }

    /**
     * The assert message is the searched text, so a failure names the label it could not find.
     */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /** The shown view with this text. */
    public static View find(View root, String text) {
        // Hidden subtrees are skipped, so text on an unselected tab or a closed panel is not
        // found.
        if (!root.isShown()) {
            return null;
        }
        // The whole text must match exactly, including any line break between a name and its
        // status.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Depth-first in child order; the first match is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Unlike the text search, this one ignores visibility and can return a hidden view.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
