/*
 * Groups the cloud home screen's empty view, presenter and model contracts on core's MVP bases,
 * the presenter typed on the view and the model on the presenter.
 */
package com.garralin.cloudquery2.contract;

import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.BaseView;
import com.garralin.core.base.IModel;

public interface CloudHomeFragContract {
    interface CloudHomeViewContract extends BaseView {
    }

    interface CloudHomePresenterContract extends BasePresenter<CloudHomeViewContract> {
    }

    interface CloudHomeModelContract extends IModel<CloudHomePresenterContract> {
    }
}
