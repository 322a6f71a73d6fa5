/*
 * Sends a cloud query drawn on the map and records each service the server returns as a local row,
 * showing progress and reporting the outcome through the view. It needs a LocalCloudDao from
 * BaseDaoFactory and, when none is available, tells the view to log in first. It also turns a
 * location fix into a small WKT square for the standing-point query.
 */
package com.garralin.cloudquery2.presenter;

import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.callback.OnAddCloudQueryCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.cloudquery2.contract.NewAddCloudFragContract;
import com.garralin.core.base.RxPresenter;
import com.garralin.core.location.LocationRefreshBean;
import com.garralin.core.map.DrawType;
import com.garralin.mobile.core.MapPos;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.Arrays;
import java.util.List;

public class NewAddCloudPresenter extends RxPresenter<NewAddCloudFragContract.NewAddCloudViewContract, NewAddCloudFragContract.NewAddCloudModelContract, NewAddCloudFragContract.NewAddCloudPresenterContract> implements NewAddCloudFragContract.NewAddCloudPresenterContract {
    /**
     * Half the side of the standing point's square, in metres.
     */
    private static final double STAND_POINT_HALF_SIDE = 10;

    /**
     * Each service of the query is kept as one row of the request, all under one new name, to be
     * fetched once analysed.
     */
    @Override
    public void sendCloudQuery(DrawType drawType, String[] wkts, final MapPos center) {
        final LocalCloudDao dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        // Without a DAO the call ends here, before the progress dialog is shown, with a message
        // asking the user to log in.
        if (dao == null) {
            getView().sendCloudResult(false, "请先登录");
            return;
        }
        getView().showProgressDialog();
        final CloudQueryBean query = new CloudQueryBean();
        // Arrays.asList wraps the array without copying, so later changes to wkts would show in
        // the query.
        query.wkts = Arrays.asList(wkts);
        query.x = center.getX();
        query.y = center.getY();
        CloudManager.getInstance().getClient().addNewCloudQuery(query, new OnAddCloudQueryCallback() {
            @Override
            public void onSuccess(String requestId, List<CloudQueryBean> clouds) {
                // One new name is taken per query and shared by every returned service row.
                String bhOrName = dao.getNewBhOrName();
                for (CloudQueryBean cloud : clouds) {
                    dao.insert(cloud.toLocalCloud(bhOrName, LocalCloud.CLOUD));
                }
                // The view may have detached while the request ran, so it is checked before
                // reporting; rows are inserted either way.
                if (getView() != null) {
                    getView().sendCloudResult(true, null);
                }
            }

            @Override
            public void onFail(String msg) {
                if (getView() != null) {
                    getView().sendCloudResult(false, msg);
                }
            }
        });
    }

    @Override
    public String getStandPointWkt(LocationRefreshBean bean) {
        // Metres become degrees at about 110574 m per degree of latitude and 111320 m per degree
        // of longitude at the equator, shrinking with the cosine of latitude; at latitude 60, 10 m
        // gives dLat ≈ 0.0000904 and dLon ≈ 10 / 55660 ≈ 0.0001797.
        double dLat = STAND_POINT_HALF_SIDE / 110574;
        double dLon = STAND_POINT_HALF_SIDE / (111320 * Math.cos(Math.toRadians(bean.getLat())));
        // Envelope takes minX, maxX, minY, maxY, so longitude is x; toGeometry turns the box into
        // a polygon whose WKT is returned.
        return new GeometryFactory().toGeometry(new Envelope(bean.getLon() - dLon, bean.getLon() + dLon,
                bean.getLat() - dLat, bean.getLat() + dLat)).toText();
    }

    @Override
    public NewAddCloudFragContract.NewAddCloudPresenterContract getAction() {
        return this;
    }

    @Override
    protected NewAddCloudFragContract.NewAddCloudModelContract getModel() {
        // No model: the presenter works only through CloudManager and the DAO.
        return null;
    }
}
