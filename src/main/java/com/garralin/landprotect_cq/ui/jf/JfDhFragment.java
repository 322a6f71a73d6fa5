/*
 * Lists the exchangeable goods with their cost in points. A tap asks the server to exchange that
 * item. The server answers with the new points total, which is sent as a broadcast. Failures are
 * shown as a toast with the error message.
 */
package com.garralin.landprotect_cq.ui.jf;

import android.content.Intent;

import com.garralin.core.util.RxUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.api.LoginApi;
import com.garralin.landprotect_cq.bean.BroadcastFilter;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import io.reactivex.Observable;

/**
 * The points exchange: the goods and their cost; a tap exchanges one, and the new total is
 * broadcast (BroadcastFilter.JF_CHANGE) for the main screen to show.
 */
public class JfDhFragment extends JfListFragment {
    @Override
    protected String getTitle() {
        return "积分兑换";
    }

    @Override
    protected Observable<JsonObject> getItems(LoginApi api) {
        return api.getGoods();
    }

    @Override
    protected String getLine(JSONObject item) throws Exception {
        return item.getString("name") + "  " + item.getInt("cost") + "积分";
    }

    @Override
    protected void onItemClick(JSONObject item) {
        // optString yields "" when the item has no id, and that request still goes out. The
        // subscription joins the shared composite, so leaving the view cancels it.
        disposables.add(api().exchange(item.optString("id")).compose(RxUtil.transToMain()).subscribe(answer -> {
            // The answer's data is expected to be a number, namely the points total after the
            // exchange.
            int jf = ((Number) LoginApi.data(answer)).intValue();
            ToastUtil.showMsg(getContext(), "兑换成功");
            Intent intent = new Intent(BroadcastFilter.JF_CHANGE);
            intent.putExtra("jf", jf);
            // The new total travels in the "jf" extra, for example an intent carrying jf = 120.
            getContext().sendBroadcast(intent);
        }, throwable -> ToastUtil.showMsg(getContext(), "兑换失败：" + throwable.getMessage())));
    }
}
