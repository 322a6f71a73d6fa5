/*
 * Lets the user walk down a region tree, one request per level. open fetches a region with its
 * lower regions and appends the region to regionList. It then lists the lower regions, or calls
 * choose when there are none or the region's level reaches maxLevel. choose returns the last
 * opened region as "region" and the opened path as "regionList" with RESULT_OK; the OK button does
 * the same once the first answer has arrived.
 */
package com.garralin.landprotect_cq.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garralin.base.CommonArgs;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.RxUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.api.LoginApi;
import com.garralin.landprotect_cq.bean.RegionBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * Walks the regions down from rootRegionCode, no deeper than maxLevel: a tap opens a region's
 * lower regions, and a region with none (or at maxLevel) or the one open is chosen. Returns it as
 * "region" and the way down from the root as "regionList".
 */
public class RegionAcrossSelectActivity extends AppCompatActivity {
    /**
     * The path opened so far, root first; each successful open appends one region, and none are
     * ever removed.
     */
    private final ArrayList<RegionBean> regionList = new ArrayList<>();
    /**
     * The regions now listed, in adapter order, so a tapped position maps to its RegionBean.
     */
    private final List<RegionBean> children = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView tvPath;
    private int maxLevel;
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_select);
        // Defaults to 5 when the caller sets no limit.
        maxLevel = getIntent().getIntExtra("maxLevel", 5);
        tvPath = findViewById(R.id.region_path);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.region_list);
        list.setAdapter(adapter);
        // A tapped region is opened, not chosen; it is chosen only when it has no lower regions,
        // reaches maxLevel, or OK is pressed.
        list.setOnItemClickListener((parent, view, position, id) -> open(children.get(position).getCode()));
        findViewById(R.id.region_ok).setOnClickListener(v -> choose());
        open(getIntent().getStringExtra("rootRegionCode"));
    }

    private void open(String code) {
        // Each open replaces disposable, so onDestroy disposes only the latest request.
        disposable = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class)
                .getRegion(code).compose(RxUtil.transToMain())
                .subscribe(answer -> {
                    JSONObject data = (JSONObject) LoginApi.data(answer);
                    Gson gson = new Gson();
                    RegionBean region = gson.fromJson(data.toString(), RegionBean.class);
                    List<RegionBean> lower = gson.fromJson(data.getJSONArray("children").toString(), new TypeToken<List<RegionBean>>() {}.getType());
                    regionList.add(region);
                    // For example, with maxLevel 3, opening a level-3 region chooses it at once
                    // even if it has lower regions.
                    if (lower.isEmpty() || region.getLevel() >= maxLevel) {
                        choose();
                        return;
                    }
                    children.clear();
                    children.addAll(lower);
                    adapter.clear();
                    List<String> names = new ArrayList<>();
                    for (RegionBean temp : regionList) {
                        names.add(temp.getName());
                    }
                    // The path label joins the opened names with '-', e.g. "A-B-C" after three
                    // opens.
                    tvPath.setText(TextUtils.join("-", names));
                    for (RegionBean temp : lower) {
                        adapter.add(temp.getName());
                    }
                }, throwable -> ToastUtil.showMsg(this, "获取政区失败：" + throwable.getMessage()));
    }

    private void choose() {
        // Before the root's answer arrives there is nothing to return, so OK does nothing.
        if (regionList.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("region", regionList.get(regionList.size() - 1));
        data.putExtra("regionList", regionList);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
