/*
 * Declares the view, presenter and model interfaces for a registration screen. The presenter side
 * sends a verification code, submits a registration with region and organisation codes, and looks
 * up organisations by region code. The view side receives success flags with tip text, loading
 * state changes and a list of DeptBean entries.
 */
package com.garralin.landprotect_cq.contract;

import com.garralin.core.base.BasePresenter;
import com.garralin.core.base.BaseView;
import com.garralin.core.base.IModel;
import com.garralin.landprotect_cq.bean.DeptBean;

import java.util.List;

public interface RegistContract {
    interface RegistViewContract extends BaseView {
        /**
         * The tip text goes with the success flag, so one method covers both outcomes.
         */
        void showAfterSendVerifyCode(boolean success, String tip);
        void showAfterRegist(boolean success, String tip);
        void showLoading(String msg);
        void hideLoading();
        void showDeptPop(List<DeptBean> depts);
    }

    interface RegistPresenterContract extends BasePresenter<RegistViewContract> {
        void getVerifyCode(String phoneNum);
        void regist(String username, String pwd, String phoneNum, String verifyCode, String regionCode, String regionName, String orgCode);
        void getOrganizationByRegionCode(String regionCode);
    }

    /**
     * No model methods are declared beyond IModel.
     */
    interface RegistModelContract extends IModel<RegistPresenterContract> {

    }
}
