/*
 * Lists the server's rules for earning points, one rule name with its points per line.
 */
package com.garralin.landprotect_cq.ui.jf;

import com.garralin.landprotect_cq.api.LoginApi;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import io.reactivex.Observable;

/**
 * How points are earned: the server's rules.
 */
public class JfEarnFragment extends JfListFragment {
    @Override
    protected String getTitle() {
        return "如何赚积分";
    }

    @Override
    protected Observable<JsonObject> getItems(LoginApi api) {
        return api.getJfRules();
    }

    @Override
    protected String getLine(JSONObject item) throws Exception {
        // A rule worth 10 points shows as its name followed by "  +10".
        return item.getString("name") + "  +" + item.getInt("points");
    }
}
