package com.garralin.cloudquery2.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudquery2.R;
import com.garralin.cloudquery2.ui.fragment.CloudHistoryFragment;
import com.garralin.cloudquery2.ui.fragment.NewAddCloudFragment;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;
import com.garralin.core.location.LocationRefreshBean;
import com.garralin.core.mapload.MapHelper;
import com.garralin.core.util.MapUtil;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.ui.MapView;

/**
 * The cloud query screen CloudHomeFragment opens: with "type" 1 the map a query is drawn on
 * (NewAddCloudFragment), with 2 the queries sent.
 */
public class MainActivity extends AppCompatActivity {
    private MapView mMapView;
    private boolean isMapLoad;
    private boolean isMapHelperLoad;
    /**
     * The map goes to the next fix: the first one, and the one each "startLocation" asks for.
     */
    private boolean moveToFix = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_main_layout);
        mMapView = findViewById(R.id.cloud_main_map);
        Fragment fragment;
        if (getIntent().getIntExtra("type", 1) == 2) {
            mMapView.setVisibility(View.GONE);
            fragment = new CloudHistoryFragment();
        } else {
            // The map is loaded before NewAddCloudFragment starts drawing on the map loaded last.
            // A MapHelper set up here is torn down in onDestroy; else only this map goes.
            if (MapHelper.isInit()) {
                Common.mapLoaduuid = MapHelper.loadNewMap(mMapView, false);
            } else {
                MapHelper.init(getApplicationContext(), mMapView);
                Common.mapLoaduuid = null;
                isMapHelperLoad = true;
            }
            isMapLoad = true;
            RxBus.getInstance().register(this);
            fragment = new NewAddCloudFragment();
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.cloud_main_content, fragment).commit();
        }
    }

    public MapView getMapView() {
        return mMapView;
    }

    @RegisterRxBus(method = "startLocation")
    private void startLocation() {
        moveToFix = true;
    }

    @RegisterRxBus(method = "refreshLocation")
    private void refreshLocation(LocationRefreshBean bean) {
        if (moveToFix) {
            moveToFix = false;
            mMapView.setFocusPos(MapUtil.getPosOnMapFrom84(mMapView.getOptions().getBaseProjection(), new MapPos(bean.getLon(), bean.getLat())), 0.5f);
            mMapView.setZoom(17f, 0.5f);
        }
    }

    @Override
    protected void onDestroy() {
        RxBus.getInstance().unRegister(this);
        super.onDestroy();
        if (isMapHelperLoad) {
            MapHelper.onDestroy();
        } else if (isMapLoad) {
            MapHelper.clearCache(Common.mapLoaduuid);
        }
    }
}
