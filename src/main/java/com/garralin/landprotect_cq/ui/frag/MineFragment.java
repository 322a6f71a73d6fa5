/*
 * Shows the signed-in user's name, phone and region, and links to the points page and the account
 * settings. It also counts the unread messages and sends the count over RxBus. A count runs when
 * RxBus delivers "refreshMsgNumRxBus" or when the "new.msg" broadcast arrives. The RxBus
 * registration and the receiver are both set up in onCreate and both removed in onDestroy, so they
 * live exactly as long as the fragment instance.
 */
package com.garralin.landprotect_cq.ui.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.message.GwMessageManager;
import com.garralin.configtasklib.config.message.Message;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.ui.MainActivity;
import com.garralin.landprotect_cq.ui.PersonInfoActivity;

/**
 * The mine tab: the user, the way to the points and to the account settings. It counts the
 * unread messages when asked ("refreshMsgNumRxBus") and after each message handled (the
 * broadcast "new.msg"), and hands the count on ("msgNumToMineFragment").
 */
public class MineFragment extends Fragment {
    /**
     * Every broadcast recounts from the database rather than adding one, so a missed or repeated
     * broadcast still leaves the sent count right.
     */
    private final BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMsgNum();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RxBus.getInstance().register(this);
        // This must stay paired with the unregister in onDestroy: unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        getContext().registerReceiver(newMsgReceiver, new IntentFilter("new.msg"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The texts are read from the CommonArgs statics only when the view is built, so a later
        // change to them shows only after the view is rebuilt.
        View rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        ((TextView) rootView.findViewById(R.id.mine_name)).setText(CommonArgs.USERNAME);
        ((TextView) rootView.findViewById(R.id.mine_phone)).setText(CommonArgs.PHONE);
        ((TextView) rootView.findViewById(R.id.mine_region)).setText(CommonArgs.REGIONNAME);
        // The cast means this fragment must be hosted by MainActivity, which switches to the
        // points page.
        rootView.findViewById(R.id.mine_jf).setOnClickListener(v -> ((MainActivity) getActivity()).showJf());
        rootView.findViewById(R.id.mine_settings).setOnClickListener(v ->
                startActivity(new Intent(getContext(), PersonInfoActivity.class)));
        return rootView;
    }

    @RegisterRxBus(method = "refreshMsgNumRxBus")
    private void refreshMsgNum() {
        int num = 0;
        // When the message database is not open yet, nothing is queried and a count of 0 is sent.
        SQLiteDatabase db = GwMessageManager.getInstance().getSqLiteDatabase();
        if (db != null) {
            // The table name comes from BaseDao for the Message class, and the try-with-resources
            // block closes the cursor even if reading it throws.
            try (Cursor cursor = db.rawQuery("select count(*) from " + BaseDao.getTableName(Message.class) + " where isRead = 0", null)) {
                // A count(*) query always returns one row, so moving to the first row succeeds
                // even when no message is unread; the value is then 0.
                cursor.moveToFirst();
                num = cursor.getInt(0);
            }
        }
        // The count is always published, including 0, so listeners can clear a badge.
        RxBus.getInstance().sendDataActoin(num, "msgNumToMineFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().unRegister(this);
        // getContext() is still non-null here because the fragment is detached only after
        // onDestroy.
        getContext().unregisterReceiver(newMsgReceiver);
    }
}
