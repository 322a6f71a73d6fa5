package com.garralin.configtasklib.config.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ConfigShareApi {
    /** Shares a tuban (message: its media and values) with the users; data[0]: id and image. */
    @FormUrlEncoded
    @POST("configtask/launchShare")
    Observable<JsonObject> launchShare(@Field("tbFid") String tbFid, @Field("targetUsers") String targetUsers,
                                       @Field("message") String message, @Field("type") String type);
}
