package com.garralin.landprotect_cq.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * WeChat's OAuth service (base URL Common.WXBASEURL): the code of a user's consent for the
 * access token, with openid and unionid; {errcode, errmsg} when refused.
 */
public interface WxApi {

    @GET("sns/oauth2/access_token")
    Observable<JsonObject> getAccessToken(@Query("appid") String appId, @Query("secret") String secret,
                                          @Query("code") String code, @Query("grant_type") String grantType);
}
