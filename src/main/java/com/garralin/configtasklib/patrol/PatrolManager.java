package com.garralin.configtasklib.patrol;

import android.content.Context;

import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.patrol.bean.TrackPointEntity;
import com.garralin.configtasklib.patrol.db.TrackDbManager;
import com.garralin.core.databus.RxBus;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.RxUtil;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The patrol's start and stop, for the screen that holds the patrol control. A patrol runs while
 * the "user" preference USERID+"is_sign_in" is true; the main screen then starts the track service
 * ("startPatrolService") and shows the patrol clock. Stopping uploads the track's pending points.
 */
public class PatrolManager {

    interface PatrolApi {
        /** Answers {status, message, data: the number of points kept}. */
        @POST("app/patrolTrack")
        Observable<JsonObject> upload(@Body List<TrackPointEntity> points);
    }

    public interface OnStopListener {
        void onStopped(int uploaded);

        void onFail(String msg);
    }

    private static String key() {
        return CommonArgs.USERID + "is_sign_in";
    }

    public static boolean isPatrolling(Context context) {
        return (Boolean) SharedPrefrencesUtil.getData(context, "user", key(), false);
    }

    public static void startPatrol(Context context) {
        SharedPrefrencesUtil.saveData(context, "user", key(), true);
        RxBus.getInstance().sendDataActoin("startPatrolService");
    }

    /**
     * Uploads the pending points and marks them uploaded, then ends the patrol. When the upload
     * fails the patrol goes on, its points still pending.
     */
    public static Disposable stopPatrol(Context context, OnStopListener listener) {
        return Observable.fromCallable(() -> {
            List<TrackPointEntity> points = new ArrayList<>();
            StringBuffer err = new StringBuffer();
            if (!TrackDbManager.getInstance().getNotUploadTrackPointList(points, err)) {
                throw new Exception(err.toString());
            }
            return points;
        }).flatMap(points -> NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(PatrolApi.class).upload(points))
                .map(answer -> {
                    JSONObject json = new JSONObject(answer.toString());
                    if (!"OK".equals(json.getString("status"))) {
                        throw new Exception(json.optString("message"));
                    }
                    TrackDbManager.getInstance().updateAllUploaded();
                    return json.getInt("data");
                })
                .compose(RxUtil.transToMain())
                .subscribe(uploaded -> {
                    SharedPrefrencesUtil.saveData(context, "user", key(), false);
                    RxBus.getInstance().sendDataActoin("stopPatrolService");
                    listener.onStopped(uploaded);
                }, throwable -> listener.onFail("巡查轨迹上传失败：" + throwable.getMessage()));
    }
}
