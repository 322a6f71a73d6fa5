/*
 * Declares the screen, presenter and model roles of the password reset: the presenter sends a
 * verification code to a phone, then sets a new password with it, and reports each outcome to the
 * screen.
 */
package com.garralin.landprotect_cq.contract;

import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.BaseView;
import com.garralin.core.base.IModel;

public interface ForgetPwdContract {
    interface ForgetPwdViewContract extends BaseView {
        void showAfterSendVerifyCode(boolean success, String tip);
        void showLoading(String msg);
        void hideLoading();
        void showAfterModify(boolean success, String tip);
    }

    interface ForgetPwdPresenterContract extends BasePresenter<ForgetPwdViewContract> {
        void getVerifyCode(String phoneNum);
        void forgetPwd(String newPwd, String phoneNum, String verifyCode);
    }

    interface ForgetPwdModelContract extends IModel<ForgetPwdPresenterContract> {

    }
}
