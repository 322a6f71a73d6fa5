/*
 * Runs the register screen's server calls and hands each outcome to the view. They send a
 * verification code to a phone, create the account with the password replaced by its MD5 digest,
 * and list a region's organisations parsed into DeptBean objects. Each answer first passes
 * LoginApi.data. A throwable from the request or from that step takes the failure branch.
 */
package com.garralin.landprotect_cq.presenter;

import com.garralin.base.CommonArgs;
import com.garralin.core.base.RxPresenter;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.MD5;
import com.garralin.core.util.RxUtil;
import com.garralin.landprotect_cq.api.LoginApi;
import com.garralin.landprotect_cq.api.SecurityApi;
import com.garralin.landprotect_cq.bean.DeptBean;
import com.garralin.landprotect_cq.contract.RegistContract;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The register screen's calls: the verification code to the phone, the organisations of a
 * region, and the new account (its password sent as the MD5 digest).
 */
public class RegistPresenter extends RxPresenter<RegistContract.RegistViewContract, RegistContract.RegistModelContract, RegistContract.RegistPresenterContract>
        implements RegistContract.RegistPresenterContract {

    private static LoginApi api() {
        return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class);
    }

    @Override
    public void getVerifyCode(String phoneNum) {
        // The code is requested through SecurityApi rather than api(). On failure the view gets
        // false plus the throwable's message.
        addSubscribe(NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(SecurityApi.class)
                .sendVertifyCode(phoneNum).compose(RxUtil.transToMain())
                .subscribe(answer -> {
                    LoginApi.data(answer);
                    getView().showAfterSendVerifyCode(true, null);
                }, throwable -> getView().showAfterSendVerifyCode(false, throwable.getMessage())));
    }

    @Override
    public void regist(String username, String pwd, String phoneNum, String verifyCode, String regionCode, String regionName, String orgCode) {
        // The loading dialog is shown before the request, and both branches call hideLoading,
        // including when LoginApi.data throws in the success branch.
        getView().showLoading("正在注册……");
        // pwd goes out only as its MD5 digest; the other arguments reach regist unchanged.
        addSubscribe(api().regist(username, MD5.getMD5(pwd), phoneNum, verifyCode, regionCode, regionName, orgCode)
                .compose(RxUtil.transToMain())
                .subscribe(answer -> {
                    LoginApi.data(answer);
                    getView().hideLoading();
                    getView().showAfterRegist(true, null);
                }, throwable -> {
                    getView().hideLoading();
                    getView().showAfterRegist(false, throwable.getMessage());
                }));
    }

    @Override
    public void getOrganizationByRegionCode(String regionCode) {
        addSubscribe(api().getOrganizationByRegionCode(regionCode).compose(RxUtil.transToMain())
                .subscribe(answer -> {
                    // The data is turned back into text with String.valueOf and parsed by Gson as
                    // a list of DeptBean. A null data becomes the text "null", which Gson parses
                    // to a null list that is passed to showDeptPop.
                    List<DeptBean> depts = new Gson().fromJson(String.valueOf(LoginApi.data(answer)), new TypeToken<List<DeptBean>>() {}.getType());
                    getView().showDeptPop(depts);
                }, throwable -> getView().showErrorMsg("获取角色失败：" + throwable.getMessage())));
    }

    @Override
    public RegistContract.RegistPresenterContract getAction() {
        return this;
    }

    @Override
    protected RegistContract.RegistModelContract getModel() {
        return null;
    }
}
