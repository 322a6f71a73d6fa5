package com.garralin.cloudquery2.contract;

import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.BaseView;
import com.garralin.core.base.IModel;
import com.garralin.core.location.LocationRefreshBean;
import com.garralin.core.map.DrawType;
import com.garralin.mobile.core.MapPos;

public interface NewAddCloudFragContract {
    interface NewAddCloudViewContract extends BaseView {
        void sendCloudResult(boolean isSuccess, String errorMsg);

        void showProgressDialog();

        void hideProgressDialog();
    }

    interface NewAddCloudPresenterContract extends BasePresenter<NewAddCloudViewContract> {
        /**
         * Sends the shapes (WGS84 WKT) and their centre as a new cloud query and keeps its services.
         */
        void sendCloudQuery(DrawType drawType, String[] wkts, MapPos center);

        /**
         * The shape sent for the standing point: a small square around the fix.
         */
        String getStandPointWkt(LocationRefreshBean bean);
    }

    interface NewAddCloudModelContract extends IModel<NewAddCloudPresenterContract> {
    }
}
