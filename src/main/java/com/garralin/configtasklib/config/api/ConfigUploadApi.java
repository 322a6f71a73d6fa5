package com.garralin.configtasklib.config.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ConfigUploadApi {
    /** Submits the upload database of the task: status "ok", or a message why not. */
    @Multipart
    @POST("configtask/upload")
    Observable<JsonObject> upload(@Part MultipartBody.Part bizId, @Part MultipartBody.Part file);

    /** identify: ossType, accessKeyId, accessKeySecret, token, endPoint, bucket. */
    @GET("configtask/getOOSinfo")
    Observable<JsonObject> getOOSinfo();
}
