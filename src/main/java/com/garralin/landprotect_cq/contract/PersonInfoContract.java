/*
 * Declares the roles of the personal-info screen and its presenter: the presenter deletes the
 * account or takes a WeChat consent code with an app id and secret, and reports back through the
 * screen's success callbacks.
 */
package com.garralin.landprotect_cq.contract;

import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.BaseView;
import com.garralin.core.base.IModel;

public interface PersonInfoContract {
    interface PersonInfoViewContract extends BaseView {
        void unregisterSuccess();
        void logoutSuccess();
        void bindWxSuccess(String unionid);
    }

    interface PersonInfoPresenterContract extends BasePresenter<PersonInfoViewContract> {
        void unregister();
        void getWxToken(String appId, String appSecret, String code);
    }

    interface PersonInfoModelContract extends IModel<PersonInfoPresenterContract> {

    }
}
