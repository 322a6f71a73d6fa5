package com.garralin.landprotect_cq.api;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The account server's calls. Each answers {status, message, data}, status "OK" on success; the
 * signed-in user is the one whose token the call carries.
 */
public interface LoginApi {

    /** The answer's data; throws with the server's message when the status is not "OK". */
    static Object data(JsonObject answer) throws Exception {
        JSONObject json = new JSONObject(answer.toString());
        if (!"OK".equals(json.getString("status"))) {
            throw new Exception(json.optString("message"));
        }
        return json.opt("data");
    }

    /** data: token, userId, username, realName, phone, regionCode, regionName, wxCode */
    @FormUrlEncoded
    @POST("app/login")
    Observable<JsonObject> login(@Field("username") String username, @Field("password") String md5Pwd);

    /** data: the user, with patrol (whether the user patrols) */
    @GET("app/userInfo")
    Observable<JsonObject> getUserInfo();

    @FormUrlEncoded
    @POST("app/saveNameAndPhone")
    Observable<JsonObject> saveNameAndPhone(@Field("realName") String realName, @Field("phone") String phone);

    /** data: the points total */
    @GET("app/points")
    Observable<JsonObject> getJf();

    /** data: [{time, reason, points}], newest first */
    @GET("app/pointsDetail")
    Observable<JsonObject> getJfDetail();

    /** data: [{name, points}] */
    @GET("app/pointsRules")
    Observable<JsonObject> getJfRules();

    /** data: [{id, name, cost}] */
    @GET("app/goods")
    Observable<JsonObject> getGoods();

    /** data: the points left */
    @FormUrlEncoded
    @POST("app/exchange")
    Observable<JsonObject> exchange(@Field("goodsId") String goodsId);

    /** data: [{title, time, url}], newest first */
    @GET("app/news")
    Observable<JsonObject> getNews();

    @FormUrlEncoded
    @POST("app/reportLocation")
    Observable<JsonObject> reportLocation(@Field("lon") double lon, @Field("lat") double lat);

    @Streaming
    @GET("app/enumDb")
    Observable<ResponseBody> getConfigEnumDb();

    @Streaming
    @GET("app/regionDb")
    Observable<ResponseBody> downRegionDB();

    /** Confirms the web sign-in waiting under the token of the QR code. */
    @FormUrlEncoded
    @POST("app/qrLogin")
    Observable<JsonObject> loginQRCode(@Field("token") String token);

    /** data: {path, version} */
    @GET("app/pluginInfo")
    Observable<JsonObject> getPlugin(@Query("name") String pluginName);

    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);

    /** password: its MD5; regionName and orgCode: the region's name and the organisation's id */
    @FormUrlEncoded
    @POST("app/regist")
    Observable<JsonObject> regist(@Field("username") String username, @Field("password") String md5Pwd,
                                  @Field("phone") String phone, @Field("code") String verifyCode,
                                  @Field("regionCode") String regionCode, @Field("regionName") String regionName,
                                  @Field("orgCode") String orgCode);

    /** data: {code, name, level, children: [{code, name, level}]} */
    @GET("app/region")
    Observable<JsonObject> getRegion(@Query("code") String code);

    /** data: [{organizationId, organizationName}] */
    @GET("app/organizations")
    Observable<JsonObject> getOrganizationByRegionCode(@Query("regionCode") String regionCode);

    /** Deletes the signed-in user's account. */
    @POST("app/unregister")
    Observable<JsonObject> unregister();

    /** Binds the WeChat user (unionid) to the signed-in user. */
    @FormUrlEncoded
    @POST("app/bindWx")
    Observable<JsonObject> bindWx(@Field("unionid") String unionid);

    /** Unbinds the signed-in user's WeChat. */
    @POST("app/changeWxcode")
    Observable<JsonObject> changeWxcode();
}
