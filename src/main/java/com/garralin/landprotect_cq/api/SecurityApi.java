package com.garralin.landprotect_cq.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The verification codes sent to a phone by text message, and the password reset they allow.
 * Each answers {status, message, data}, status "OK" on success.
 */
public interface SecurityApi {

    @FormUrlEncoded
    @POST("app/sendVertifyCode")
    Observable<JsonObject> sendVertifyCode(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("app/resetPassword")
    Observable<JsonObject> resetPassword(@Field("phone") String phone, @Field("code") String verifyCode, @Field("password") String md5Pwd);
}
