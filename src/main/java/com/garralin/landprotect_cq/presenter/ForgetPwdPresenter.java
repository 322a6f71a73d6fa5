/*
 * Drives a password-reset screen. It asks a remote security API to send a verification code, then
 * submits the phone number, the code and the hashed new password. Each request is built from
 * NetManager's Retrofit instance for CommonArgs.BASEURL, runs on the io scheduler and is observed
 * on the Android main thread. There the JSON reply is checked for an "ok" status. Network errors
 * and non-ok replies both reach the error consumer, which passes the message to the view, and
 * every subscription is handed to addSubscribe.
 */
package com.garralin.landprotect_cq.presenter;

import com.garralin.base.CommonArgs;
import com.garralin.core.base.RxPresenter;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.MD5;
import com.garralin.landprotect_cq.api.SecurityApi;
import com.garralin.landprotect_cq.contract.ForgetPwdContract;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class ForgetPwdPresenter extends RxPresenter<ForgetPwdContract.ForgetPwdViewContract, ForgetPwdContract.ForgetPwdModelContract, ForgetPwdContract.ForgetPwdPresenterContract> implements ForgetPwdContract.ForgetPwdPresenterContract {
    @Override
    public void getVerifyCode(String phoneNum) {
        addSubscribe(NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(SecurityApi.class)
                .sendVertifyCode(phoneNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        // Re-parses the Gson object as text into org.json so that getString can be
                        // used. getString throws if "status" or "message" is missing, and that
                        // throw also ends in the error consumer.
                        JSONObject json = new JSONObject(jsonObject.toString());
                        // The comparison ignores case, so "OK" also counts as success. Any other
                        // status becomes an exception that carries the server's message.
                        if (!"ok".equalsIgnoreCase(json.getString("status"))) {
                            throw new Exception(json.getString("message"));
                        }

                        // The tip is null on success, because the view only needs text when the
                        // request fails.
                        getView().showAfterSendVerifyCode(true, null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // getMessage() can be null for an exception raised without a message.
                        getView().showAfterSendVerifyCode(false, throwable.getMessage());
                    }
                }));
    }

    @Override
    public void forgetPwd(String newPwd, String phoneNum, String verifyCode) {
        // The loading indicator is shown before the request, and both outcome paths hide it again.
        getView().showLoading("请稍候……");
        // the password is sent as its MD5 digest
        newPwd = MD5.getMD5(newPwd);
        addSubscribe(NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(SecurityApi.class)
                .resetPassword(phoneNum, verifyCode, newPwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        JSONObject json = new JSONObject(jsonObject.toString());
                        if (!"ok".equalsIgnoreCase(json.getString("status"))) {
                            throw new Exception(json.getString("message"));
                        }
                        // hideLoading runs before the result callback in both paths, so the
                        // indicator is gone before the outcome is shown.
                        getView().hideLoading();
                        getView().showAfterModify(true, null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        getView().hideLoading();
                        getView().showAfterModify(false, throwable.getMessage());
                    }
                }));
    }

    @Override
    public ForgetPwdContract.ForgetPwdPresenterContract getAction() {
        // The presenter itself serves as its action interface.
        return this;
    }

    @Override
    protected ForgetPwdContract.ForgetPwdModelContract getModel() {
        // No model is used, because both requests go straight to the API.
        return null;
    }
}
