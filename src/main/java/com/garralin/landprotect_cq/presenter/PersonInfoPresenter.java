/*
 * Runs the account screen's two server calls and reports each outcome to the view. unregister asks
 * the server to delete the account. getWxToken trades a WeChat authorization code for a token
 * reply, takes the unionid from it and has the server bind that unionid to the account. Every
 * chain is handed to addSubscribe, and any failure in either ends in showErrorMsg with the
 * throwable's message.
 */
package com.garralin.landprotect_cq.presenter;

import com.garralin.base.CommonArgs;
import com.garralin.core.base.RxPresenter;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.RxUtil;
import com.garralin.landprotect_cq.Common;
import com.garralin.landprotect_cq.api.LoginApi;
import com.garralin.landprotect_cq.api.WxApi;
import com.garralin.landprotect_cq.contract.PersonInfoContract;

import org.json.JSONObject;

/**
 * The account settings' calls: deleting the account, and binding WeChat (the code of the user's
 * consent exchanged with WeChat for the unionid, which the server then keeps).
 */
public class PersonInfoPresenter extends RxPresenter<PersonInfoContract.PersonInfoViewContract, PersonInfoContract.PersonInfoModelContract, PersonInfoContract.PersonInfoPresenterContract>
        implements PersonInfoContract.PersonInfoPresenterContract {

    /**
     * Reads CommonArgs.BASEURL and creates a LoginApi proxy on every call, so each request uses
     * the base URL current at that moment.
     */
    private static LoginApi api() {
        return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class);
    }

    @Override
    public void unregister() {
        addSubscribe(api().unregister().compose(RxUtil.transToMain())
                .subscribe(answer -> {
                    // The unpacked value is unused. If LoginApi.data throws, RxJava's lambda
                    // subscriber passes that throwable to the error callback, and
                    // unregisterSuccess is skipped.
                    LoginApi.data(answer);
                    getView().unregisterSuccess();
                }, throwable -> getView().showErrorMsg("注销失败：" + throwable.getMessage())));
    }

    @Override
    public void getWxToken(String appId, String appSecret, String code) {
        addSubscribe(NetManager.getInstance().getRetrofit(Common.WXBASEURL).create(WxApi.class)
                .getAccessToken(appId, appSecret, code, "authorization_code")
                .flatMap(token -> {
                    JSONObject json = new JSONObject(token.toString());
                    // A WeChat error reply carries errcode and errmsg. Throwing here makes it the
                    // chain's error, so bindWx is never requested and the view shows errmsg.
                    if (json.has("errcode")) {
                        throw new Exception(json.optString("errmsg"));
                    }
                    // getString throws when unionid is absent, which also ends the chain in
                    // showErrorMsg.
                    String unionid = json.getString("unionid");
                    // Because the bind runs inside flatMap, bindWxSuccess receives the unionid
                    // only after the server's answer has passed LoginApi.data.
                    return api().bindWx(unionid).map(answer -> {
                        LoginApi.data(answer);
                        return unionid;
                    });
                })
                .compose(RxUtil.transToMain())
                .subscribe(unionid -> getView().bindWxSuccess(unionid),
                        throwable -> getView().showErrorMsg("绑定微信失败：" + throwable.getMessage())));
    }

    @Override
    public PersonInfoContract.PersonInfoPresenterContract getAction() {
        return this;
    }

    @Override
    protected PersonInfoContract.PersonInfoModelContract getModel() {
        return null;
    }
}
