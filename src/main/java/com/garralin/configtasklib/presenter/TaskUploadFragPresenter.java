/*
 * Presenter for the task upload screen: it reads record lists, group settings and business names
 * from the TaskDataManager registered for a business id, and it submits selected records to the
 * server. A submit builds a separate SQLite file named UPLOAD_CONFIGTASK_DB.db in one of two ways:
 * uploadDatas downloads the server's copy and inserts the selection into it, while uploadDatas1
 * copies the local db and deletes everything else. Both paths then upload each attachment to the
 * object store chosen by OOSConfig.type, check it through a signed URL, and flag it as applied in
 * both dbs. Finally they post the db file as multipart with the bizId. getOOSinfo has to fill the
 * static OOSConfig credentials before an upload, because initOOS, initObs and the S3 branch read
 * them. Both upload methods share the fields uploadDbPath, disposable and the two progress
 * counters, so two overlapping uploads would overwrite each other's values.
 */
package com.garralin.configtasklib.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.util.Md5Utils;
import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.api.ConfigApi;
import com.garralin.configtasklib.config.api.ConfigUploadApi;
import com.garralin.configtasklib.config.api.MessageApi;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.down.DownLoadManager;
import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.contract.TaskUploadFragContract;
import com.garralin.configtasklib.model.TaskUploadFragModel;
import com.garralin.configtasklib.net.NetManager;
import com.garralin.configtasklib.net.OOSConfig;
import com.garralin.configtasklib.net.body.ProgressRequestBody;
import com.garralin.configtasklib.net.body.UploadCallbacks;
import com.garralin.configtasklib.net.obs.AwsUtil;
import com.garralin.configtasklib.ui.base.RxPresenter;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.configtasklib.util.FileUtil;
import com.google.gson.JsonObject;
import com.obs.services.ObsClient;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the presenter contract itself. getAction returns this instance, and getModel creates
 * the model bound to it.
 */
public class TaskUploadFragPresenter extends RxPresenter<TaskUploadFragContract.TaskUploadFragViewContract, TaskUploadFragContract.TaskUploadFragModelContract, TaskUploadFragContract.TaskUploadFragPresenterContract> implements TaskUploadFragContract.TaskUploadFragPresenterContract {

    /**
     * Handle of the running upload chain, stored so that storage SDK failure callbacks, which run
     * outside the chain, can dispose it and stop the remaining steps. Each call to uploadDatas or
     * uploadDatas1 overwrites it.
     */
    private Disposable disposable;
    /**
     * Bytes sent since the previous progress callback. This increment is what
     * updateUploadDialogProgress receives.
     */
    private long dexSize = 0;
    /**
     * Cumulative byte count from the last progress callback for the current file. It is reset to 0
     * before each file and before the db upload; otherwise the first delta of a new file would be
     * negative, e.g. 400 left from the last file and a first report of 50 would give -350.
     */
    private long transformTotalSize = 0;
    /**
     * Path of the database copy that is submitted to the server.
     */
    private String uploadDbPath = null;

    /**
     * Creates a new TaskUploadFragModel holding this presenter each time it is called.
     */
    @Override
    protected TaskUploadFragContract.TaskUploadFragModelContract getModel() {
        return new TaskUploadFragModel(this);
    }

    @Override
    public TaskUploadFragContract.TaskUploadFragPresenterContract getAction() {
        // The presenter is its own action object, so callers of getAction get this same instance.
        return this;
    }

    /**
     * Returns the groups with the given code from the business's TaskDataManager.
     */
    public List<TbTaskGroup> getTbTaskGroupsByGroupCode(String bizId,GroupCode groupCode) throws Exception {
        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (taskDataManager != null) {
            return taskDataManager.getTbTaskGroupsByGroupCode(groupCode);
        }
        // Returns null, not an empty list, when no manager is registered for bizId, so callers
        // must check for null.
        return null;
    }

    /**
     * Lists the records whose status field is 3 or 5 and hands them to the view together with the
     * business name. Nothing reaches the view when there is no manager, no TableInfo row for
     * bizId, or the query reports failure.
     */
    public void getUnUploadTaskTubans(String bizId) throws Exception {
        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (taskDataManager != null) {
            TableInfoDao tableInfoDao = taskDataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class);
            TableInfo table = new TableInfo();
            // Only f_bizid is set on the probe object passed to query, so this lookup is by
            // business id alone.
            table.f_bizid = bizId;
            List<TableInfo> tableInfos = tableInfoDao.query(table);
            if (CollectionUtil.isNotEmpty(tableInfos)) {
                // Only the first matching TableInfo row is used: it supplies the name of the
                // records' table and the business name shown to the user.
                TableInfo tableInfo = tableInfos.get(0);
                // Every TaskFields row is passed to the query as its field list.
                List<TaskFields> fields = taskDataManager.getDaoFactory().getBaseDao(BaseDao.class, TaskFields.class).queryAll();
                List<TaskTuban> tubans = new ArrayList<>();
                // The selection reads "<fstatus> = ? or <fstatus> = ? " with "3" and "5" bound in
                // that order; the four trailing nulls pass no further query arguments.
                boolean success = taskDataManager.getDaoFactory().query(tubans, tableInfo.f_tablename,
                        fields
                        , new StringBuilder().append(BaseField.fstatus).append(" = ? ").append("or").append(" ").
                                append(BaseField.fstatus).append(" = ? ").toString()
                        , new String[]{String.valueOf(3), String.valueOf(5)},

                        null, null, null, null);
                // The list is shown only when the DAO factory reports success, so an empty but
                // successful result still reaches the view.
                if (success) {
                    getView().showUnUploadTubans(tableInfo.f_bizname, tubans);
                }
            }
        }
    }

    /**
     * Same lookup as getUnUploadTaskTubans but for status 4, the value the upload success handlers
     * write to each submitted record. This method also returns without showing anything when the
     * business has no SEARCH groups.
     */
    public void getUploadedTaskTubans(String bizId) throws Exception {
        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (taskDataManager != null) {
            List<TbTaskGroup> tbTaskGroups = taskDataManager.getTbTaskGroupsByGroupCode(GroupCode.SEARCH);
            TableInfoDao tableInfoDao = taskDataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class);
            TableInfo table = new TableInfo();
            table.f_bizid = bizId;
            List<TableInfo> tableInfos = tableInfoDao.query(table);
            if (CollectionUtil.isNotEmpty(tableInfos) && CollectionUtil.isNotEmpty(tbTaskGroups)) {
                TableInfo tableInfo = tableInfos.get(0);
                List<TaskFields> fields = taskDataManager.getDaoFactory().getBaseDao(BaseDao.class, TaskFields.class).queryAll();
                List<TaskTuban> tubans = new ArrayList<>();
                // Single placeholder "<fstatus> = ?" bound to "4".
                boolean success = taskDataManager.getDaoFactory().query(tubans, tableInfo.f_tablename,
                        fields
                        , new StringBuilder().append(BaseField.fstatus).append(" = ?").toString()
                        , new String[]{String.valueOf(4)},
                        null, null, null, null);
                if (success) {
                    getView().showUploadedTubans(tableInfo.f_bizname, tubans);
                }
            }
        }
    }

    /**
     * Returns f_bizname of the first TableInfo row whose f_bizid matches bizId. Returns null when
     * there is no manager or no such row.
     */
    public String getBizName(String bizId) throws Exception {
        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (taskDataManager != null) {
            TableInfoDao tableInfoDao = taskDataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class);
            TableInfo table = new TableInfo();
            table.f_bizid = bizId;
            List<TableInfo> tableInfos = tableInfoDao.query(table);
            if (CollectionUtil.isNotEmpty(tableInfos)) {
                TableInfo tableInfo = tableInfos.get(0);
                return tableInfo.f_bizname;
            }
        }
        return null;

    }

    /**
     * Returns the LIST groups for the business, or null when no manager exists for bizId.
     */
    public List<TbTaskGroup> getListTbGroups(String bizId) throws Exception {
        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (taskDataManager != null) {
            List<TbTaskGroup> tbTaskGroups = taskDataManager.getTbTaskGroupsByGroupCode(GroupCode.LIST);
            return tbTaskGroups;
        }
        return null;
    }

    /**
     * Steps run in this order: fetch the server db URL, get a signed URL for it, download it, copy
     * in the selected records and media, upload each attachment, then upload the db. The order
     * matters because the media rows read before the attachment uploads come from the copied db.
     * If the db cannot be fetched (no URL, an old copy that cannot be deleted, a failed download),
     * the error subscriber runs. If a later filter returns false, the chain ends without emitting
     * and neither subscriber callback runs.
     */
    public void uploadDatas(final String bizId, final List<TaskTuban> selectTbs) {

        // Download the server db, copy the selected records and their media into it,
        // upload the attachments, then upload the db itself.

        addSubscribe(disposable=NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(ConfigApi.class).getTaskDbUrl(bizId).map(new Function<JsonObject, String>() {
                    // Pulls data.dburl from the response. When data is JSON null the result is an
                    // empty string, which the next filter drops, and switchIfEmpty then turns that
                    // into an error. A response with no data member makes get return null, and the
                    // call on it throws, which also reaches the error subscriber.
                    @Override
                    public String apply(JsonObject jsonObject) throws Exception {
                        String downUrl = "";
                        if (!jsonObject.get("data").isJsonNull()) {
                            downUrl = jsonObject.get("data").getAsJsonObject().get("dburl").getAsString();
                        }
                        return downUrl;
                    }
                }).filter(new Predicate<String>() {
                    @Override
                    public boolean test(String dburl) throws Exception {
                        // Dropping the empty URL here is what lets switchIfEmpty report a missing
                        // server db.
                        return !TextUtils.isEmpty(dburl);
                    }
                }).flatMap(new Function<String, ObservableSource<JsonObject>>() {
                    @Override
                    public ObservableSource<JsonObject> apply(String dburl) throws Exception {
                        // Asks the server to sign the db location. Retrofit returns an Observable,
                        // so flatMap merges its single response into the chain.
                        return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class).getSignUrl(dburl);
                    }
                }).map(new Function<JsonObject, String>() {
                    // Reads data as a plain string, the signed download URL, or leaves it empty
                    // when data is JSON null.
                    @Override
                    public String apply(JsonObject jsonObject) throws Exception {
                        String result = "";
                        if (!jsonObject.get("data").isJsonNull()) {
                            result = jsonObject.get("data").getAsString();
                        }
                        return result;
                    }
                }).filter(new Predicate<String>() {
                    @Override
                    public boolean test(String downUrl) throws Exception {
                        // An empty signed URL drops the value, which also ends in the
                        // switchIfEmpty error.
                        if (TextUtils.isEmpty(downUrl)) {
                            return false;
                        }
                        // The shared path is set here, before the download, so every later step in
                        // this chain opens this same file.
                        uploadDbPath = Common.getSubDbPath() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                        File uploadDb = new File(uploadDbPath);
                        // A previous copy is removed first so that later steps open the file just
                        // downloaded. If the delete fails the value is dropped and the error
                        // subscriber runs.
                        if (uploadDb.exists()) {
                            boolean delete = uploadDb.delete();
                            if (!delete) {
                                return false;
                            }
                        }
                        // Blocking download on the io scheduler into the sub-db folder under the
                        // same file name. The value passes only when it returns true.
                        boolean downloaded = DownLoadManager.getInstance().downloadFile(downUrl, Common.getSubDbPath(), "UPLOAD_CONFIGTASK_DB.db");
                        return downloaded;

                    }
                }).switchIfEmpty(Observable.<String>error(new Exception("\u83b7\u53d6\u63d0\u4ea4db\u5931\u8d25"))).subscribeOn(Schedulers.io()).filter(new Predicate<String>() {
            // The subscribeOn(Schedulers.io()) just above moves the whole upstream, including both
            // Retrofit requests and the download, to the io scheduler. switchIfEmpty covers only
            // the filters before it.
            @Override
            public boolean test(String s) throws Exception {
                // taskDataManager reads the app's own db for this business, while
                // apiTaskDataManager below opens the downloaded file at uploadDbPath.
                TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
               if(uploadDbPath==null){
                   uploadDbPath = Common.getSubDbPath() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                   File apiDb = new File(uploadDbPath);
                   if (apiDb.exists()) {
                       return false;
                   }
               }
                TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);

                if (apiTaskDataManager == null) {
                    return false;
                }
                // Copy the selected records and their media into the upload db
                StringBuilder builder = new StringBuilder();
                // Builds one placeholder per selected record. For example, three records give
                // "f_galleryid = ? or f_galleryid = ? or f_galleryid = ?", with ids holding their
                // fids in the same order.
                String[] ids = new String[selectTbs.size()];
                for (int i = 0; i < selectTbs.size(); i++) {
                    if (i == selectTbs.size() - 1) {
                        builder.append("f_galleryid").append(" = ?");
                    } else {
                        builder.append("f_galleryid").append(" = ?").append(" or ");
                    }
                    ids[i] = selectTbs.get(i).getFid();
                }
                // Media are read through the local manager and written through the upload manager,
                // so the two DAOs belong to different databases.
                MediaDao mediaDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                MediaDao uploadMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                List<Media> mediaList = mediaDao.query(new Media(), builder.toString(), ids);
                if(CollectionUtil.isNotEmpty(mediaList))
                for (Media m:mediaList){

                    // Only media types 1, 2, 3 and 6 are copied. Other media rows of the selected
                    // records never reach the upload db, so the next step never sends them.
                    if(m.f_type==1 ||m.f_type==2||m.f_type==3||m.f_type==6){
                        uploadMediaDao.insert(m);
                    }

                }
                // The table name comes from the upload db's own TableInfo, so the records go into
                // the table defined by the server copy.
                TableInfoDao tableInfoDao = apiTaskDataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class);
                TableInfo table = new TableInfo();
                table.f_bizid = bizId;
                List<TableInfo> tableInfos = tableInfoDao.query(table);
                if (CollectionUtil.isNotEmpty(tableInfos)) {
                    TableInfo tableInfo = tableInfos.get(0);
                    // The filter passes only when inserting the selected records succeeds. With no
                    // TableInfo row the records are not inserted, yet the chain continues through
                    // the true below.
                    boolean success = apiTaskDataManager.getDaoFactory().insert(selectTbs, tableInfo.f_tablename);
                    return success;
                }
                return true;
            }
        }).map(new Function<String, List<Media>>() {
            @Override
            public List<Media> apply(String s) throws Exception {
                if(uploadDbPath==null){
                    uploadDbPath = Common.getSubDbPath() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                    File apiDb = new File(uploadDbPath);
                    if (apiDb.exists()) {
                        throw new Exception("\u83b7\u53d6\u63d0\u4ea4db\u5931\u8d251");
                    }
                }
                // Reopens the upload db. Unlike the filter above, a missing manager throws here,
                // which sends the chain to the error subscriber.
                TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);
                if (apiTaskDataManager == null) {
                    throw new Exception("\u83b7\u53d6\u63d0\u4ea4db\u5931\u8d252");
                }
                MediaDao apiMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                List<Media> medias = new ArrayList<>();
                // Only media whose local file still exists are uploaded
                List<Media> mediaList = apiMediaDao.queryAll();
                if (CollectionUtil.isNotEmpty(mediaList)) {
                    for (Media m : mediaList) {
                        File file = new File(m.f_localpath);
                        if (!file.exists()) {
                            continue;
                        } else {
                            medias.add(m);
                        }
                    }
                }
                return medias;
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new Function<List<Media>, List<Media>>() {
            // Runs on the main thread because it calls the view. It sums the byte lengths of every
            // file to send; e.g. media of 1000 and 2000 bytes plus a 5000-byte db give a dialog
            // total of 8000.
            @Override
            public List<Media> apply(List<Media> medias) throws Exception {
                long totalSize = 0;
                for (Media m : medias) {
                    File file = new File(m.f_localpath);
                    totalSize += file.length();

                }
                File uploadDbFile = new File(uploadDbPath);
                // The db is counted too, because the final multipart post reports its bytes
                // through the same progress callback.
                totalSize += uploadDbFile.length();
                getView().setUploadDialogTotalSize(totalSize);
                return medias;
            }
        }).observeOn(Schedulers.io()).map(new Function<List<Media>, List<Media>>() {
            // Back on the io scheduler, because each branch blocks until a file is sent.
            // OOSConfig.type picks the store: 2 uses the OSS client, 3 the S3 TransferUtility, and
            // any other value, including the 1 that getOOSinfo sets for "huawei", the ObsClient.
            @Override
            public List<Media> apply(List<Media> media) throws Exception {
                if (OOSConfig.type == 2) {
                    // One client serves the whole batch and is built from the static credentials
                    // that getOOSinfo stored.
                    OSS oss = initOOS();
                    for (Media m : media) {
                        // Counters restart for each file because the SDK reports bytes
                        // cumulatively for the current file only.
                        dexSize = 0;
                        transformTotalSize = 0;
                        // The object key is f_serverpath, and the content is read from the file at
                        // f_localpath.
                        PutObjectRequest oos = new PutObjectRequest(OOSConfig.bucket, m.f_serverpath, m.f_localpath);
                        oos.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                            @Override
                            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                                // Converts the cumulative count into an increment: reports of 100,
                                // 250 and 400 bytes send 100, 150 and 150.
                                dexSize = currentSize - transformTotalSize;
                                transformTotalSize = currentSize;
                                // The progress callback arrives on an SDK thread, so the view
                                // update is posted to the main thread. Its subscription is passed
                                // to addSubscribe along with the others.
                                addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long delta) throws Exception {
                                        getView().updateUploadDialogProgress(delta);
                                    }
                                }));
                            }
                        });
                        // Starts the put asynchronously. waitUntilFinished below blocks this
                        // thread, so files go up one at a time and the shared counters follow a
                        // single file.
                        OSSAsyncTask task = oss.asyncPutObject(oos, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                // After the put, a synchronous Retrofit call asks the server to
                                // sign the object key. It runs on the thread that delivers
                                // onSuccess.
                                Call<JsonObject> responseCall = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class).getSignUrl2(m.f_serverpath);
                                boolean success = false;
                                try {
                                    Response<JsonObject> response = responseCall.execute();
                                    if (response.isSuccessful()) {
                                        JsonObject responseBody = response.body();
                                        if (responseBody != null) {
                                            // Success requires an HTTP success, a non-null body
                                            // whose status equals "ok" ignoring case, and
                                            // FileUtil.existHttpPath returning true for the
                                            // returned URL. Any exception leaves success false.
                                            if ("ok".equalsIgnoreCase(responseBody.get("status").getAsString())) {
                                                String path = responseBody.get("data").getAsString();
                                                // Verify the uploaded file is reachable
                                                success =FileUtil.existHttpPath(path);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!success) {
                                    // A failed check cannot throw into the chain from this
                                    // callback, so it shows the message, closes the dialog and
                                    // disposes the chain directly.
                                    getView().showErrorMsg("\u63d0\u4ea4\u9644\u4ef6\u5230\u5bf9\u8c61\u5b58\u50a8\u5931\u8d25\u4e86");
                                    getView().closeUploadDialog();
                                    if (disposable != null && !disposable.isDisposed()) {
                                        disposable.dispose();
                                    }
                                    return;
                                }
                                // Flags the media as applied and writes it to both dbs. The local
                                // row is updated so that uploadDatas1, which selects f_isApply =
                                // 0, skips it later; the upload db row is updated so the submitted
                                // db carries the flag. The second Media passed to update is built
                                // with only f_id set.
                                m.f_isApply = 1;
                                try {
                                    TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                    MediaDao mediaDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                    Media update = new Media();
                                    update.f_id = m.f_id;
                                    mediaDao.update(m, update);

                                    TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);
                                    MediaDao apiMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                    apiMediaDao.update(m,update);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                // Shows the client message when there is a client exception,
                                // otherwise the service error code and message. It then closes the
                                // dialog and disposes the chain.
                                if (clientExcepion != null) {
                                    getView().showErrorMsg("\u5ba2\u6237\u7aef\u5f02\u5e38" + clientExcepion.getMessage());
                                } else {
                                    getView().showErrorMsg("\u670d\u52a1\u5668\u7aef\u5f02\u5e38" + serviceException.getErrorCode() + serviceException.getLocalizedMessage());
                                }
                                getView().closeUploadDialog();
                                if (disposable != null && !disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            }
                        });
                        // Blocks until either callback has run, so the next media starts only
                        // after this one ends.
                        task.waitUntilFinished();
                    }
                } else if (OOSConfig.type == 3) {
                    // Builds the S3 client and transfer utility once for the batch.
                    // TransferUtility needs the application context, which it takes from the view.
                    AmazonS3Client s3Client = AwsUtil.getAwsClient();
                    TransferUtility transferUtility = AwsUtil.getTransferUtility(getView().getContxt().getApplicationContext(), s3Client);

                    for (Media m : media) {
                        dexSize = 0;
                        transformTotalSize = 0;
                        if (m.f_serverpath.startsWith("http") && m.f_serverpath.contains("media/"))
                            m.f_serverpath = m.f_serverpath.substring(m.f_serverpath.indexOf("media/"));

                        File file = new File(m.f_localpath);
                        ObjectMetadata metadata = new ObjectMetadata();
                        // The content length and the Base64 MD5 of the file are sent with the
                        // object, so S3 can check the received bytes against them.
                        metadata.setContentLength(file.length());
                        metadata.setContentMD5(Md5Utils.md5AsBase64(file));
                        // A one-element array, because the listener is an inner class that can
                        // only capture final locals, yet it must clear this flag from the transfer
                        // thread.
                        final boolean[] isUploading = {true};
                        TransferObserver transferObserver = transferUtility.upload(
                                OOSConfig.bucket, m.f_serverpath, file, metadata
                        );

                        transferObserver.setTransferListener(new TransferListener() {

                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                Log.d("bzh", "TransferState:" + state);
                                // COMPLETED and the failure states both clear the flag, so the
                                // loop below cannot tell them apart. Success is decided only by
                                // the signed-URL check that follows.
                                if (TransferState.COMPLETED.equals(state)) {
                                    isUploading[0] = false;
                                } else if (TransferState.FAILED.equals(state) ||
                                        TransferState.CANCELED.equals(state) || TransferState.WAITING_FOR_NETWORK.equals(state)) {
                                    isUploading[0] = false;
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                Log.d("bzh", "bytesCurrent:" + bytesCurrent);
                                // Same increment conversion as in the OSS branch, using the S3
                                // byte count.
                                dexSize = bytesCurrent - transformTotalSize;
                                transformTotalSize = bytesCurrent;

                                addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long delta) throws Exception {
                                        Log.d("bzh", "dexSize:" + dexSize);
                                        getView().updateUploadDialogProgress(delta);
                                    }
                                }));
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                // Shows the exception message when one is given, then closes the
                                // dialog and disposes the chain.
                                if (ex != null) {
                                    getView().showErrorMsg("\u63d0\u4ea4\u9644\u4ef6\u5f02\u5e38" + ex.getMessage());

                                }
                                getView().closeUploadDialog();
                                if (disposable != null && !disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            }
                        });

                        // Polls every 500 ms until the transfer reaches COMPLETED, FAILED, CANCELED
                        // or WAITING_FOR_NETWORK, or until onError disposes the chain, which ends
                        // the upload here. A transfer that did not complete still reaches the check
                        // below, which then throws.
                        while (isUploading[0]) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                return media;// disposed (as onError does): the upload stops here
                            }
                        }
                        // Rebuilds a full URL from endpoint, bucket and key, e.g. key
                        // "media/x.jpg" becomes "<endpoint>/<bucket>/media/x.jpg". This is the
                        // value sent for signing and saved to both dbs below.
                        if (!m.f_serverpath.startsWith("http"))
                            m.f_serverpath = String.format(Locale.getDefault(), "%s/%s/%s", OOSConfig.endpoint, OOSConfig.bucket, m.f_serverpath);
                        Log.d("bzh", " m.f_serverpath:" + m.f_serverpath);
                        Call<JsonObject> responseCall = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class).getSignUrl2(m.f_serverpath);
                        boolean success = false;
                        try {
                            Response<JsonObject> response = responseCall.execute();
                            if (response.isSuccessful()) {
                                JsonObject responseBody = response.body();
                                if (responseBody != null) {
                                    if ("ok".equalsIgnoreCase(responseBody.get("status").getAsString())) {
                                        String path = responseBody.get("data").getAsString();
                                        // Verify the uploaded file is reachable
                                        success =FileUtil.existHttpPath(path);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!success) {
                            // Unlike in the OSS callback, a failed check here throws. The chain
                            // then goes to the error subscriber, and the media after this one are
                            // not sent.
                            throw new Exception("\u63d0\u4ea4\u9644\u4ef6\u5230\u5bf9\u8c61\u5b58\u50a8\u5931\u8d25\u4e86");
                        }
                        m.f_isApply = 1;
                        try {
                            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                            MediaDao mediaDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            Media update = new Media();
                            update.f_id = m.f_id;
                            mediaDao.update(m, update);
                            TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);
                            MediaDao apiMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            apiMediaDao.update(m,update);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The OBS client is built from the access key pair and endpoint only. The
                    // token from OOSConfig is not passed.
                    ObsClient obsClient = initObs();
                    for (Media m : media) {
                        dexSize = 0;
                        transformTotalSize = 0;
                        com.obs.services.model.PutObjectRequest obsRequest = new com.obs.services.model.PutObjectRequest(OOSConfig.bucket, m.f_serverpath);
                        obsRequest.setFile(new File(m.f_localpath));

                        obsRequest.setObjectKey(m.f_serverpath);

                        obsRequest.setProgressListener(new ProgressListener() {
                            @Override
                            public void progressChanged(ProgressStatus status) {
                                // Same increment conversion, from the transferred byte count in
                                // ProgressStatus.
                                dexSize = status.getTransferredBytes() - transformTotalSize;
                                transformTotalSize = status.getTransferredBytes();
                                addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long delta) throws Exception {
                                        getView().updateUploadDialogProgress(delta);
                                    }
                                }));

                            }
                        });

                        // Synchronous put. An exception from it leaves the loop and reaches the
                        // error subscriber.
                        obsClient.putObject(obsRequest);

                        Call<JsonObject> responseCall = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class).getSignUrl2(m.f_serverpath);
                        boolean success = false;
                        try {
                            Response<JsonObject> response = responseCall.execute();
                            if (response.isSuccessful()) {
                                JsonObject responseBody = response.body();
                                if (responseBody != null) {
                                    if ("ok".equalsIgnoreCase(responseBody.get("status").getAsString())) {
                                        String path = responseBody.get("data").getAsString();
                                        // Verify the uploaded file is reachable
                                        success =FileUtil.existHttpPath(path);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!success) {
                            throw new Exception("\u63d0\u4ea4\u9644\u4ef6\u5230\u5bf9\u8c61\u5b58\u50a8\u5931\u8d25\u4e86");
                        }
                        // Applied flag written to the local row and to the upload copy, as in the
                        // other branches.
                        m.f_isApply = 1;
                        try {
                            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                            MediaDao mediaDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            Media update = new Media();
                            update.f_id = m.f_id;
                            mediaDao.update(m, update);
                            TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);
                            MediaDao apiMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            apiMediaDao.update(m,update);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Released once every media in the list has been sent.
                    obsClient.close();

                }
                // Returns the same list; the next step only needs the signal to continue.
                return media;
            }
        }).flatMap(new Function<List<Media>, Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> apply(List<Media> media) throws Exception {
                // The counters are reset so that the db upload's first report is not offset by the
                // last media file.
                dexSize = 0;
                transformTotalSize = 0;
                File file = new File(uploadDbPath);
                // ProgressRequestBody reports the cumulative bytes of the db file as it is
                // written, and they are turned into increments in the same way as for the media.
                ProgressRequestBody fileBody = new ProgressRequestBody(file,"multipart/form-data", new UploadCallbacks() {
                    @Override
                    public void onProgressUpdate(final long uploadSize, long totalSize, int percent) {
                        dexSize = uploadSize - transformTotalSize;
                        transformTotalSize = uploadSize;
                        addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long delta) throws Exception {
                                getView().updateUploadDialogProgress(delta);
                            }
                        }));
                    }
                });
                // The parts are named "file", carrying the db file's own name, and "bizId". The
                // Observable from upload is flattened so its response reaches the subscriber.
                MultipartBody.Part filePart =
                        MultipartBody.Part.createFormData("file", file.getName(), fileBody);
                MultipartBody.Part bizIdPart = MultipartBody.Part.createFormData("bizId", bizId);
                return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(ConfigUploadApi.class).upload(bizIdPart, filePart);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonObject>() {
            // Runs on the main thread and closes the dialog first in both outcomes. An exception
            // thrown in this consumer, e.g. from a body with no status, is routed to the error
            // consumer below.
            @Override
            public void accept(JsonObject json) throws Exception {
                getView().closeUploadDialog();
                Log.i("yk---->", "\u6570\u636e\u8fd4\u56de\u7684json" + json.toString());
                if ("ok".equalsIgnoreCase(json.get("status").getAsString())) {
                    getView().showSuccessMsg("\u63d0\u4ea4\u6210\u529f");
                    // An empty selection skips the status update and the refresh.
                    if (selectTbs.size() != 0) {
                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                        for (TaskTuban data : selectTbs) {
                            // Status 4 is the value getUploadedTaskTubans later lists, so the
                            // submitted records move from the pending list to the uploaded list.
                            taskDataManager.updataStatus(bizId, data.getFid(), 4);
                        }
                        getView().refreshData();
                    }
                } else {
                    // On a non-ok status the server's message is appended to the error text.
                    String message = json.get("message").getAsString();
                    getView().showErrorMsg("\u63d0\u4ea4\u5931\u8d25\uff1a" + message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Every error routed through the chain ends here, including exceptions thrown in
                // the steps above and the switchIfEmpty error: the dialog closes and the message
                // is shown.
                getView().closeUploadDialog();
                getView().showErrorMsg("\u63d0\u4ea4\u5931\u8d25\uff1a" + throwable.getLocalizedMessage());
            }
        }));


    }

    /**
     * Submit path that starts from the local db instead of the server copy. It copies the db to
     * UPLOAD_CONFIGTASK_DB.db beside it, deletes from the copy all records and media that were not
     * selected, uploads the selected records' unsent media, and then posts the copy. There is no
     * switchIfEmpty here, so a filter that drops the value completes the chain without running
     * either subscriber callback.
     */
    public void uploadDatas1(final String bizId,final List<TaskTuban> selectTbs) {

        // Copy the local db, strip everything but the selected records,
        // upload the attachments, then upload the db itself.

            addSubscribe(disposable=Observable.just(bizId).filter(new Predicate<String>() {
            // An empty bizId ends the chain here, and no callback runs.
            @Override
            public boolean test(String bizId) throws Exception {
                return !TextUtils.isEmpty(bizId);
            }
        }).subscribeOn(Schedulers.io()).filter(new Predicate<String>() {
            @Override
            public boolean test(String bizId) throws Exception {
                // Copies the local db file next to itself. A failed delete or copy ends the chain
                // in the error subscriber.
                String appDbPath= TaskDataManagerFactory.getTaskDataManager(bizId).getDaoFactory().getSqlitePath();
                StringBuffer errorMsg = new StringBuffer();
                // initUploadDb computes the same sibling path that the next step uses. If either
                // file name changes, the other must change with it, or the chain would open a
                // different file.
                boolean result = initUploadDb(appDbPath, errorMsg);
                if (!result) {
                    throw new Exception(errorMsg.toString());
                }
                return true;
            }
        }).filter(new Predicate<String>() {
            @Override
            public boolean test(String bizId) throws Exception {
                // Derives uploadDbPath from the local db's folder, matching initUploadDb, e.g.
                // "/x/app.db" gives "/x/UPLOAD_CONFIGTASK_DB.db".
                String appDbPath= TaskDataManagerFactory.getTaskDataManager(bizId).getDaoFactory().getSqlitePath();;
                uploadDbPath = new File(appDbPath).getParent() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);

                // A missing manager for the copy drops the value without any callback.
                if (apiTaskDataManager == null) {
                    return false;
                }
                // Remove all records and media that were not selected from the upload db
                StringBuffer taskWhereCause = new StringBuffer();
                StringBuffer mediaWhereCause = new StringBuffer();
                // Builds exclusion clauses. For example, records A and B give "<fid> != ? and
                // <fid> != ? " and "f_galleryid != ? and f_galleryid != ?", both bound to {A, B},
                // so a row is deleted only when it matches none of the selected ids.
                String[] ids = new String[selectTbs.size()];
                for (int i = 0; i < selectTbs.size(); i++) {
                    if (i == selectTbs.size() - 1) {
                        taskWhereCause.append(BaseField.fid + " != ? ");
                        mediaWhereCause.append("f_galleryid != ?");
                    } else {
                        taskWhereCause.append(BaseField.fid + " != ? and ");
                        mediaWhereCause.append("f_galleryid != ? and ");
                    }
                    ids[i] = selectTbs.get(i).getFid();
                }
                MediaDao uploadMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                uploadMediaDao.delete(mediaWhereCause.toString(), ids);
                // Also deletes media of type 4 or 5 whatever record they belong to. Media of other
                // types stay in the copy.
                String[] types = new String[]{"4", "5"};
                String typeWhereCause = "f_type = ? or f_type = ?";
                uploadMediaDao.delete(typeWhereCause, types);
                Log.d("bzh", "mediaWhereCause: " + mediaWhereCause.toString());

                TableInfoDao tableInfoDao = apiTaskDataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class);
                TableInfo table = new TableInfo();
                table.f_bizid = bizId;
                List<TableInfo> tableInfos = tableInfoDao.query(table);
                boolean success = false;
                if (CollectionUtil.isNotEmpty(tableInfos)) {
                    TableInfo tableInfo = tableInfos.get(0);
                    // Deletes the unselected records from the table named by the copy's TableInfo.
                    // Without a TableInfo row, success stays false.
                    success = apiTaskDataManager.getDaoFactory().delete(tableInfo.f_tablename, taskWhereCause.toString(), ids);
                    Log.d("bzh", "whereCasue: " + taskWhereCause.toString());
                }
                // Shrink the database file after the deletions
                apiTaskDataManager.getDaoFactory().getSqLiteDatabase().execSQL("VACUUM");
                // VACUUM runs before this check, so the file is compacted even when the record
                // delete failed. Only the delete result decides whether the chain continues.
                if (!success) {
                    return false;
                } else {
                    return true;
                }
            }
        }).map(new Function<String, List<Media>>() {
            @Override
            public List<Media> apply(String bizId) throws Exception {
                // Collect the not yet uploaded media of the selected records whose local file exists
                MediaDao mediaDao = TaskDataManagerFactory.getTaskDataManager(bizId).getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                List<Media> medias = new ArrayList<>();
                for (TaskTuban task : selectTbs) {
                    // Binds the record fid, "0" for f_isApply, and the type values 1, 2, 3 and 6
                    // in placeholder order. The upload steps below set f_isApply to 1, so a retry
                    // after a partial run sends only the media still pending.
                    List<Media> mediaList = mediaDao.query(new Media(), "f_galleryid = ? and f_isApply = ? and ( f_type = ? or f_type= ? or f_type= ? or f_type= ? )", new String[]{task.getFid(), "0", "1", "2", "3", "6"});
                    if (CollectionUtil.isNotEmpty(mediaList)) {
                        for (Media m : mediaList) {
                            File file = new File(m.f_localpath);
                            if (!file.exists()) {
                                continue;
                            } else {
                                medias.add(m);
                            }
                        }
                    }
                }
                return medias;
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new Function<List<Media>, List<Media>>() {
            // Same total as in uploadDatas, sizes of the media files plus the db. The db counted
            // here is the trimmed, vacuumed copy, the file that is posted later.
            @Override
            public List<Media> apply(List<Media> medias) throws Exception {
                long totalSize = 0;
                for (Media m : medias) {
                    File file = new File(m.f_localpath);
                    totalSize += file.length();

                }
                File uploadDbFile = new File(uploadDbPath);
                totalSize += uploadDbFile.length();
                getView().setUploadDialogTotalSize(totalSize);
                return medias;
            }
        }).observeOn(Schedulers.io()).map(new Function<List<Media>, List<Media>>() {
            @Override
            public List<Media> apply(List<Media> media) throws Exception {


                // Same three branches as in uploadDatas: type 2 uses OSS, 3 uses S3, and anything
                // else uses OBS. Each branch waits for one file before starting the next.
                if (OOSConfig.type == 2) {
                    OSS oss = initOOS();
                    for (Media m : media) {
                        dexSize = 0;
                        transformTotalSize = 0;
                        PutObjectRequest oos = new PutObjectRequest(OOSConfig.bucket, m.f_serverpath, m.f_localpath);
                        oos.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                            @Override
                            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                                // Cumulative OSS byte count turned into the increment sent to the
                                // dialog.
                                dexSize = currentSize - transformTotalSize;
                                transformTotalSize = currentSize;
                                addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long delta) throws Exception {
                                        getView().updateUploadDialogProgress(delta);
                                    }
                                }));
                            }
                        });
                        // Failures in these callbacks cannot throw into the chain, so they show a
                        // message, close the dialog and dispose the chain directly.
                        OSSAsyncTask task = oss.asyncPutObject(oos, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                Call<JsonObject> responseCall = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class).getSignUrl2(m.f_serverpath);
                                boolean success = false;
                                try {
                                    Response<JsonObject> response = responseCall.execute();
                                    if (response.isSuccessful()) {
                                        JsonObject responseBody = response.body();
                                        if (responseBody != null) {
                                            // The check requires status "ok" and a reachable
                                            // signed URL; anything else, including an exception,
                                            // counts as failure.
                                            if ("ok".equalsIgnoreCase(responseBody.get("status").getAsString())) {
                                                String path = responseBody.get("data").getAsString();
                                                // Verify the uploaded file is reachable
                                                success =FileUtil.existHttpPath(path);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!success) {
                                    getView().showErrorMsg("\u63d0\u4ea4\u9644\u4ef6\u5230\u5bf9\u8c61\u5b58\u50a8\u5931\u8d25\u4e86");
                                    getView().closeUploadDialog();
                                    if (disposable != null && !disposable.isDisposed()) {
                                        disposable.dispose();
                                    }
                                    return;
                                }
                                // As in uploadDatas, the applied flag is written both to the local
                                // row and to the upload copy.
                                m.f_isApply = 1;
                                try {
                                    TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                    MediaDao mediaDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                    Media update = new Media();
                                    update.f_id = m.f_id;
                                    mediaDao.update(m, update);

                                    TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);
                                    MediaDao apiMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                    apiMediaDao.update(m,update);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                if (clientExcepion != null) {
                                    getView().showErrorMsg("\u5ba2\u6237\u7aef\u5f02\u5e38" + clientExcepion.getMessage());
                                } else {
                                    getView().showErrorMsg("\u670d\u52a1\u5668\u7aef\u5f02\u5e38" + serviceException.getErrorCode() + serviceException.getLocalizedMessage());
                                }
                                getView().closeUploadDialog();
                                if (disposable != null && !disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            }
                        });
                        // Blocks until a callback has run, so uploads stay sequential.
                        task.waitUntilFinished();
                    }
                } else if (OOSConfig.type == 3) {
                    AmazonS3Client s3Client = AwsUtil.getAwsClient();
                    TransferUtility transferUtility = AwsUtil.getTransferUtility(getView().getContxt().getApplicationContext(), s3Client);

                    for (Media m : media) {
                        dexSize = 0;
                        transformTotalSize = 0;
                        // Same key normalisation as in uploadDatas: a full URL is cut to start at
                        // "media/".
                        if (m.f_serverpath.startsWith("http") && m.f_serverpath.contains("media/"))
                            m.f_serverpath = m.f_serverpath.substring(m.f_serverpath.indexOf("media/"));

                        File file = new File(m.f_localpath);
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentLength(file.length());
                        // Length and Base64 MD5 travel with the object for the server-side
                        // integrity check.
                        metadata.setContentMD5(Md5Utils.md5AsBase64(file));
                        final boolean[] isUploading = {true};
                        TransferObserver transferObserver = transferUtility.upload(
                                OOSConfig.bucket, m.f_serverpath, file, metadata
                        );

                        transferObserver.setTransferListener(new TransferListener() {

                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                Log.d("bzh", "TransferState:" + state);
                                if (TransferState.COMPLETED.equals(state)) {
                                    isUploading[0] = false;
                                } else if (TransferState.FAILED.equals(state) ||
                                        TransferState.CANCELED.equals(state) || TransferState.WAITING_FOR_NETWORK.equals(state)) {
                                    isUploading[0] = false;
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                Log.d("bzh", "bytesCurrent:" + bytesCurrent);
                                // Same increment conversion, from the S3 byte count.
                                dexSize = bytesCurrent - transformTotalSize;
                                transformTotalSize = bytesCurrent;

                                addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long delta) throws Exception {
                                        Log.d("bzh", "dexSize:" + dexSize);
                                        getView().updateUploadDialogProgress(delta);
                                    }
                                }));
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                if (ex != null) {
                                    getView().showErrorMsg("\u63d0\u4ea4\u9644\u4ef6\u5f02\u5e38" + ex.getMessage());

                                }
                                getView().closeUploadDialog();
                                if (disposable != null && !disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            }
                        });

                        // Polls every 500 ms until the listener clears the flag, as in
                        // uploadDatas.
                        while (isUploading[0]) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                return media;// disposed (as onError does): the upload stops here
                            }
                        }
                        // The stored path becomes endpoint/bucket/key when it is not already a
                        // URL, and that value is signed and saved below.
                        if (!m.f_serverpath.startsWith("http"))
                            m.f_serverpath = String.format(Locale.getDefault(), "%s/%s/%s", OOSConfig.endpoint, OOSConfig.bucket, m.f_serverpath);
                        Log.d("bzh", " m.f_serverpath:" + m.f_serverpath);
                        Call<JsonObject> responseCall = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class).getSignUrl2(m.f_serverpath);
                        boolean success = false;
                        try {
                            Response<JsonObject> response = responseCall.execute();
                            if (response.isSuccessful()) {
                                JsonObject responseBody = response.body();
                                if (responseBody != null) {
                                    if ("ok".equalsIgnoreCase(responseBody.get("status").getAsString())) {
                                        String path = responseBody.get("data").getAsString();
                                        // Verify the uploaded file is reachable
                                        success =FileUtil.existHttpPath(path);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!success) {
                            // Throws so the error subscriber reports the failure; the media after
                            // this one are not sent.
                            throw new Exception("\u63d0\u4ea4\u9644\u4ef6\u5230\u5bf9\u8c61\u5b58\u50a8\u5931\u8d25\u4e86");
                        }
                        m.f_isApply = 1;
                        try {
                            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                            MediaDao mediaDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            Media update = new Media();
                            update.f_id = m.f_id;
                            mediaDao.update(m, update);
                            TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);
                            MediaDao apiMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            apiMediaDao.update(m,update);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // OBS branch, used for every type other than 2 and 3, including 1.
                    ObsClient obsClient = initObs();
                    for (Media m : media) {
                        dexSize = 0;
                        transformTotalSize = 0;
                        com.obs.services.model.PutObjectRequest obsRequest = new com.obs.services.model.PutObjectRequest(OOSConfig.bucket, m.f_serverpath);
                        obsRequest.setFile(new File(m.f_localpath));

                        obsRequest.setObjectKey(m.f_serverpath);

                        obsRequest.setProgressListener(new ProgressListener() {
                            @Override
                            public void progressChanged(ProgressStatus status) {
                                // Increment from the OBS transferred byte count.
                                dexSize = status.getTransferredBytes() - transformTotalSize;
                                transformTotalSize = status.getTransferredBytes();
                                addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long delta) throws Exception {
                                        getView().updateUploadDialogProgress(delta);
                                    }
                                }));

                            }
                        });

                        // Blocking put; an exception propagates to the error subscriber.
                        obsClient.putObject(obsRequest);

                        Call<JsonObject> responseCall = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class).getSignUrl2(m.f_serverpath);
                        boolean success = false;
                        try {
                            Response<JsonObject> response = responseCall.execute();
                            if (response.isSuccessful()) {
                                JsonObject responseBody = response.body();
                                if (responseBody != null) {
                                    if ("ok".equalsIgnoreCase(responseBody.get("status").getAsString())) {
                                        String path = responseBody.get("data").getAsString();
                                        // Verify the uploaded file is reachable
                                        success =FileUtil.existHttpPath(path);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!success) {
                            throw new Exception("\u63d0\u4ea4\u9644\u4ef6\u5230\u5bf9\u8c61\u5b58\u50a8\u5931\u8d25\u4e86");
                        }
                        m.f_isApply = 1;
                        try {
                            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                            MediaDao mediaDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            Media update = new Media();
                            update.f_id = m.f_id;
                            mediaDao.update(m, update);
                            TaskDataManager apiTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId,uploadDbPath);
                            MediaDao apiMediaDao = apiTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                            apiMediaDao.update(m,update);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Released once all media have been sent.
                    obsClient.close();

                }


                return media;
            }
        }).flatMap(new Function<List<Media>, Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> apply(List<Media> media) throws Exception {
                // Counters reset so the db progress starts from zero.
                dexSize = 0;
                transformTotalSize = 0;
                File file = new File(uploadDbPath);
                ProgressRequestBody fileBody = new ProgressRequestBody(file, "multipart/form-data", new UploadCallbacks() {
                    @Override
                    public void onProgressUpdate(final long uploadSize, long totalSize, int percent) {
                        dexSize = uploadSize - transformTotalSize;
                        transformTotalSize = uploadSize;
                        addSubscribe(Observable.just(dexSize).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long delta) throws Exception {
                                getView().updateUploadDialogProgress(delta);
                            }
                        }));

                    }
                });
                // Posts the trimmed copy with the same part names as uploadDatas.
                MultipartBody.Part filePart =
                        MultipartBody.Part.createFormData("file", file.getName(), fileBody);
                MultipartBody.Part bizIdPart = MultipartBody.Part.createFormData("bizId", bizId);
                return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(ConfigUploadApi.class).upload(bizIdPart, filePart);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonObject>() {
            // Same result handling as uploadDatas: on "ok" every selected record gets status 4 and
            // the view refreshes; otherwise the server message is shown.
            @Override
            public void accept(JsonObject json) throws Exception {
                getView().closeUploadDialog();
                Log.i("yk---->", "\u6570\u636e\u8fd4\u56de\u7684json" + json.toString());
                if ("ok".equalsIgnoreCase(json.get("status").getAsString())) {
                    getView().showSuccessMsg("\u63d0\u4ea4\u6210\u529f");
                    if (selectTbs.size() != 0) {
                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                        for (TaskTuban data : selectTbs) {
                            taskDataManager.updataStatus(bizId, data.getFid(), 4);
                        }
                        getView().refreshData();
                    }
                } else {
                    String message = json.get("message").getAsString();
                    getView().showErrorMsg("\u63d0\u4ea4\u5931\u8d25\uff1a" + message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Closes the dialog and reports any error raised in the chain, including a failed
                // copy in the first filter.
                getView().closeUploadDialog();
                getView().showErrorMsg("\u63d0\u4ea4\u5931\u8d25\uff1a" + throwable.getLocalizedMessage());
            }
        }));


    }

    /**
     * Fetches storage credentials only while OOSConfig is not valid, and keeps them in static
     * fields shared by every upload. An error is shown, and the config stays invalid.
     */
    public void getOOSinfo() {
        if (!OOSConfig.isValid()) {
            addSubscribe(NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(ConfigUploadApi.class)
                    .getOOSinfo().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonObject>() {
                        @Override
                        public void accept(JsonObject jsonObject) throws Exception {
                            // Reparses the Gson object with org.json. getJSONObject and getString
                            // throw when a key is missing, and an exception thrown inside this
                            // consumer is routed to the error consumer.
                            JSONObject jsonResult = new JSONObject(jsonObject.toString());
                            JSONObject jsonObj = jsonResult.getJSONObject("identify");
                            if (jsonObj.has("ossType")) {
                                String type = jsonObj.getString("ossType");
                                // The type is chosen by substring: a value containing "huawei"
                                // gives 1, one containing "aws" gives 3, and anything else, or a
                                // missing ossType, gives 2. The upload branches send 2 to OSS, 3
                                // to S3 and other values to OBS.
                                if (type.contains("huawei")) {
                                    OOSConfig.type = 1;
                                } else if (type.contains("aws")) {
                                    OOSConfig.type = 3;
                                } else {
                                    OOSConfig.type = 2;

                                }
                            } else {
                                OOSConfig.type = 2;
                            }
                            // These are assigned one by one into static fields, so if a later key
                            // is missing, the earlier fields have already been replaced.
                            OOSConfig.accessKeyId = jsonObj.getString("accessKeyId");
                            OOSConfig.accessKeySecret = jsonObj.getString("accessKeySecret");
                            OOSConfig.token = jsonObj.getString("token");
                            OOSConfig.endpoint = jsonObj.getString("endPoint");
                            OOSConfig.bucket = jsonObj.getString("bucket");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            getView().showErrorMsg("\u83b7\u53d6\u5bf9\u8c61\u5b58\u50a8\u914d\u7f6e\u5931\u8d25\uff1a" + throwable.getMessage());
                        }
                    }));
        }

    }


    /**
     * Replaces any earlier UPLOAD_CONFIGTASK_DB.db beside the app db with a fresh copy of that db.
     * It returns false without a message when the old file cannot be deleted, and false with a
     * message when the copy fails. The caller throws the message as an exception.
     */
    private boolean initUploadDb(String appDbPath, final StringBuffer errorMsg) {

        boolean uploadDbResult = false;
        // This local uploadDbPath hides the field of the same name. The field is set by the
        // caller's next step, from the same expression.
        String uploadDbPath = new File(appDbPath).getParent() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
        File uploadDb = new File(uploadDbPath);
        if (uploadDb.exists()) {
            boolean delete = uploadDb.delete();
            if (!delete) {
                return false;
            }
        }
        uploadDbResult = FileUtil.copyFile(appDbPath, uploadDbPath);
        if (!uploadDbResult) {
            errorMsg.append("\u62f7\u8d1d\u6587\u4ef6\u9519\u8bef!");
        }

        return uploadDbResult;

    }

    /**
     * Creates a new OSS client on each call from the static STS credentials, with 15000 ms
     * connection and socket timeouts, at most 5 concurrent requests and 2 retries on error.
     * getOOSinfo must have filled OOSConfig first.
     */
    private OSS initOOS() {
        OSS oss;
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15000);
        conf.setSocketTimeout(15000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);

        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(OOSConfig.accessKeyId, OOSConfig.accessKeySecret, OOSConfig.token);

        // The client is built with the view's context, so the view must be attached when an OSS
        // upload starts.
        oss = new OSSClient(getView().getContxt(), OOSConfig.endpoint, credentialProvider, conf);

        return oss;
    }

    /**
     * Creates a new OBS client from the access key pair and endpoint in OOSConfig. The upload
     * loops close it after their last media.
     */
    private ObsClient initObs(){

        return new ObsClient(OOSConfig.accessKeyId,OOSConfig.accessKeySecret, OOSConfig.endpoint);
    }


}
