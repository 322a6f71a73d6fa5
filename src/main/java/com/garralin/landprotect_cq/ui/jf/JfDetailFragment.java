/*
 * Lists every points gain and spending, one line per entry, with the sign of the change shown.
 */
package com.garralin.landprotect_cq.ui.jf;

import com.garralin.landprotect_cq.api.LoginApi;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import io.reactivex.Observable;

/**
 * The points detail: each gain and spending, newest first.
 */
public class JfDetailFragment extends JfListFragment {
    @Override
    protected String getTitle() {
        return "积分明细";
    }

    @Override
    protected Observable<JsonObject> getItems(LoginApi api) {
        return api.getJfDetail();
    }

    @Override
    protected String getLine(JSONObject item) throws Exception {
        int points = item.getInt("points");
        // A positive number gets an explicit "+": 5 becomes "+5", -3 stays "-3" and 0 shows as
        // "0".
        return item.getString("reason") + "  " + (points > 0 ? "+" : "") + points + "\n" + item.getString("time");
    }
}
