package com.garralin.configtask.ui;

import androidx.fragment.app.Fragment;

/**
 * The tuban picker that shares with the users "targetUserIds" (ARouterManager's
 * startConfigTaskTubanSelectList). Its result holds the shares' message ids and what to show of
 * each, in the same order.
 */
public class TestTubanListSelectActivity extends MainActivity {
    public static final String EXTRA_MESSAGE_IDS = "messageIds";
    public static final String EXTRA_SHARE_INFOS = "shareInfos";

    @Override
    protected Fragment home() {
        return new TaskTubanSelectFragment(getIntent().getStringExtra("targetUserIds"));
    }
}
