/*
 * Sends cloud queries to the server and fetches their results through Retrofit calls run on the io
 * scheduler, with every callback delivered on the Android main thread. Each subscription is added
 * to compositeDisposable, so disposing that set stops pending work. Result fetches go through
 * fetch, which chains requests in order and, still on the background thread, stores each finished
 * result through keep before its callback runs. Add-query calls unwrap the response through
 * result, and the plain calls go through answer, which maps code 200 to onSuccess and any other
 * code or error to onFail.
 */
package com.garralin.cloudlib.manager;

import com.garralin.cloudlib.bean.CloudQueryBean;
import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudlib.bean.jsonbean.CloudResultBean;
import com.garralin.cloudlib.callback.OnAddCloudQueryCallback;
import com.garralin.cloudlib.callback.OnCloudResultCallback;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.CloudDataManager;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.net.CloudApi;
import com.garralin.cloudlib.manager.net.HttpResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The Client CloudManager hands out: sends queries to the cloud server, and keeps the results it
 * fetches in the cloud database, marking each row's state. Callbacks come on the main thread.
 */
public class CloudClient implements Client {

    @Override
    public void getCloudResultById(final String cloudId, final OnCloudResultCallback callback) {
        // A single id becomes a one-item stream, so it shares fetch's storing and callback path
        // with the batch call.
        fetch(Observable.just(cloudId), callback);
    }

    @Override
    public void getCloudResults(List<CloudQueryBean> clouds, OnCloudResultCallback callback) {
        List<String> cloudIds = new ArrayList<>();
        for (CloudQueryBean bean : clouds) {
            cloudIds.add(bean.cloudId);
        }
        // Ids are fetched in list order; an empty list completes at once, so the callback gets
        // neither onResult nor onFail.
        fetch(Observable.fromIterable(cloudIds), callback);
    }

    @Override
    public void getCloudByRequestId(String requestId, String pageId, OnResultCallback callback) {
        answer(api().getCloudByRequestId(requestId, pageId), callback);
    }

    @Override
    public void addNewCloudQuery(final CloudQueryBean cloudQuery, final OnAddCloudQueryCallback callback) {
        // The appkey is written into the caller's bean before sending, so the object passed in is
        // changed.
        cloudQuery.appkey = Common.APPKEY;
        compositeDisposable.add(api().addCloudQuery(cloudQuery)
                .map(new Function<HttpResponse<List<CloudQueryBean>>, List<CloudQueryBean>>() {
                    @Override
                    public List<CloudQueryBean> apply(HttpResponse<List<CloudQueryBean>> response) throws Exception {
                        // A non-200 code throws here and reaches the error consumer below as
                        // onFail with the server's message.
                        return result(response);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<CloudQueryBean>>() {
                    @Override
                    public void accept(List<CloudQueryBean> clouds) throws Exception {
                        // The request id is read from the first returned query; an empty list
                        // gives onSuccess a null id together with the empty list.
                        callback.onSuccess(clouds.isEmpty() ? null : clouds.get(0).requestId, clouds);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onFail(throwable.getLocalizedMessage());
                    }
                }));
    }

    @Override
    public void delRootCloudServiceFromServer(String requestId, final OnResultCallback callback) {
        answer(api().delCloudQuery(requestId), callback);
    }

    private static CloudApi api() {
        // A new proxy is built on each call from RetrofitManager's current base URL, so a URL
        // change applies from the next request on.
        return RetrofitManager.getManager().create(CloudApi.class);
    }

    private static <T> T result(HttpResponse<T> response) throws Exception {
        // Any code other than 200 becomes an exception carrying the server's message; with 200, a
        // null result makes RxJava 2's map fail the stream, since it may not emit null.
        if (response.getCode() != 200) throw new Exception(response.getMessage());
        return response.getResult();
    }

    /**
     * Fetches the results one after another; the first error ends the rest.
     */
    private void fetch(Observable<String> cloudIds, final OnCloudResultCallback callback) {
        compositeDisposable.add(cloudIds
                .concatMap(new Function<String, ObservableSource<HttpResponse<CloudResultBean>>>() {
                    @Override
                    public ObservableSource<HttpResponse<CloudResultBean>> apply(String cloudId) throws Exception {
                        return api().getCloudResult(cloudId);
                    }
                })
                .map(new Function<HttpResponse<CloudResultBean>, CloudResultBean>() {
                    @Override
                    public CloudResultBean apply(HttpResponse<CloudResultBean> response) throws Exception {
                        // keep runs here, before observeOn, so the database writes stay on the io
                        // thread and finish before onResult fires; if keep throws, the stream ends
                        // with onFail.
                        CloudResultBean result = result(response);
                        keep(result);
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CloudResultBean>() {
                    @Override
                    public void accept(CloudResultBean result) throws Exception {
                        // onResult fires for every state, including one still being analysed,
                        // which keep left untouched.
                        callback.onResult(result.cloudId, result.isSuccess);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onFail(throwable.getLocalizedMessage());
                    }
                }));
    }

    /**
     * Keeps a finished result and marks its row; one still being analysed changes nothing.
     */
    private static void keep(CloudResultBean result) {
        if (result.isSuccess == LocalCloud.ANALYSIS) return;
        LocalCloudDao dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        // Only on success are the result's data saved and its mj written onto the row matched by
        // cloudId.
        if (result.isSuccess == LocalCloud.SUCCESS) {
            CloudDataManager.getInstance().saveResult(result);
            LocalCloud values = new LocalCloud();
            values.mj = result.mj;
            LocalCloud where = new LocalCloud();
            where.cloudId = result.cloudId;
            dao.update(values, where);
        }
        // Runs for every state except analysing, so a failed result still has its state recorded
        // on the row.
        dao.updateSuccess(result.cloudId, result.isSuccess);
    }

    private void answer(Observable<? extends HttpResponse<?>> call, final OnResultCallback callback) {
        compositeDisposable.add(call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResponse<?>>() {
                    @Override
                    public void accept(HttpResponse<?> response) throws Exception {
                        // Unlike result(), a non-200 code is reported here without an exception,
                        // and on 200 the whole response, not only its result, goes to onSuccess.
                        if (response.getCode() == 200) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFail(response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onFail(throwable.getLocalizedMessage());
                    }
                }));
    }
}
