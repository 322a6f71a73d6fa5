/*
 * Home-screen presenter adding nothing to RxPresenter: getAction returns itself as the presenter
 * contract and getModel returns null, so it runs without a model.
 */
package com.garralin.cloudquery2.presenter;

import com.garralin.cloudquery2.contract.CloudHomeFragContract;
import com.garralin.core.base.RxPresenter;

public class CloudHomeFragPresenter extends RxPresenter<CloudHomeFragContract.CloudHomeViewContract, CloudHomeFragContract.CloudHomeModelContract, CloudHomeFragContract.CloudHomePresenterContract> implements CloudHomeFragContract.CloudHomePresenterContract {

    @Override
    public CloudHomeFragContract.CloudHomePresenterContract getAction() {
        return this;
    }

    @Override
    protected CloudHomeFragContract.CloudHomeModelContract getModel() {
        return null;
    }
}
